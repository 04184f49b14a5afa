/*
 * Holds a long-lived GET open on the server's comet endpoint and turns each compressed XML block
 * it streams into MessageSignal objects. Each one is dispatched on its own thread. run()
 * reconnects in a loop: it stores the session cookie from the reply, then reads and parses blocks
 * until bStop is set or an exception ends the stream. The exception type picks the next step: I/O
 * errors move to the next server in IPList, while timeout and register signals raised by
 * handleSpecialCases retry at once or after a pause.
 */
package message.client;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;

import message.common.ApplicationBean;
import message.common.IPList;
import message.common.Util;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

public class HttpCometConnection extends HttpConnect
{

	 /**
	  * Checked before each connect attempt and before each block read; a read already blocked is
	  * not interrupted by it.
	  */
	 boolean bStop;
	 /**
	  * Counts consecutive I/O failures and is reset to 0 once every listed IP has been tried.
	  */
	 int iConnectAttempts;

	 public HttpCometConnection(boolean bSSL)
	 {
		 super(bSSL);
	 }

	 public void run()
	 {
		 // Without a current server IP the thread returns at once without connecting.
		 sIP = IPList.getCurrentIP();
		 if(Util.isNull(sIP))
			 return;
		 do
		 {
			 if(bStop)
				 break;
			 try
			 {
				 String sURL = hub.createHttpURL(sIP, "/console/CometService", null, null);
				 hc = hub.getHttpClient();
				 hm = new HttpGet(sURL);
				 InetAddress ina = InetAddress.getByName(IPList.getLocalIP());
				 // Binds the outgoing socket to the local address from IPList, set here on the
				 // request parameters.
				 hm.getParams().setParameter(org.apache.http.conn.params.ConnRoutePNames.LOCAL_ADDRESS, ina);
				 System.out.println("client ip ----> "+ina.getHostAddress());
				 HttpResponse response = hc.execute(hm); 
				 System.out.println("got response ----> ");
				 HttpEntity e = response.getEntity();
				 if(e == null)
				 {
					 hm.abort();
					 Util.logMessage("HttpCometConnection", "Error has occured");
				 } 
				 else 
				 {
					 int iResponseCode = response.getStatusLine().getStatusCode();
					 if(iResponseCode != HttpStatus.SC_OK)
						 throw new IOException("HTTP response code: " + iResponseCode);
					 is = e.getContent();
					 DataInputStream dis = new DataInputStream(is);
					 setSessionCookie(hc);
					 // Each pass takes one inflated block and resets the parser with setInput, so
					 // every block is parsed as a separate document.
					 while(!bStop)
					 {
						 byte[] byInflated = Util.streamToInflatedBytes(dis);
						 System.out.println("Received Signal: " + new String(byInflated));
						 ByteArrayInputStream bais = new ByteArrayInputStream(byInflated);
						 parser.setInput(new InputStreamReader(bais, "UTF-8"));
						 readXMLData();
					 }

				 }
			 }
			 catch(XmlPullParserException xe)
			 {
				 System.out.println("XML event parse error- (Code related issue) " + xe.getMessage());
				 xe.printStackTrace();
				 closeConnection();
			 }
			 catch(IOException ioe)
			 {
				 System.out.println("[" + sIP + "] " + ioe.getClass().getName() + ": " + ioe.getMessage());
				 System.out.println("IO Stream closed connection terminated on server");
				 ioe.printStackTrace();
				 closeConnection();
				 // Tries the next server after a 300 ms pause. After a full round of servers it
				 // falls through to the 10-second wait below instead.
				 if(connectNextIP())
				 {
					 Util.sleepFor(300L);
					 continue;
				 }
			 }
			 catch(RetryImmediateException e)
			 {
				 System.out.println(e.getMessage());
				 closeConnection();
				 // continue jumps to the loop test and skips the 10-second wait below, so the
				 // connection reopens at once; finally still aborts the request.
				 continue;
			 }
			 catch(RetryException e)
			 {
				 System.out.println(e.getMessage());
				 closeConnection();
				 System.out.println("Lost Connection");
				 // Together with the wait after the try, a register signal delays the next attempt
				 // by about 20 seconds.
				 Util.sleepFor(10000L);
			 }
			 catch(Exception e)
			 {
				 System.out.println(e.getMessage() != null ? e.getMessage() : "");
				 closeConnection();
			 }
			 finally
			 {
				 hm.abort();
			 }
			 System.out.println("Lost Connection ");
			 Util.sleepFor(10000L);
		 } while(true);
	 }

	 /**
	  * With 3 IPs, the first two failures return true for a quick retry; the third reaches the
	  * count, resets it and returns false.
	  */
	 private boolean connectNextIP()
	 {
		 sIP = IPList.getNextIP();
		 iConnectAttempts++;
		 if(iConnectAttempts >= IPList.getIPCount())
		 {
			 iConnectAttempts = 0;
			 return false;
		 } 
		 else
		 {
			 return true;
		 }
	 }

	  

	 public class RetryImmediateException extends Exception
	 {
		 public RetryImmediateException(String sMessage)
		 {
			 super(sMessage);
		 }
	 }


	 public class RetryException extends Exception
	 {
		 public RetryException(String sMessage)
		 {
			 super(sMessage);
		 }
	 }
	 
	/**
	 * Walks events until an end tag that is not an event's end, or the document end. At each
	 * closing event tag the signal is checked, then dispatched on a new thread, so dispatch order
	 * across signals is not fixed. A signal that makes handleSpecialCases throw is never
	 * dispatched.
	 */
	protected void readXMLData()
	         throws XmlPullParserException, IOException, Exception
	     {
	         Util.logMessage("HttpCometConnection", "Reading XML Data");
	         int iType = parser.getEventType();
	         MessageSignal ms = null;
	         do
	         {
	             if(iType == KXmlParser.END_TAG)
	                 break;
	             if(iType == KXmlParser.END_DOCUMENT)
	                 return;
	             if(iType == KXmlParser.START_TAG && parser.getName().equals("event"))
	             {
	                 ms = MessageSignal.readXML(parser);
	             }
	             iType = parser.getEventType();
	             if(iType == KXmlParser.END_TAG && parser.getName().equals("event"))
	             {
	            	 handleSpecialCases(ms);	                 
	            	 // A final copy is needed because the anonymous Runnable can capture only
	            	 // effectively final locals, and ms is reassigned in the loop.
	            	 final MessageSignal msDispatch = ms;
	                 new Thread(new Runnable() {
						public void run()
						{
							msDispatch.dispatch();	
						}	                	 
	                 }).start();
	             }
	             iType = parser.next();
	         } while(true);
	     }
	     private void handleSpecialCases(MessageSignal ms) throws Exception
	     {
	    	 // A closing event tag with no signal read means the block did not begin with a
	    	 // readable event.
	    	 if(ms == null)
	    	 {
	    		 throw new Exception("Unexpected Data send from server");
	    	 } 
	    	 
	    	 // A system error is raised as IOException, which triggers the switch to the next
	    	 // server. A pre-timeout is still dispatched after the ping.
	    	 switch(ms.getCode())
	         {
	         case MessageSignal.siError:
	        	 if(ms.getSubtype() == MessageSignal.ErrorSignal.etSystem)
	        		 throw new IOException("Received Server Error:" + ms.toXML());
	        	 break;
	         case MessageSignal.siRegister:
	        	 throw new RetryException("Trying to register with server");
	         case MessageSignal.siTimeout:
	        	 throw new RetryImmediateException("Server is going to close due to inactivity");
	        	 
	         case MessageSignal.siPreTimeout:
	        	 ApplicationBean.getInstance().sendPing();
		 	     break;
		 	     
	        
	         }
	      
	     }

}
