/*
 * Keeps a static, ordered list of server IP addresses with one marked current, plus a default port
 * and a local IP. init seeds the list through setCurrentIP, which puts an address first and
 * rebuilds the list with setIPList, and getNextIP then steps through the list in turn. The list
 * methods and current-IP accessors synchronize on the class, but getPort, getLocalIP and getIPList
 * do not.
 */
package message.common;

import java.io.IOException;

public class IPList {

	static StringSet ssIPList;

	static String sCurrentIP;

	static String sDefaultPort;

	static String sLocalIP;
	
	public static void init(String sBootstrapIPList, String sPort, String sIP) {
		IPList.setCurrentIP(sBootstrapIPList);
		IPList.sDefaultPort = sPort;
		IPList.sLocalIP = sIP;
		if (Util.isNull(sIP)) {
			IPList.sLocalIP = "127.0.0.1";
		}
	}
	
	/**
	 * Sets the List of ip's to be accessed. The set function should
	 * be called whenever the ipList received by the message server changes
	 * @param sIPList
	 * @throws IOException
	 */
	public synchronized static void setIPList(String sIPList) throws IOException {
		if (Util.isNull(sIPList)) {
			return;
		}
		// Entries are trimmed and repeats dropped, so an address keeps its first position.
		IPList.ssIPList = StringSet.fromDelimitedTrimUnique(sIPList, ",");

		System.out.println("Setting IP List: " + IPList.ssIPList.toDelimited(","));
		if (IPList.ssIPList.size() > 0) {
			// Each reset makes the first entry current; an empty result leaves the previous
			// current IP in place.
			IPList.sCurrentIP = IPList.ssIPList.elementAt(0);
		}
	}

	public static String getPort() {
		return IPList.sDefaultPort;
	}
	
	public static String getLocalIP() {
		return IPList.sLocalIP;
	}
	
	public synchronized static void setCurrentIP(String sIP) {
		
		String sIPList = IPList.getIPList();
		
		try {
			System.out.println("setCurrent:" + sIP);

			if (Util.isNull(sIPList) && Util.isNull(sIP)) {
				System.out.println("Server IP not available");
				return;
			} else if (Util.isNull(sIPList) && sIP != null) {
				sIPList = sIP;
			} else if (sIPList != null && sIP != null
					&& IPList.ssIPList != null) {
				// put the new ip in front of the existing list
				if (!IPList.ssIPList.elementAt(0).equals(sIP)) {
					sIPList = sIP + "," + sIPList;
				}
			}
			IPList.setIPList(sIPList);
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	public synchronized static String getCurrentIP() {
		return IPList.sCurrentIP;
	}

	public synchronized static int getIPCount() {
		if (IPList.ssIPList == null) {
			return 0;
		}
		return IPList.ssIPList.size();
	}

	public synchronized static String getNextIP() {
		if (IPList.ssIPList == null) {
			return null;
		}
		int iCurrentIndex = 0;
		if (IPList.sCurrentIP != null) {
			iCurrentIndex = IPList.ssIPList.indexOf(IPList.sCurrentIP);
		}
		// An unknown current IP restarts at index 0 and the last index wraps to 0: with a,b,c and
		// current c, the next is a.
		if (iCurrentIndex == -1) {
			iCurrentIndex = 0;
		} else {
			if (iCurrentIndex == IPList.ssIPList.size() - 1) {
				iCurrentIndex = 0;
			} else {
				iCurrentIndex++;
			}
		}
		if (IPList.ssIPList.size() == 0) {
			return null;
		}
		IPList.sCurrentIP = IPList.ssIPList.elementAt(iCurrentIndex);
		return IPList.sCurrentIP;
	}

	public static String getIPList() {
		if (IPList.ssIPList == null) {
			return "";
		}
		return IPList.ssIPList.toDelimited(",");
	}

}
