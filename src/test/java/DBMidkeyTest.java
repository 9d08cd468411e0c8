/*
 * Runs DBMidkey.main with bad arguments and with configs whose values are out of range, then reads
 * the results back through DBMidkey's static getters and DBListen.isDependableIP. Each check holds
 * only until the next config read.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Vector;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Start-up and configuration: DBMidkey.main with bad arguments, and readConf's rules through main. */
public class DBMidkeyTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 10000)
	public void testMainStopsWithoutArgumentsOrConfig() throws Exception {
		// System.out is swapped for a buffer to catch the usage line, and put back in finally so
		// later output is not lost if main throws.
		PrintStream psOut = System.out;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bos, true));
		try {
			DBMidkey.main(new String[] { "only.log" });
		} finally {
			System.setOut(psOut);
		}
		assertEquals("Usage java DBMidkey logfile configfile", bos.toString().trim());

		File log = new File(tmp.getRoot(), "start.log");
		File missing = new File(tmp.getRoot(), "missing.conf");
		// With a config path that does not exist, main writes the failure to the log file and
		// returns before starting.
		DBMidkey.main(new String[] { log.getPath(), missing.getPath() });
		assertTrue(Harness.log(log).contains("Can not open configfile " + missing.getPath() + " !"));
		assertFalse(Harness.log(log).contains("DBMidkey starting"));
	}

	@Test(timeout = 30000)
	public void testMainReadsConfigRulesAndKeepsPool() throws Exception {
		// Two dead threads side by side in the pool are both removed in main's first pass.
		Vector vctPool = DBMidkey.getSSLCon();
		vctPool.add(new DBSSL());
		vctPool.add(new DBSSL());
		// Nothing listens on the registrar port, so the pool's sessions only keep trying.
		Harness.midkey(tmp.getRoot(), "high", 18100, 18101, "RRPSSLNum=11", "RRPConnectTimeout=89",
				"RRPConnectIdle=4", "RRPRequestIdle=299", "HostAccess= 127.0.0.3 ,256.1.1.1,, abc,127.0.0.4");
		// Out-of-range values are pulled to their bounds: 11 becomes the maximum 10, 89 becomes
		// 90, 4 becomes 5, and 299 becomes 300.
		assertEquals(10, DBMidkey.getRRPSSLNum());
		assertEquals(90, DBMidkey.getRRPConnectTimeout());
		assertEquals(5, DBMidkey.getRRPConnectIdle());
		assertEquals(300, DBMidkey.getRRPRequestIdle());
		assertArrayEquals(new String[] { "127.0.0.3", "127.0.0.4", null, null }, DBMidkey.getHostAccess());
		assertTrue(DBListen.isDependableIP("127.0.0.4"));
		assertFalse(DBListen.isDependableIP("127.0.0.1"));
		assertFalse(DBListen.isDependableIP("256.1.1.1"));
		assertFalse(DBListen.isDependableIP(null));
		// Polls up to 30 times at 100 ms for the pool to settle at 8 threads, then checks that
		// each one is running.
		for (int i = 0; i < 30 && vctPool.size() != 8; i++)
			Thread.sleep(100);
		assertEquals(8, vctPool.size());
		for (Object con : vctPool)
			assertTrue(((Thread) con).isAlive());

		// A second read: the low bound of RRPSSLNum, an in-range value kept, and an empty HostAccess.
		Harness.midkey(tmp.getRoot(), "low", 18100, 18101, "RRPSSLNum=0", "RRPConnectTimeout=120", "HostAccess=");
		assertEquals(1, DBMidkey.getRRPSSLNum());
		assertEquals(120, DBMidkey.getRRPConnectTimeout());
		assertArrayEquals(new String[] { "127.0.0.1" }, DBMidkey.getHostAccess());
		assertTrue(DBListen.isDependableIP("127.0.0.1"));
		assertFalse(DBListen.isDependableIP("127.0.0.4"));

		// An address needs exactly four dot-separated decimal parts, each from 0 to 255.
		assertTrue(DBMidkey.isValidIP("0.10.200.255"));
		assertFalse(DBMidkey.isValidIP("1.2.3"));
		assertFalse(DBMidkey.isValidIP("1.2.3.4.5"));
		assertFalse(DBMidkey.isValidIP("1.2.3.256"));
		assertFalse(DBMidkey.isValidIP("1.-2.3.4"));
		assertFalse(DBMidkey.isValidIP("1.b.3.4"));
	}
}
