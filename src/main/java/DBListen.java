/*
 * Accepts client connections on the configured listen port and hands each permitted one to a new
 * DBAccept thread. A connection is permitted only when its address string equals an entry of
 * DBMidkey.getHostAccess(); any other connection is closed at once. The reply constants are
 * complete protocol responses, each ending with the "." terminator line.
 */
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * 监听程序，用以监听本地请求
 */

public class DBListen extends Thread {
	/**
	 * 服务器返回信息
	 */
	public static final String Com_Success = "200 Command completed successfully\r\n.\r\n";// 命令执行成功
	public static final String Com_Error = "507 Invalid command format\r\n.\r\n";// 错误请求格式
	public static final String Com_TooMany = "541 Too many connection\r\n.\r\n";// 系统繁忙，请等待一段时间后再发送请求
	public static final String Com_Clear = "220 Command queue has been cleared\r\n.\r\n";// 队列已清空
	public static final String Com_SessionClose = "521 Registrar server close the socket\r\n.\r\n";// 注册商关闭会话

	/**
	 * 线程响应程序
	 */
	public void run() {
		ServerSocket ss;
		Socket socket;
		String strIP;

		// 建立监听端口
		try {
			// If the port cannot be bound, the failure is logged and the thread ends, so no
			// requests are accepted.
			ss = new ServerSocket(DBMidkey.getListenPort());
		} catch (IOException e) {
			DBMidkey.trace("Can not open listen port");
			return;
		}

		// 开始监听
		while (true) {
			try {
				// 全局监听
				socket = ss.accept();

				// 检测是否允许
				strIP = socket.getInetAddress().getHostAddress();
				if (isDependableIP(strIP)) {
					DBMidkey.trace("Accept the ip " + strIP + "(" + socket.getPort() + ")");
					// 设置超时时间 并生成响应线程
					socket.setSoTimeout(DBMidkey.getConnectIdleTimeout() * 1000);
					new DBAccept(socket).start();
				} else {
					DBMidkey.trace("The IP " + strIP + " is denied!");
					socket.close();
				}
			} catch (IOException e) {
				// An accept or setup failure is printed, and the loop keeps listening.
				System.out.println(DBMidkey.getNow() + "\r\n");
				e.printStackTrace();
			}
		}
	}

	/**
	 * 检测是否合法IP
	 * @param ip IP地址
	 * @return 返回是否合法
	 */
	public static boolean isDependableIP(String ip) {
		int i;
		String strAddresses[];

		// 检测
		if (ip == null)
			return false;
		strAddresses = DBMidkey.getHostAccess();
		if (strAddresses == null)
			return false;
		// Null slots left by invalid config entries never match, because equals on a non-null ip
		// returns false for null.
		for (i = 0; i < strAddresses.length; i++)
			if (ip.equals(strAddresses[i]))
				return true;

		// 返回
		return false;
	}
}
