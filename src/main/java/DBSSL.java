/*
 * Runs a worker thread that holds one TLS connection to a remote server, logs in, and passes
 * queued text commands to it. run() calls initSSL until a session opens, then takes DBAccept
 * requests from DBMidkey's queue, sends each through excute and writes the reply to the request's
 * output stream. A null reply puts the request back on the queue and tears the connection down,
 * and so does a failed "describe" check sent after a quiet spell. Commands and replies are text
 * blocks that end with a line holding only ".". ltOpen and ltLastOperation are static, so every
 * DBSSL thread shares them.
 */
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocket;

public class DBSSL extends Thread
{
	private int port = DBMidkey.getRRPPort();
	private String host = DBMidkey.getRRPServer();
	private String agentID = DBMidkey.getPartnerID();
	private String agentpass = DBMidkey.getPartnerPassword();
	/**
	 * Holds the last reply seen by startSession, isAvailable or endSession.
	 */
	private String strExcuteReturn;
	private SSLSocket sock = null;
	private BufferedOutputStream out;
	private BufferedInputStream in;
	private static long ltOpen = System.currentTimeMillis();
	private static long ltLastOperation = System.currentTimeMillis();
	/**
	 * True only after a login reply starting with "200"; run sets it back to false on each
	 * teardown.
	 */
	private boolean used;
   /**
    * When set and a connect attempt fails, run returns instead of retrying; run clears it on each
    * teardown.
    */
   private boolean isExit;

   public DBSSL()
   {
	   used = false;
      isExit = false;
   }

   public void run()
   {
	   while (true)
	   {
		   boolean bOpen = false;
		   DBMidkey.trace("SSL Session-" + this.getName() + " Start Connecting......");
		   // An IOException from initSSL counts as a failed attempt; between attempts the thread
		   // sleeps getRRPConnectIdle seconds, so 5 gives 5000 ms.
		   while (bOpen == false)
		   {
			   try
            {
               bOpen = this.initSSL();
            }
            catch (IOException e2)
            {
				   DBMidkey.trace("SSL Session-" + this.getName() + " Connect failed, try again......");
				   bOpen = false;
            }

            // Checked only after a failed attempt, so a thread holding an open session never stops
            // here.
            if (isExit && (bOpen == false))
            {
               return;
            }

			   if (bOpen == false)
			   {
      			try
				   {
					   Thread.sleep(DBMidkey.getRRPConnectIdle() * 1000);
				    }
				     catch (InterruptedException ie)
				     {
				     }
			   }
		   }

		   // Resets the shared idle clock so the first liveness check waits a full request-idle
		   // interval.
		   ltLastOperation = System.currentTimeMillis();
		   DBMidkey.trace("SSL Session-" + this.getName() + " Connect successfully!");

		   while (true)
		   {
			   String result = null;
			   DBAccept da = DBMidkey.getFromQueen();
			   // An empty poll skips straight to the idle check and the random pause.
			   if ((da == null) || (da.getCommand() == null))
			   {
			   }
			   else
			   {
				   BufferedOutputStream bout = da.getOutputStream();
				   DBMidkey.trace("Get Request(" + this.getName() + " " + da.getSocket().getPort() + "):\r\n" + da.getCommand());
                   try
				   {
					   // A swallowed IOException leaves result null and is handled like an empty
					   // reply.
					   result = this.excute(da.getCommand());
               }
				   catch (IOException io)
				   {
				   }

				   // With no reply, the request goes back on the queue for another session, this
				   // session sends quit and closes, and the outer loop reconnects after the
				   // connect-idle wait.
				   if (result == null)
				   {
					   DBMidkey.addToQueen(da);
					   DBMidkey.trace("Get Response(" + this.getName() + " " + da.getSocket().getPort() + "):\r\n" + "Queue again" + "\r\n" + ".\r\n");					
	
					   this.destorySSL();
					   used = false;
					   isExit = false;
					   try
					   {
						   Thread.sleep(DBMidkey.getRRPConnectIdle() * 1000);
					   }
					   catch (InterruptedException ie)
					   {
					   }
					   this.setOpenTime(System.currentTimeMillis());
					   break;
				   }
				   else
				   {
					   try
					   {
						   // A failed write to the requester is ignored; the result is still
						   // stored on the request.
						   bout.write(result.getBytes());
						   bout.flush();
					   }
					   catch (IOException io)
					   {
					   }
					   da.setWaitResult(false);
					   da.setResult(result);
					   DBMidkey.trace("Get Response(" + this.getName() + " " + da.getSocket().getPort() + "):\r\n" + result);
					   ltLastOperation = System.currentTimeMillis();
				   }
               
			   }

			   // When no operation has succeeded for more than getRRPRequestIdle seconds (60 gives
			   // 60000 ms), a "describe" probe decides whether to keep the link. Because
			   // ltLastOperation is static, a success in any thread delays the probe in all of
			   // them.
			   if ( (System.currentTimeMillis() - ltLastOperation) > DBMidkey.getRRPRequestIdle()*1000)
			   {
				   boolean bEnable = false;
				   try
				   {
					   bEnable = this.isAvailable();
				   }
				   catch (IOException e1)
				   {
					   bEnable = false;
				   }

				   if (bEnable == false)
				   {
					   this.destorySSL();
					   used = false;
					   isExit = false;
					   try
					   {
						   Thread.sleep(DBMidkey.getRRPConnectIdle() * 1000);
					   }
					   catch (InterruptedException ie)
					   {
					   }
					   this.setOpenTime(System.currentTimeMillis());
					   break;
				   }
				   ltLastOperation = System.currentTimeMillis();
			   }
			   try
			   {
			       // Pauses 0 to 499 ms between polls.
			       Thread.sleep((int)(Math.random()*500));
			   }
			   catch (InterruptedException e)
			   {
			   }
		   }
	   }
   }

   /**
    * Builds an SSLContext from one JKS keystore used for both the key manager and the trust
    * manager, so the file must hold the client key and the trusted server certificates. Any error
    * while building the context is printed and not thrown, which leaves sock null, and initSSL
    * then returns false.
    */
   private void openSSL() throws IOException
   {
	    // Cleared first so initSSL can tell from the null fields which step failed.
	    sock = null;
		in = null;
		out = null;
		SocketFactory sslSocketFactory = null;
	
	    try
	    {
	        try
	        {
	            char[] chKeyPass = DBMidkey.getKeyPass().toCharArray();

				TrustManagerFactory tmf;
				KeyManagerFactory kmf; 
		        KeyStore ks;
		        SSLContext sc = SSLContext.getInstance(DBMidkey.getAuthType());

		        kmf = KeyManagerFactory.getInstance("SunX509");
		        ks = KeyStore.getInstance("JKS");
		        try (FileInputStream isKeyStore = new FileInputStream(DBMidkey.getKeystoreFile()))
		        {
		            ks.load(isKeyStore, chKeyPass);
		        }
		        kmf.init(ks, chKeyPass);

		        tmf = TrustManagerFactory.getInstance("SunX509", "SunJSSE");
		        tmf.init(ks);

		        sc.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
	          
		        sslSocketFactory = sc.getSocketFactory();
		    }
	        catch (java.lang.Exception io)
	        {
	        	System.out.println("get SSLSocketFactory error " + io.getMessage());
	        }

		    if (sslSocketFactory != null)
		    {
        	    // An IOException here is printed and rethrown to initSSL.
        	    sock = (SSLSocket) sslSocketFactory.createSocket(host, port);
		    }
    	}
        catch (IOException io)
        {
        	System.out.println("get SSLSocket error " + io.getMessage());
  		    throw io;
        }
		
        if ( sock != null )
        {
	        try
	        {
	            // If the handshake or opening a stream fails, the socket is closed and the
	            // exception rethrown.
	            sock.startHandshake();

	    	    in = new BufferedInputStream(sock.getInputStream());
	    	    out = new BufferedOutputStream(sock.getOutputStream());
	        }
	        catch (IOException io)
	        {
	        	System.out.println("get SSLSocket Buffered error " + io.getMessage());
        		try
        		{
        			sock.close();
        		}
        		catch (IOException ioCl)
        		{
        		}

  			    throw io;
	        }
        }
    }

    private void endSession()
   {
       // Sent straight to the stream because excute returns null without sending any command that
       // starts with quit.
       String strQuit = "quit\r\n" + ".\r\n";
       String result = null;
	   byte readBuf[] = new byte[2048];
	   int size = 0;
					
	   try
	   {
	       if (in.available() > 0 )
	       {
	    	   // Throws away one pending chunk of up to 2048 bytes before sending.
	    	   in.read(readBuf, 0, readBuf.length);
	       }
	       	out.write(strQuit.getBytes(), 0, strQuit.getBytes().length);
	       	out.flush();
	       	// Takes one read of at most 2048 bytes as the whole reply; it does not wait for the
	       	// closing "." line.
	       	size = in.read(readBuf, 0, readBuf.length);
	       	if (size > 0 )
	       	{
	    	   result = new String(readBuf, 0, size);
	       	}
	       	else
	       	{
	       		result = null;
	       	}
	   }
	   catch (IOException io)
	   {
		   System.out.println("read or write error " + io.getMessage());
	   }
		
	   strExcuteReturn = result;
   }

   private boolean startSession() throws IOException
   {
	   String strSession;
       // The login block; only a reply that starts with "200" counts as success.
       strSession = "session\r\n" + "id:" + agentID + "\r\n" + "password:" + agentpass + "\r\n" + ".\r\n";

	   strExcuteReturn = this.excute(strSession);
	
       if (( strExcuteReturn != null ) && ( strExcuteReturn.startsWith("200") ) )
       {
   	        return true;
       }
       else
       {   
           return false;
       }
   }

   boolean initSSL() throws IOException
   {
	    this.openSSL();
	    // A null socket means the context or the socket could not be created.
	    if (sock == null)
	    {
	   	    return false;
	    }
	
	    // If either stream is missing, closes whatever was opened and reports failure.
	    if (in == null)
	    {
	   	    try
	   	    {
	            if (out != null)
	            {
	   	            out.close();
	            }
	   	        sock.close();
	  		    return false;
	   	    }
	   	     catch (IOException e)
	   	    {
	   		    throw e;
	   	    }
	    }	    

	    if (out == null)
	    {
	   	    try
	   	    {
		        if (in != null)
		        {
	   	        in.close();
		        }
	   	        sock.close();
	  		    return false;
	   	    }
	   	     catch (IOException e)
	   	    {
	   		    throw e;
	   	    }
	    }	    
	    
        // used is true only when both connect and login succeeded; a failed login closes the
        // socket and its streams.
        try
        {
            used = this.startSession();
        }
        finally
        {
            if (!used)
            {
                this.closeSSL();
            }
        }
        
        return used;
   }
  
   /**
    * Sends "describe"; a reply starting with "200" means the server still answers.
    */
   public boolean isAvailable() throws IOException
   {   
       String strSend;
       strSend = "describe\r\n" + ".\r\n";

	   strExcuteReturn = this.excute(strSend);

	   if (( strExcuteReturn != null ) && ( strExcuteReturn.startsWith("200")))
       {
   	       return true;
       }
       else
       {   
           return false;
       }
   }
  
   /**
    * Closes out, in and then the socket; an IOException on one skips the closes after it.
    */
   void closeSSL()
   {
		try
		{
			out.close();
			in.close();
			sock.close();
		}
		catch (IOException io)
		{
  		   System.out.println("Close the SSLSocket error " + io.getMessage());
		}
   }

   /**
    * Sends quit, then closes the streams and the socket.
    */
   public void destorySSL()
   {
	   this.endSession();
	   this.closeSSL();
   }
  
   /**
    * Returns null for a null or quit command, or when nothing is read. The reply is read up to the
    * line holding only "." that ends it, or to the end of the stream.
    */
   public String excute(String strCommand) throws IOException
   {
       String result = null;
	   byte readBuf[] = new byte[2048];
	   int size = 0;
	
	   // The prefix check ignores case, so "QUIT\r\n.\r\n" is not sent either.
	   if (( strCommand != null ) && (!strCommand.toLowerCase().startsWith("quit\r\n.\r\n")))
	   {
	       try
	       {
	       	// discard any unread data before sending the command
	       	if (in.available() > 0 )
	       	{
	    	   // One read of at most 2048 bytes; anything beyond that stays in the stream.
	    	   in.read(readBuf, 0, readBuf.length);
	       	}
	       	out.write(strCommand.getBytes(), 0, strCommand.getBytes().length);
	       	out.flush();
	       	ByteArrayOutputStream bosReply = new ByteArrayOutputStream();
	       	// The terminator check runs before each read, so reading stops once the collected
	       	// bytes, decoded with the default charset, end with "\r\n.\r\n". A read returning -1
	       	// or 0 also ends the loop.
	       	while (!bosReply.toString().endsWith("\r\n.\r\n") && (size = in.read(readBuf, 0, readBuf.length)) > 0)
	       	{
	       		bosReply.write(readBuf, 0, size);
	       	}
	       	if (bosReply.size() > 0 )
	       	{
	    	   result = bosReply.toString();
	       	}
	       	else
	       	{
	       		result = null;
	       	}
	       }
	       catch (IOException io)
	       {
	    	   throw io;
	       }
	   }
		
	    return result; 
   }

   
   /**
    * Static, so one value serves all threads; run sets it after each teardown.
    */
   public static void setOpenTime(long ltOpenTime)
   {
	   ltOpen = ltOpenTime;
   }

   public static long getOpenTime()
   {
	   return ltOpen;
   }

   /**
    * Takes effect only after a failed connect attempt in run.
    */
   public void setExit(boolean isExit)
   {
      this.isExit = isExit;
   }


   public boolean getUsed()
   {
	return used;
   }

   /**
    * May be null or already closed after a failed connect or a teardown.
    */
   public SSLSocket getSock()
   {
	return sock;
   }


}
