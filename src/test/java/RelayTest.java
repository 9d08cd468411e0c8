import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Provider hosts through DBMidkey to the stand-in registrar, which accepts DBMidkey's login. */
public class RelayTest {
	private static final int LISTEN = 18200;
	private static final int RRP = 18201;

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static File jks;
	private static File log;
	private static Process registrar;

	@BeforeClass
	public static void start() throws Exception {
		jks = Harness.keystore(tmp.getRoot());
		registrar = Harness.registrar(jks, RRP, Harness.PARTNERPASS);
		// ConnectIdleTimeout=1 closes a provider connection after about a second without a
		// request, so the tests here send at once; testIdleConnectionIsClosed measures this.
		log = Harness.midkey(tmp.getRoot(), "relay", LISTEN, RRP, "ConnectIdleTimeout=1");
		// Waits for a pool session to log in, so no request is sent before anything can serve it.
		Harness.waitLog(log, "Connect successfully!");
	}

	@AfterClass
	public static void stop() {
		registrar.destroy();
	}

	@Test
	public void testDeniedAddressIsClosed() throws Exception {
		try (Socket s = Harness.connect("127.0.0.2", LISTEN)) {
			assertEquals(-1, s.getInputStream().read());
		}
		Harness.waitLog(log, "The IP 127.0.0.2 is denied!");
		assertFalse(Harness.log(log).contains("Accept the ip 127.0.0.2"));
	}

	@Test
	public void testRelayToRegistrar() throws Exception {
		try (Socket s = Harness.connect("127.0.0.1", LISTEN)) {
			assertEquals("200 Command completed successfully\r\n.\r\n",
					Harness.ask(s, "add\r\n\r\nDomainName:relay.cn\r\n.\r\n"));
			assertEquals("211 Domain name not available\r\n.\r\n", Harness.ask(s, "check\r\nDomainName:relay.cn\r\n.\r\n"));
		}
		String strTime = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\r\\n";
		// Each log entry starts with a timestamp line. The logged request lacks the blank line
		// that was sent after add.
		assertTrue(Harness.log(log).matches("(?s).*" + strTime
				+ "Get Request\\(Thread-\\d+ \\d+\\):\\r\\nadd\\r\\nDomainName:relay.cn\\r\\n\\.\\r\\n.*"));
		assertTrue(Harness.log(log).matches("(?s).*" + strTime
				+ "Get Response\\(Thread-\\d+ \\d+\\):\\r\\n211 Domain name not available\\r\\n\\.\\r\\n.*"));
	}

	@Test
	public void testSessionIsAnsweredByMidkey() throws Exception {
		try (Socket s = Harness.connect("127.0.0.1", LISTEN)) {
			assertEquals(DBListen.Com_Success, Harness.ask(s, "session\r\nid:x\r\n.\r\n"));
			// Answered by DBAccept itself: its log entry has the port alone, not a session's name.
			assertTrue(Harness.log(log).contains("Get Request(" + s.getLocalPort() + "):\r\nsession\r\n"));
		}
	}

	@Test
	public void testQuitClosesConnection() throws Exception {
		try (Socket s = Harness.connect("127.0.0.1", LISTEN)) {
			assertEquals(DBListen.Com_Success, Harness.ask(s, "quit\r\n.\r\n"));
			// After the reply to quit, DBMidkey closes the socket.
			assertEquals(-1, s.getInputStream().read());
		}
	}

	@Test
	public void testRegistrarSessions() throws Exception {
		DBSSL ssl = new DBSSL();
		assertTrue(ssl.initSSL());
		assertTrue(ssl.isAvailable());
		ssl.destorySSL();

		// The pool's session breaks with the registrar; it queues the request again and reconnects.
		registrar.destroy();
		registrar.waitFor();
		// The new process replaces the static field, so stop destroys the one now running. Its
		// domain set starts empty, which is why the check answers 210.
		registrar = Harness.registrar(jks, RRP, Harness.PARTNERPASS);
		try (Socket s = Harness.connect("127.0.0.1", LISTEN)) {
			assertEquals("210 Domain name available\r\n.\r\n", Harness.ask(s, "check\r\nDomainName:again.cn\r\n.\r\n"));
		}
		assertTrue(Harness.log(log).contains("Queue again"));
	}

	@Test
	public void testIdleConnectionIsClosed() throws Exception {
		try (Socket s = Harness.connect("127.0.0.1", LISTEN)) {
			long ltStart = System.currentTimeMillis();
			assertEquals(-1, s.getInputStream().read());
			long ltWaited = System.currentTimeMillis() - ltStart;
			// With a one-second idle timeout, the close should come after about 1000 ms, and the
			// window allows for scheduling delay.
			assertTrue("closed after " + ltWaited + " ms", ltWaited > 800 && ltWaited < 5000);
		}
	}
}
