/*
 * Starts the program: main opens the log in append mode, loads settings from a properties file,
 * starts the DBListen thread and then loops forever keeping a pool of DBSSL threads. Settings live
 * in static fields that other classes read through getters, so readConf has to finish before
 * DBListen starts. The request queue is a Vector of DBAccept objects, filled by addToQueen and
 * emptied by getFromQueen and cleanQueen. These methods and trace are synchronized on the class,
 * so the full-queue check and the add happen together.
 */
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * 控制程序，用以读取配置文件及设置所有相关参数，记录所有日志并运行其他相应的程序
 */

public class DBMidkey {
	/**
	 * 主程序，用以启动程序
	 * @param args String[] 执行参数：java -cp . DBMidkey logfile configfile 参数：logfile-日志文件路径 configfile-配置文件路径
	 */
	public static void main(String args[]) {
		int intNum;

		// The log path comes first and the config path second.
		if (args.length < 2) {
			System.out.println("Usage java DBMidkey logfile configfile");
			return;
		}

		// 构造日志
		try {
			osLog = new FileOutputStream(args[0], true);
		} catch (IOException e) {
			System.out.println("Open teh logfile " + args[0] + " error");
			return;
		}

		// 读取配置文件
		try {
			readConf(args[1]);
		} catch (IOException e) {
			// By this point the log is open, so the failure goes to the log file rather than to
			// standard output.
			trace("Can not open configfile " + args[1] + " !");
			return;
		}

		// 显示基本信息
		trace("DBMidkey starting......");

		// 开启监听
		new DBListen().start();

		// 开启主循环
		while (true) {
			// 开启SSL进行连接
			intNum = vctSSLCon.size();
			// Tops the pool up to getRRPSSLNum() threads on each pass, which is 1 to 10 after
			// readConf; with 3 configured and 2 alive, one new DBSSL is started.
			while (intNum < DBMidkey.getRRPSSLNum()) {
				Thread Con;

				Con = new DBSSL();
				Con.start();
				vctSSLCon.add(Con);
				intNum++;
			}

			// 处理所有已建立的SSL连接
			intNum = 0;
			while (intNum < vctSSLCon.size()) {
				DBSSL SSL;
				Thread Con;

				// 检查是否处于活动状态
				Con = (Thread) (vctSSLCon.get(intNum));
				// A dead thread is flagged and removed; the index is not advanced, because remove
				// shifts the next thread into the same slot.
				if (!Con.isAlive()) {
					((DBSSL) Con).setExit(true);
					vctSSLCon.remove(intNum);
					continue;
				} else {
					// 关闭超时的会话
					SSL = (DBSSL) Con;
					// A live thread that is unused and has no socket is told to exit once more
					// than RRPConnectTimeout seconds have passed since the static
					// DBSSL.getOpenTime(). The next pass removes it after it dies, and the top-up
					// then replaces it.
					if (!SSL.getUsed() && SSL.getSock() == null
							&& (System.currentTimeMillis() - DBSSL.getOpenTime()) > intRRPConnectTimeout * 1000)
						SSL.setExit(true);
				}
				intNum++;
			}

			// 间隔一段时间后继续
			try {
				// The pool is checked every RRPConnectTimeout seconds, which readConf keeps at 90
				// or more; the default gives 300 s.
				Thread.sleep(intRRPConnectTimeout * 1000);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * 输出跟踪程序 用来纪录程序流程
	 * @param message 跟踪信息字符串
	 */
	public static synchronized void trace(String message) {
		// A write failure is ignored so logging never stops the caller; synchronization keeps each
		// timestamp line next to its message.
		try {
			osLog.write((getNow() + "\r\n").getBytes());
			osLog.write((message + "\r\n").getBytes());
			osLog.flush();
		} catch (IOException e) {
		}
	}

	/**
	 * 当前时间信息
	 * 
	 * @return 当前时间信息字符串
	 */
	public static String getNow() {
		Calendar calendar = new GregorianCalendar();
		int intYear = calendar.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, hence the +1; every field below 10 gets a leading zero, so
		// month 3 prints as 03 and minute 5 as 05.
		int intMonth = calendar.get(Calendar.MONTH) + 1;
		int intDay = calendar.get(Calendar.DAY_OF_MONTH);
		int intHour = calendar.get(Calendar.HOUR_OF_DAY);
		int intMin = calendar.get(Calendar.MINUTE);
		int intSecond = calendar.get(Calendar.SECOND);
		return String.valueOf(intYear) + "-"
				+ (intMonth < 10 ? ("0" + String.valueOf(intMonth)) : String.valueOf(intMonth)) + "-"
				+ (intDay < 10 ? ("0" + String.valueOf(intDay)) : String.valueOf(intDay)) + " "
				+ (intHour < 10 ? ("0" + String.valueOf(intHour)) : String.valueOf(intHour)) + ":"
				+ (intMin < 10 ? ("0" + String.valueOf(intMin)) : String.valueOf(intMin)) + ":"
				+ (intSecond < 10 ? ("0" + String.valueOf(intSecond)) : String.valueOf(intSecond));
	}

	/** 日志输出流 */
	private static FileOutputStream osLog;// 日志输出流

	/**
	 * 读取配置文件
	 * @param strFilename 配置文件名
	 * @throws IOException
	 */
	private static void readConf(String strFilename) throws IOException {
		String strHostAccesses;
		StringTokenizer st;
		int intTemp;

		// 读取文件
		Properties prop = new Properties();
		try (FileInputStream is = new FileInputStream(strFilename)) {
			prop.load(is);
		}

		// 获取参数
		strAuthType = prop.getProperty("AuthType");
		strRRPServer = prop.getProperty("RRPServer", strRRPServer).trim();
		strKeystoreFile = prop.getProperty("KeyStore");
		strKeyPass = prop.getProperty("KeyPass");
		strPartnerID = prop.getProperty("PartnerID");
		strPartnerPassword = prop.getProperty("PartnerPassword");
		strHostAccesses = prop.getProperty("HostAccess");
		// A missing or blank HostAccess allows only the loopback address.
		if (strHostAccesses == null || "".equals(strHostAccesses.trim()))
			strHostAccesses = "127.0.0.1";
		// The numbers are parsed in this order, and Integer.parseInt throws NumberFormatException
		// on a missing or non-numeric value. If ListenPort is bad, RRPPort is already set, but
		// ListenPort and every key after it keep their earlier values.
		try {
			intRRPPort = Integer.parseInt(prop.getProperty("RRPPort"));
			intListenPort = Integer.parseInt(prop.getProperty("ListenPort"));
			intRRPSSLNum = Integer.parseInt(prop.getProperty("RRPSSLNum"));
			intRRPConnectTimeout = Integer.parseInt(prop.getProperty("RRPConnectTimeout"));
			intRRPConnectIdle = Integer.parseInt(prop.getProperty("RRPConnectIdle"));
			intRRPRequestIdle = Integer.parseInt(prop.getProperty("RRPRequestIdle"));
			intTransMaxNum = Integer.parseInt(prop.getProperty("TransMaxNum"));
			intConnectIdleTimeout = Integer.parseInt(prop.getProperty("ConnectIdleTimeout"));
		} catch (NumberFormatException e) {
		}

		// 调整部分参数
		if (intRRPSSLNum > 10)
			intRRPSSLNum = 10;
		if (intRRPSSLNum < 1)
			intRRPSSLNum = 1;
		if (intRRPConnectTimeout < 90)
			intRRPConnectTimeout = 90;
		if (intRRPConnectIdle < 5)
			intRRPConnectIdle = 5;
		if (intRRPRequestIdle < 300)
			intRRPRequestIdle = 300;

		// 获取IP列表
		st = new StringTokenizer(strHostAccesses.trim(), ",");
		intTemp = st.countTokens();
		strHostAccess = new String[intTemp];
		intTemp = 0;
		while (st.hasMoreTokens()) {
			String token;

			token = st.nextToken();
			if (token != null && !"".equals(token.trim())) {
				token = token.trim();
				if (isValidIP(token)) {
					strHostAccess[intTemp] = token;
					intTemp++;
				}
			}
		}
		while (intTemp < strHostAccess.length) {
			strHostAccess[intTemp] = null;
			intTemp++;
		}

		// 返回
		return;
	}

	/**
	 * 检测是否合法IP
	 * @param ip IP地址
	 * @return 返回是否合法IP
	 */
	public static boolean isValidIP(String ip) {
		StringTokenizer st;
		String token;
		int intTemp;

		// 获得各段
		st = new StringTokenizer(ip, ".");
		// StringTokenizer drops empty parts, so "10.0.0.1." still yields four parts, while
		// "10.0.1" yields three and fails.
		if (st.countTokens() != 4)
			return false;
		while (st.hasMoreTokens()) {
			token = st.nextToken();
			try {
				intTemp = Integer.parseInt(token);
				if (intTemp < 0 || intTemp > 255)
					return false;
			} catch (NumberFormatException e) {
				return false;
			}
		}

		return true;
	}

	/**
	 * These defaults stay in force for any setting that readConf does not replace.
	 */
	private static String strAuthType = "SSL";// 验证方式
	private static String strRRPServer = "203.0.113.10";// 注册商服务器IP
	private static int intRRPPort = 8000;// 注册商服务器端口
	private static String strKeystoreFile = "";
	private static String strKeyPass = "";
	private static String strPartnerID = "";
	private static String strPartnerPassword = "";
	private static int intListenPort = 8000;//监听端开口
	private static String strHostAccess[];// 允许访问的IP列表
	private static int intRRPSSLNum = 3;// 会话个数
	private static int intRRPConnectTimeout = 300;// 会话重建时间 秒
	private static int intRRPConnectIdle = 5;// 登陆超时时间 秒
	private static int intRRPRequestIdle = 1800;// 会话请求超时时间 秒
	private static int intTransMaxNum = 10;// 最大请求个数
	private static int intConnectIdleTimeout = 1800;// 请求超时时间 单位：秒
	/**
	 * Holds the DBSSL threads of the pool that main starts, checks and removes.
	 */
	private static Vector vctSSLCon = new Vector();
	private static Vector vctQueue = new Vector();

	public static String getAuthType() {
		return strAuthType;
	}

	public static String getRRPServer() {
		return strRRPServer;
	}

	public static int getRRPPort() {
		return intRRPPort;
	}

	public static String getKeystoreFile() {
		return strKeystoreFile;
	}

	public static String getKeyPass() {
		return strKeyPass;
	}

	public static String getPartnerID() {
		return strPartnerID;
	}

	public static String getPartnerPassword() {
		return strPartnerPassword;
	}

	public static String[] getHostAccess() {
		return strHostAccess;
	}

	public static int getListenPort() {
		return intListenPort;
	}

	public static int getRRPSSLNum() {
		return intRRPSSLNum;
	}

	public static int getRRPConnectTimeout() {
		return intRRPConnectTimeout;
	}

	public static int getRRPConnectIdle() {
		return intRRPConnectIdle;
	}

	public static int getRRPRequestIdle() {
		return intRRPRequestIdle;
	}

	public static int getTransMaxNum() {
		return intTransMaxNum;
	}

	public static int getConnectIdleTimeout() {
		return intConnectIdleTimeout;
	}

	public static Vector getSSLCon() {
		return vctSSLCon;
	}

	// 取得请求队列
	public static Vector getQueue() {
		return vctQueue;
	}

	/**
	 * 请求加入队列
	 * @param accept 处理对象
	 */
	public static synchronized void addToQueen(DBAccept accept) {
		// When TransMaxNum requests are already queued, a new one is not added; with the default
		// of 10, the 11th waiting request gets the too-many reply.
		if (vctQueue.size() < getTransMaxNum()) {
			vctQueue.add(accept);
			return;
		}

		// 返回繁忙
		trace("Get Request(" + accept.getSocket().getPort() + "):\r\n" + accept.getCommand());
		try {
			BufferedOutputStream out = accept.getOutputStream();
			out.write(DBListen.Com_TooMany.getBytes());
			out.flush();
		} catch (IOException e) {
		}
		// Storing the result and then clearing the flag releases the DBAccept wait loop, which
		// goes on to read the next request.
		accept.setResult(DBListen.Com_TooMany);
		accept.setWaitResult(false);
		trace("Get Response(" + accept.getSocket().getPort() + "):\r\n" + DBListen.Com_TooMany);
	}

	/**
	 * 请求删除队列
	 * 
	 * @return DBAccept对象
	 */
	public static synchronized DBAccept getFromQueen() {
		// Requests leave the queue in arrival order, because the oldest one is at index 0.
		if (vctQueue.size() <= 0)
			return null;
		else
			return (DBAccept) vctQueue.remove(0);
	}

	/**
	 * 清除队列对象
	 */
	public static synchronized void cleanQueen() {
		for (int intAllNum = 0; intAllNum < vctQueue.size(); intAllNum++) {
			DBAccept accept = (DBAccept) vctQueue.get(intAllNum);
			// Write errors are ignored, so each queued request is still given the cleared result
			// and released from waiting.
			try {
				BufferedOutputStream out = accept.getOutputStream();
				out.write(DBListen.Com_Clear.getBytes());
				out.flush();
			} catch (IOException e) {
			}
			accept.setResult(DBListen.Com_Clear);
			accept.setWaitResult(false);
		}

		// 返回
		vctQueue.clear();
	}
}
