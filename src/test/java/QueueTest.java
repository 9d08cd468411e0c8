/*
 * Fills a request queue that holds one request, then checks overflow and the clear command. The
 * capacity comes from TransMaxNum=1, and the registrar rejects the login, so no session takes
 * requests off the queue.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The request queue, with a stand-in registrar that refuses DBMidkey's login, so nothing is served. */
public class QueueTest {
	private static final int LISTEN = 18300;

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static Process registrar;

	@BeforeClass
	public static void start() throws Exception {
		// The password "another" differs from the one Harness writes into DBMidkey's config, so
		// the login fails.
		registrar = Harness.registrar(Harness.keystore(tmp.getRoot()), 18301, "another");
		Harness.midkey(tmp.getRoot(), "queue", LISTEN, 18301, "TransMaxNum=1");
	}

	@AfterClass
	public static void stop() {
		registrar.destroy();
	}

	@Test(timeout = 30000)
	public void testFullQueueAndClear() throws Exception {
		String strRequest = "check\r\nDomainName:queue.cn\r\n.\r\n";
		try (Socket first = Harness.connect("127.0.0.1", LISTEN);
				Socket second = Harness.connect("127.0.0.1", LISTEN);
				Socket third = Harness.connect("127.0.0.1", LISTEN)) {
			first.getOutputStream().write(strRequest.getBytes());
			// Waits until the first request is queued, so the second one finds the queue full
			// instead of taking the slot.
			while (DBMidkey.getQueue().size() < 1)
				Thread.sleep(50);
			assertEquals("541 Too many connection\r\n.\r\n", Harness.ask(second, strRequest));
			assertEquals(DBListen.Com_Success, Harness.ask(third, "clear\r\n.\r\n"));
			// The first client is still waiting and gets its answer when clear empties the queue.
			assertEquals("220 Command queue has been cleared\r\n.\r\n", Harness.reply(first));
		}
	}

	@Test
	public void testRefusedLoginClosesSocket() throws Exception {
		DBSSL ssl = new DBSSL();
		assertFalse(ssl.initSSL());
		assertTrue(ssl.getSock().isClosed());
	}
}
