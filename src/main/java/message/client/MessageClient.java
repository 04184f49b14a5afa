/*
 * Parses arguments, initializes the profile and server IP list from them, then calls run()
 * directly rather than start(), so the comet loop occupies the main thread.
 */
package message.client;

import message.common.IPList;
import message.common.VoceraProfile;

public class MessageClient 
{
	public static Arguments arguments;
	public MessageClient()
	{
		
	}
	
	public static void main(String[] saArgs)
	{
		try {
			arguments = Arguments.parse(saArgs);
	    	VoceraProfile.init();
			IPList.init(arguments.getServerIP(), arguments.getPort(), arguments.getDeviceIP());
			HttpCometConnection hc = new HttpCometConnection(arguments.isSSL());
			hc.run();			
		}catch (Exception e) 
		{
			e.printStackTrace();
		}
		
	}
}
