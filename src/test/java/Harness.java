import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;

/**
 * Helpers shared by the test classes: a keystore made with keytool, the stand-in registrar
 * (stubs/Registrar.java) as a process, DBMidkey.main on a daemon thread, and provider sockets.
 */
class Harness {
	static final String KEYPASS = "testpass";
	static final String PARTNER = "partner";
	static final String PARTNERPASS = "secret";

	static String tool(String strName) {
		return System.getProperty("java.home") + "/bin/" + strName;
	}

	static File keystore(File dir) throws Exception {
		File jks = new File(dir, "test.jks");
		new ProcessBuilder(tool("keytool"), "-genkeypair", "-alias", "test", "-keyalg", "RSA", "-dname", "CN=test",
				"-validity", "30", "-storetype", "JKS", "-keystore", jks.getPath(), "-storepass", KEYPASS,
				"-keypass", KEYPASS).redirectErrorStream(true).redirectOutput(new File(dir, "keytool.out")).start()
				.waitFor();
		return jks;
	}

	/** Starts the stand-in on a port, accepting PARTNER with the given password, and waits for it. */
	static Process registrar(File jks, int intPort, String strPassword) throws Exception {
		Process p = new ProcessBuilder(tool("java"), "stubs/Registrar.java", "" + intPort, jks.getPath(), KEYPASS,
				PARTNER, strPassword).redirectErrorStream(true)
				.redirectOutput(new File(jks.getParentFile(), "registrar.out")).start();
		connect("127.0.0.1", intPort).close();
		return p;
	}

	/** Writes a config for the ports, with the given "Key=Value" overrides, and runs DBMidkey.main. */
	static File midkey(File dir, String strName, int intListenPort, int intRRPPort, String... overrides)
			throws Exception {
		File conf = new File(dir, strName + ".conf");
		File log = new File(dir, strName + ".log");
		// Later lines override earlier ones when DBMidkey loads the file.
		Files.write(conf.toPath(), ("AuthType=SSL\nRRPServer=127.0.0.1\nRRPPort=" + intRRPPort + "\nListenPort="
				+ intListenPort + "\nKeyStore=" + new File(dir, "test.jks").getPath() + "\nKeyPass=" + KEYPASS
				+ "\nPartnerID=" + PARTNER + "\nPartnerPassword=" + PARTNERPASS
				+ "\nHostAccess=127.0.0.1\nRRPSSLNum=1\nRRPConnectTimeout=300\nRRPConnectIdle=5"
				+ "\nRRPRequestIdle=1800\nTransMaxNum=10\nConnectIdleTimeout=1800\n" + String.join("\n", overrides))
				.getBytes());
		Thread t = new Thread(() -> DBMidkey.main(new String[] { log.getPath(), conf.getPath() }));
		t.setDaemon(true);
		t.start();
		waitLog(log, "DBMidkey starting......");
		return log;
	}

	static String log(File log) throws IOException {
		return log.exists() ? new String(Files.readAllBytes(log.toPath()), "UTF-8") : "";
	}

	static void waitLog(File log, String strText) throws Exception {
		for (int i = 0; i < 100 && !log(log).contains(strText); i++)
			Thread.sleep(100);
		if (!log(log).contains(strText))
			fail("no \"" + strText + "\" in the log:\n" + log(log));
	}

	/** A provider connection from a loopback address, tried again while the port is not yet open. */
	static Socket connect(String strFrom, int intPort) throws Exception {
		for (int i = 0;; i++) {
			try {
				Socket s = new Socket(InetAddress.getByName("127.0.0.1"), intPort, InetAddress.getByName(strFrom), 0);
				s.setSoTimeout(20000);
				return s;
			} catch (IOException e) {
				if (i >= 200)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	/** Sends one request and reads its reply up to the closing dot line, or what came before EOF. */
	static String ask(Socket s, String strRequest) throws IOException {
		s.getOutputStream().write(strRequest.getBytes());
		s.getOutputStream().flush();
		return reply(s);
	}

	static String reply(Socket s) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		InputStream in = s.getInputStream();
		int intByte;
		while (!bos.toString().endsWith("\r\n.\r\n") && (intByte = in.read()) >= 0)
			bos.write(intByte);
		return bos.toString();
	}
}
