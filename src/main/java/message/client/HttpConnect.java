/*
 * Runs one web-service request per thread and reports the result to a WebServiceListener.
 * getHttpResponse builds the action URL, adds the shared session cookie and optional auth headers,
 * and inflates the reply. It tries the current server and then each next one from IPList on I/O
 * failure. run() routes replies with an operation status or error through getOperationStatus to
 * pick the data or error callback. The session id is a static shared by all instances and the
 * comet subclass.
 */
package message.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.Date;
import java.util.List;
import java.util.Random;

import message.common.CodeElement;
import message.common.CodeElementList;
import message.common.HttpURLBuilder;
import message.common.IPList;
import message.common.Util;
import message.common.VoceraProfile;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

public class HttpConnect extends Thread
{

	public static String sBaseURL = "/console/SmartphoneService";

	public static final int htTimeout = 6000;
	/**
	 * Static flag cleared by handleSystemError and set again at the start of every request
	 * attempt.
	 */
	public static boolean isConnected = true;
	WebServiceListener wsl;
	ReleaseConnectionListener rcl;
	String sURL;
	int iAction;
	String sData;
	CodeElementList celParameters;

	/**
	 * Each constant indexes saActions, which supplies the action name in the URL, so both must
	 * keep the same order: urlPing 9 gives "ping".
	 */
	public static final int urlGetUsersGroupsABEPhoneNo = 0;
	public static final int urlGetEntityDetails = 1;
	public static final int urlGetSites = 2;
	public static final int urlGetBuddies = 3;
	public static final int urlAddToContacts = 4;
	public static final int urlGetUserInfo = 5;
	public static final int urlSendMessage = 6;
	public static final int urlChangeMessageStatus = 7;
	public static final int urlSendMessageResponse = 8;
	public static final int urlPing = 9;
	public static final int urlDeleteContact = 10;
	public static final int urlCallContact=11;
	public static final int urlCallHistory=12;
	public static String[] saActions = { "getUsersGroupsABEPhoneNo", "getEntityDetails", "getSites", "getBuddies", "addToContacts", "getUserInfo", "sendMessage", "changeMessageStatus", "sendMessageResponse", "ping", "deleteContact","callContact","callHistory" };
	HttpURLBuilder hub;
	KXmlParser parser;
	Random random;
	/**
	 * getHttpResponse replaces this with a new client on every attempt, and closeConnection sets
	 * it to null.
	 */
	DefaultHttpClient hc = new DefaultHttpClient();
	InputStream is;
	HttpGet hm;
	String sIP;
	boolean bSSL;

	/**
	 * Reads the SSL flag from MessageClient.arguments, which must be parsed before this
	 * constructor runs.
	 */
	public HttpConnect(int iAction, CodeElementList celParameters, WebServiceListener wsl)
	{
		this(iAction, celParameters, wsl, MessageClient.arguments.isSSL());
	}

	public HttpConnect(int iAction, CodeElementList celParameters, WebServiceListener wsl, boolean bSSL)
	{
		this(bSSL);
		this.iAction = iAction;
		this.celParameters = celParameters;
		this.wsl = wsl;
	}

	public HttpConnect(boolean bSSL)
	{
		hub = new HttpURLBuilder(bSSL);
		parser = new KXmlParser();
		random = new SecureRandom();
		this.bSSL = bSSL;
	}

	public void setWebServiceListener(WebServiceListener wsl)
	{
		this.wsl = wsl;
	}

	public void setReleaseConnectionListener(ReleaseConnectionListener rcl)
	{
		this.rcl = rcl;
	}

	public void run()
	{
		try
		{
			if(VoceraProfile.getInstance().isEmptyProfile())
			{
				return;
			}
			sData = getHttpResponse();
			// indexOf > 0 means the tag must appear after the first character. A null reply also
			// takes this branch, and getOperationStatus then returns null, so the run ends with no
			// callback.
			if(sData == null || sData.indexOf("<operationstatus>") > 0 || sData.indexOf("<error>") > 0)
			{
				MessageSignal.OperationStatusSignal oss = getOperationStatus(sData);
				if(oss == null)
					return;
				if(oss.isSuccess())
					handleData(sData);
				else
					handleError(oss.getErrorMessage());
			} else
			{
				handleData(sData);
			}
		} catch(Exception e)
		{
			System.out.println("Error in HttpConnect");
			e.printStackTrace();
			// Parse and listener exceptions end up as an error callback carrying the exception
			// text.
			handleError(e.toString());
		}
	}

	/**
	 * Returns only an operation-status signal. An error event logs a system error and returns
	 * null, so run() makes no callback for it.
	 */
	public static MessageSignal.OperationStatusSignal getOperationStatus(String sData)
		throws XmlPullParserException, IOException
	{
		if(sData == null)
			return null;
		KXmlParser parser = Util.createParser(sData);
		MessageSignal ms = readXMLData(parser);
		// Null when the reply holds no event.
		if(ms == null)
			return null;
		// siError is read as ErrorSignal and siOperationStatus as OperationStatusSignal, and the
		// casts depend on that pairing.
		switch(ms.getCode())
		{
		case MessageSignal.siError:
			handleSystemError(((MessageSignal.ErrorSignal)ms).getErrorMessage());
			break;

		case MessageSignal.siOperationStatus:
			return (MessageSignal.OperationStatusSignal)ms;

		}
		return null;
	}

	
	
	
	/**
	 * Returns the last event read once an end tag is reached, or null if the document ends first.
	 * A non-event start tag is stepped into with next(), so events nested in a root element are
	 * found.
	 */
	protected static MessageSignal readXMLData(KXmlParser parser)
    throws XmlPullParserException, IOException
{
    int iType = parser.getEventType();
    MessageSignal ms = null;
    do
    {
        if(iType == KXmlParser.END_TAG)
            break;
        if(iType == KXmlParser.END_DOCUMENT)
            return null;
        if(iType == KXmlParser.START_TAG && parser.getName().equals("event"))
        {
            ms = MessageSignal.readXML(parser);
            System.out.println("Read event-" + ms.getName());
        }
        iType = parser.getEventType();
        if(iType == KXmlParser.END_TAG && parser.getName().equals("event"))
        {
            break;
        }
        iType = parser.next();
    } while(true);
    System.out.println("Done processing ");
    return ms;
}
	
	
	
	
	
	private class ProcessError implements Runnable
	{

		public void run()
		{
			if(wsl != null)
				wsl.processError(iAction, sData);
		}

	}

	public interface WebServiceListener
	{

		void processHttpData(int iAction, String sData);

		void processError(int iAction, String sError);
	}

	public static synchronized boolean isReady()
	{
		return !VoceraProfile.getInstance().isEmptyProfile();
	}

	/**
	 * Loops until an attempt succeeds or fails finally. With 2 IPs, an I/O failure on the first
	 * moves to the second; a second failure reaches the count of 2, reports the server as down and
	 * returns null. Non-I/O exceptions go to handleError and also return null. finally runs after
	 * every attempt, so rcl.release() is called once per attempt.
	 */
	public String getHttpResponse()
	{
		String sData = null;
		int iConnectAttempts = 0;
		for(sIP = IPList.getCurrentIP();;)
			try
			{
				hc = new DefaultHttpClient();
				sURL = hub.createHttpURL(sIP, sBaseURL, saActions[iAction], celParameters);
				hm = new HttpGet(sURL);
				InetAddress ina = InetAddress.getByName(IPList.getLocalIP());
				// Here the local address is set on the client parameters, not on the request.
				hc.getParams().setParameter(org.apache.http.conn.params.ConnRoutePNames.LOCAL_ADDRESS, ina);
				isConnected = true;
				if(getSessionCookie() != null)
					addSessionCookie(hm);
				
				Authenticate auth = new Authenticate(saActions[iAction]);
				auth.populate(hm);
				
				HttpResponse response = hc.execute(hm); 
				HttpEntity e = response.getEntity();
				if(e == null)
				{
					hm.abort();
					throw new IOException("HTTP error ");
				} else
				{
					is = e.getContent();
					setSessionCookie(hc);
					int length = (int)e.getContentLength();
					byte[] byIncomingData;
					// With a known Content-Length, readNBytes blocks until that many bytes or end
					// of stream; otherwise the whole stream is read. Either way the bytes are then
					// inflated and decoded as UTF-8.
					if(length != -1)
					{
						byIncomingData = new byte[length];
						is.readNBytes(byIncomingData, 0, length);
					} else
					{
						byIncomingData = Util.streamToBytes(is);
					}
					is.close();
					sData = new String(Util.inflatedBytes(byIncomingData), "UTF-8");
					break;
				}
			} 
			catch(IOException ioe)
			{
				closeConnection();
				sIP = IPList.getNextIP();
				iConnectAttempts++;
				if(iConnectAttempts >= IPList.getIPCount())
				{
					handleSystemError("HttpServer is down...");
					break;
				}
			} 
			catch(Exception e)
			{
				// getMessage can be null, so the exception's toString is used to still produce an
				// error callback.
				handleError(e.getMessage() == null ? e.toString() : e.getMessage());
				break;
			} 
			finally
			{
				closeConnection();
				if(rcl != null)
					rcl.release();
			}
		return sData;
	}

	protected void closeConnection()
	{
		// Aborts first: closing the stream of a request still open would read it to its end,
		// which never comes on the comet stream.
		if(hm != null)
		{
			hm.abort();
			hc = null;	
		}
		
		if(is != null)
			
			try
			{
				is.close();
			} catch(IOException ioe) { }
		
	}

	
	/**
	 * Returns the value of the first cookie whose name matches case-insensitively, or null.
	 */
	public static String getCookie(DefaultHttpClient hc, String sCookieName)
	{
		CookieStore cs = hc.getCookieStore();
		List<Cookie> cookieList = cs.getCookies();
		for(int i = 0; i < cookieList.size(); i ++)
		{
			Cookie c = cookieList.get(i);
			if(c.getName().equalsIgnoreCase(sCookieName))
			{
				return c.getValue();
			}
		}
		return null;
	}
	
	
	/**
	 * Overwrites the shared id only when the client holds a JSESSIONID, so a response without one
	 * keeps the previous id.
	 */
	public static void setSessionCookie(DefaultHttpClient hc) throws IOException
	{
		String cookie = getCookie(hc, "JSESSIONID");
		if(cookie != null)
			{
				setSessionCookie(cookie);
				System.out.println("sSessionIDCookie updated");
			}
	}
	
	
	public static void addSessionCookie(HttpGet hm) throws IOException
	{
		hm.setHeader("Cookie", "JSESSIONID="+getSessionCookie());
	}
		
	/**
	 * Shared by every instance and thread; the getter and setter synchronize on the class.
	 */
	private static String sSessionIDCookie;

	private static synchronized void setSessionCookie(String sNewSessionID)
	{
		sSessionIDCookie = sNewSessionID;
	}

	public static synchronized String getSessionCookie()
	{
		return sSessionIDCookie;
	}

	public void handleError(String sMessage)
	{
		if(sMessage == null)
			return;
		if(wsl != null)
			wsl.processError(iAction, sMessage);
	}

	public void handleData(String sData)
	{
		if(wsl != null)
			wsl.processHttpData(iAction, sData);
	}

	/**
	 * Static so getOperationStatus can call it; it only logs and clears isConnected and never
	 * calls the listener.
	 */
	public static void handleSystemError(String sMessage)
	{
		isConnected = false;
		Util.logMessage("SystemError", sMessage);
	}

	public static HttpArguments createHttpArguments(String sURL, CodeElementList celParameters)
	{
		return new HttpArguments(sURL, celParameters);
	}

	public static class HttpArguments
	{
		String sURL;
		CodeElementList celParameters;

		public HttpArguments(String sURL, CodeElementList celParameter)
		{
			this.sURL = sURL;
			celParameters = celParameter;
			// A null parameter list is replaced by an empty one, so getArgument always has a list
			// to read.
			if(celParameters == null)
				celParameters = new CodeElementList();
		}

		public CodeElement getArgument(int i)
		{
			return celParameters.elementAt(i);
		}
	}

	public interface ReleaseConnectionListener
	{

		void release();
	}

	private class Authenticate
	{

		String sTimestamp;
		String sNonce;
		String sUserName;
		String sFormAction;

		String getAuthHeader()
		{
			return VoceraProfile.getInstance().getAuthenticationInfo(sFormAction, sNonce, sTimestamp);
		}

		/**
		 * Adds the auth values as request headers, only when the profile requires them and
		 * produces a non-empty header.
		 */
		void populate(HttpGet hm) throws IOException
		{
			if(!VoceraProfile.getInstance().isAuthRequired())
				return;
			String sAuthHeader = getAuthHeader();
			if(Util.isNull(sAuthHeader))
				return;
			hm.setHeader("Authorization", sAuthHeader);
			hm.setHeader("user", sUserName);
			hm.setHeader("nonce", sNonce);
			hm.setHeader("authdatetime", sTimestamp);
		}

		Authenticate(String sFormAction)
		{
			// The timestamp is Date.toString of the current time, and the nonce is a random long
			// as decimal text, possibly negative; both are sent as headers and passed to the
			// profile's auth computation.
			sTimestamp = (new Date(System.currentTimeMillis())).toString();
			sNonce = String.valueOf(random.nextLong());
			sUserName = VoceraProfile.getInstance().getUserID();
			this.sFormAction = sFormAction;
		}
	}

}
