/*
 * Stand-in for the registrar server that DBSSL logs in to, which can't be had here. It is not part
 * of DBMidkey. Start it with the JDK's source launcher:
 *   java stubs/Registrar.java port keystore keypass partnerid partnerpassword
 * It serves SSL on loopback with the key and trusted certificates of that JKS keystore, takes
 * requests as CRLF lines ended by a line holding only ".", and answers each with one status line
 * and ".": session, describe, quit, and add, check and del on one in-memory set of domain names.
 */
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

public class Registrar {
	private static final Set<String> setDomains = Collections.synchronizedSet(new HashSet<String>());

	public static void main(String args[]) throws Exception {
		char arrPass[] = args[2].toCharArray();
		KeyStore ks = KeyStore.getInstance("JKS");
		try (FileInputStream is = new FileInputStream(args[1])) {
			ks.load(is, arrPass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, arrPass);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
		tmf.init(ks);
		SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

		SSLServerSocket ss = (SSLServerSocket) sc.getServerSocketFactory()
				.createServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		ss.setNeedClientAuth(true);
		while (true) {
			Socket socket = ss.accept();
			new Thread(() -> serve(socket, args[3], args[4])).start();
		}
	}

	private static void serve(Socket socket, String strID, String strPassword) {
		try (Socket s = socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			OutputStream out = s.getOutputStream();
			String strLine;
			String strCommand = null;
			String strName = null;
			String strGivenID = null;
			String strGivenPassword = null;

			while ((strLine = in.readLine()) != null) {
				strLine = strLine.trim();
				if (!".".equals(strLine)) {
					if (strCommand == null) {
						if (!"".equals(strLine))
							strCommand = strLine.toLowerCase();
					} else if (strLine.regionMatches(true, 0, "DomainName:", 0, 11))
						strName = strLine.substring(11).trim().toLowerCase();
					else if (strLine.startsWith("id:"))
						strGivenID = strLine.substring(3).trim();
					else if (strLine.startsWith("password:"))
						strGivenPassword = strLine.substring(9).trim();
					continue;
				}

				String strStatus;
				if ("session".equals(strCommand))
					strStatus = strID.equals(strGivenID) && strPassword.equals(strGivenPassword)
							? "200 Command completed successfully" : "530 Authentication failed";
				else if ("describe".equals(strCommand))
					strStatus = "200 Command completed successfully";
				else if ("quit".equals(strCommand))
					strStatus = "220 Command completed successfully. Server closing connection";
				else if ("add".equals(strCommand))
					strStatus = setDomains.add(strName) ? "200 Command completed successfully"
							: "554 Domain already registered";
				else if ("check".equals(strCommand))
					strStatus = setDomains.contains(strName) ? "211 Domain name not available"
							: "210 Domain name available";
				else if ("del".equals(strCommand))
					strStatus = setDomains.remove(strName) ? "200 Command completed successfully"
							: "545 Entity reference not found";
				else
					strStatus = "500 Invalid command name";

				// The status line and the dot line go in separate writes, so each reply comes in
				// more than one SSL record.
				out.write((strStatus + "\r\n").getBytes());
				out.flush();
				out.write(".\r\n".getBytes());
				out.flush();
				System.out.println(strCommand + ": " + strStatus);
				if ("quit".equals(strCommand))
					return;
				strCommand = strName = strGivenID = strGivenPassword = null;
			}
		} catch (IOException e) {
		}
	}
}
