/*
 * Serves one accepted client connection on its own thread. It reads requests made of non-blank
 * lines and ended by a line holding only '.', answers the session, clear and quit commands itself,
 * and puts every other request on the shared queue in DBMidkey. After queueing, the thread polls
 * its volatile wait flag until another thread clears it, as DBMidkey does after writing a busy or
 * cleared reply. End of input, a read timeout or any other exception ends the loop, and the
 * reader, writer and socket are then closed.
 */
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.Socket;

/**
 * 接受程序，用以接受来自提供者主机端的请求并发送给注册商服务器
 */

public class DBAccept extends Thread {
	/**
	 * 构造分发程序
	 * @param socket Accept Socket
	 */
	public DBAccept(Socket socket) {
		this.socket = socket;
	}

	/**
	 * 线程响应程序
	 */
	public void run() {
		String strTemp;
		String strHead;
		boolean blnBadRequest;

		if (socket == null) {
			System.err.println("The socket is null");
			return;
		}

		try {
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			out = new BufferedOutputStream(socket.getOutputStream());
			strTemp = "";
		} catch (IOException e) {
			// If the streams cannot be opened, the socket is closed, the error is printed with a
			// timestamp and the thread ends without reading.
			try {
				socket.close();
			} catch (IOException ie) {
			}
			System.out.println(DBMidkey.getNow() + " : " + e.getMessage());
			return;
		}

		while (true) {
			// 读取请求信息，跳过空行，直到出现结束标记
			try {
				// strHead starts from any text carried over in strTemp from the previous pass.
				blnBadRequest = false;
				strHead = strTemp;
				// Clears the last request so getCommand returns null while the next one is still
				// being read.
				setCommand(null);
				do {
					// readLine strips line endings, and each non-blank line gets "\r\n" back, so
					// the lines "quit" and "." build "quit\r\n.\r\n"; a null return means end of
					// stream and leaves the loop through the IOException handler.
					strTemp = in.readLine();
					if (strTemp != null && !"".equals(strTemp))
						strHead += strTemp + "\r\n";
					else if (strTemp == null)
						throw new IOException();
				} while (strHead.indexOf("\r\n.\r\n") <= 0);
				// After the inner loop, strTemp still holds the "." line; it is reset so it is not
				// prepended to the next request, unless text follows the terminator, which is then
				// kept as the start of the next request.
				if (strHead.endsWith("\r\n.\r\n"))
					strTemp = "";
				else if (strHead.indexOf("\r\n.\r\n") > 0) {
					strTemp = strHead.substring(strHead.indexOf("\r\n.\r\n") + "\r\n.\r\n".length());
					strHead = strHead.substring(0, (strHead.indexOf("\r\n.\r\n")
							+ "\r\n.\r\n".length()));
				} else
					strTemp = "";
				if ("".equals(strHead))
					continue;

				setCommand(strHead);

				// 处理请求
				if (!strHead.endsWith("\r\n.\r\n")) {
					out.write(DBListen.Com_Error.getBytes());
					out.flush();
					blnBadRequest = true;
				} else if (strHead.toLowerCase().startsWith("session\r\n")) {
					// Only the first line must be "session", so this request may carry more lines
					// and still gets the success reply.
					DBMidkey.trace("Get Request(" + this.getSocket().getPort() + "):\r\n" + this.getCommand());
					out.write(DBListen.Com_Success.getBytes());
					out.flush();
					DBMidkey.trace("Get Response(" + this.getSocket().getPort() + "):\r\n" + DBListen.Com_Success);
					blnBadRequest = true;
				} else if (strHead.equalsIgnoreCase("quit\r\n.\r\n")) {
					DBMidkey.trace("Get Request(" + this.getSocket().getPort() + "):\r\n" + this.getCommand());
					out.write(DBListen.Com_Success.getBytes());
					out.flush();
					DBMidkey.trace("Get Response(" + this.getSocket().getPort() + "):\r\n" + DBListen.Com_Success);
					break;
				} else if (strHead.equalsIgnoreCase("clear\r\n.\r\n")) {
					DBMidkey.trace("Get Request(" + this.getSocket().getPort() + "):\r\n" + this.getCommand());
					// Every queued request gets the cleared reply before this client gets its
					// success reply.
					DBMidkey.cleanQueen();
					out.write(DBListen.Com_Success.getBytes());
					out.flush();
					DBMidkey.trace("Get Response(" + this.getSocket().getPort() + "):\r\n" + DBListen.Com_Success);
					blnBadRequest = true;
				}

				// 等待服务器处理完成
				if (!blnBadRequest) {
					// The flag is set before queueing because addToQueen may reject the request
					// and clear the flag at once; setting it afterwards would leave the wait loop
					// below spinning.
					this.setWaitResult(true);
					DBMidkey.addToQueen(this);
				}
				// Polls with a random sleep of 0 to 499 ms; the loop is skipped when the request
				// was answered here.
				while (blnWaitResult) {
					try {
						Thread.sleep((int) (Math.random() * 500));
					} catch (InterruptedException ie) {
					}
				}
			} catch (InterruptedIOException e1) {
				// The read timeout set on the socket arrives here as a SocketTimeoutException, a
				// subclass of InterruptedIOException.
				break;
			} catch (IOException e2) {
				break;
			} catch (Exception e3) {
				e3.printStackTrace();
				break;
			}
		}

		// 关闭连接
		try {
			in.close();
			out.close();
			socket.close();
		} catch (IOException e) {
		}
	}

	// 取得接收的Socket
	public Socket getSocket() {
		return this.socket;
	}

	// 取得写流
	public BufferedOutputStream getOutputStream() {
		return this.out;
	}

	// 取得读流
	public BufferedReader getInputStream() {
		return this.in;
	}

	// 取得等待返回标志
	public boolean getWaitResult() {
		return this.blnWaitResult;
	}

	// 取得请求信息
	public String getCommand() {
		return this.strCommand;
	}

	// 取得返回信息
	public String getResult() {
		return this.strResult;
	}

	// 设置等待返回标志
	public void setWaitResult(boolean blnWaitResult) {
		this.blnWaitResult = blnWaitResult;
	}

	// 设置请求信息
	public void setCommand(String strCommand) {
		this.strCommand = strCommand;
	}

	// 设置返回信息
	public void setResult(String strResult) {
		this.strResult = strResult;
	}

	/**
	 * Written by other threads through setWaitResult and read by this thread's wait loop, so
	 * volatile makes the change visible without locking.
	 */
	private volatile boolean blnWaitResult = false;
	private String strCommand;
	private String strResult;
	private Socket socket;
	private BufferedOutputStream out;
	private BufferedReader in;
}
