/*
 * Wraps one ConsoleStream session so a console client can log in as admin, watch a device's IP
 * address, and manage the text messages of whichever user is logged in on that device.
 * createConsole must run first: it builds the stream, starts the session, logs in, and installs
 * the IP and message listener objects. When a login is reported, those listeners store the user
 * name in sName and then register or unregister the per-user message listener on a new thread.
 * Every message operation passes sName. Incoming-message, delete and status-change events are
 * handed to the owning MessageTest on new threads.
 */
package message;

import server.ConsoleStream;
import server.ErrorInfo;
import message.common.StringSet;
import message.client.TextMessage;
import server.TextMessageSet;

public class BConsole implements ConsoleStream.Listener
{
    /**
     * Null until createConsole runs, and every other method dereferences it, so createConsole must
     * be called first.
     */
    ConsoleStream cs;
    String sDeviceIP;
    /**
     * Set only by the listener callbacks, so message calls pass null until the first login
     * notification arrives.
     */
    String sName;

    // Registration listener ID
    int iRegistrationListenerId = -1;
    // Message listener ID
    int iMessageListenerId = -1;
    
    ConsoleMessageListener  ml = new ConsoleMessageListener(); // MessageListener implementation
    ConsoleIPListener       ipl = new ConsoleIPListener(); // IPListener implementation
    MessageTest mt;

    public BConsole(MessageTest mt)
    {
        this.mt = mt;
    }

    /**
     * Register Phone IP address
     * @param sIP is the IP address
     */
    public int register(String sIP)
    {
        // Kept so that close can pass the same address back when unregistering.
        sDeviceIP = sIP;
        ErrorInfo ei = new ErrorInfo();
        // The error details in ei are not printed, so a failure shows only as the returned id.
        iRegistrationListenerId = cs.registerIPListener(sIP, ei);

        return iRegistrationListenerId;
    }

    // Messages
    public boolean sendMessage(String sRecipient, String sMessage, boolean bUrgent)
    {
        ErrorInfo ei = new ErrorInfo();
        StringSet ssRecipient = new StringSet();
        ssRecipient.add(sRecipient);
        // Sends from sName to a single recipient with an empty header string; unlike the other
        // operations, errors are not printed here.
        return cs.sendTextMessage(sName, ssRecipient, "", sMessage, bUrgent, ei);
    }

    public boolean sendMessageResponse(int iSeqNo, String sResponse)
    {
        ErrorInfo ei = new ErrorInfo();
        boolean bResult = cs.sendTextMessageResponse(sName, iSeqNo, sResponse, ei);
        checkError(ei);
        return bResult;
    }

    public StringSet getMessageResponses(int iSeqNo)
    {
        ErrorInfo ei = new ErrorInfo();
        return cs.getTextMessageResponses(sName, iSeqNo, ei);
    }

    public TextMessageSet getMessages()
    {
        ErrorInfo ei = new ErrorInfo();
        return cs.getTextMessages(sName, ei);
    }

    public boolean readMessage(int iSeqNo)
    {
        ErrorInfo ei = new ErrorInfo();
        boolean bResult = cs.readTextMessage(sName, iSeqNo, ei);
        checkError(ei);
        return bResult;
    }

    /**
     * Any nonzero result code is treated as an error and printed; a result code of 0 prints
     * nothing.
     */
    private void checkError(ErrorInfo ei)
    {
        if (ei.getResultCode() != 0)
            System.out.println("Error: " + ei.getErrorMessage());
    }
    public boolean deliverMessage(int iSeqNo)
    {
        ErrorInfo ei = new ErrorInfo();
        boolean bResult = cs.deliverTextMessage(sName, iSeqNo, ei);
        checkError(ei);
        return bResult;
    }

    public boolean deleteMessage(int iSeqNo)
    {
        ErrorInfo ei = new ErrorInfo();
        boolean bResult = cs.deleteTextMessage(sName, iSeqNo, ei);
        checkError(ei);
        return bResult;
    }

    public boolean archiveMessage(int iSeqNo)
    {
        ErrorInfo ei = new ErrorInfo();
        boolean bResult = cs.archiveTextMessage(sName, iSeqNo, ei);
        checkError(ei);
        return bResult;
    }
    public boolean unarchiveMessage(int iSeqNo)
    {
        ErrorInfo ei = new ErrorInfo();
        boolean bResult = cs.unarchiveTextMessage(sName, iSeqNo, ei);
        checkError(ei);
        return bResult;
    }

    /**
     * Connect to console
     * @param sIP is the device's or host's IP
     * @return connect status
     */
    public boolean createConsole(String sIP)
    {
        cs = new ConsoleStream(sIP, this);
        
        ErrorInfo ei = new ErrorInfo();
        if (cs.startSession(ei))
        {
                // Logs in with empty credentials; the listeners are installed only after the login
                // succeeds.
                if (cs.loginAdmin("", "", ei))
                {
                    cs.setListener(ipl);
                    cs.setMessageListener(ml);	
                }
                else
                {
                    System.out.println("createConsole(): Could not login to server -" + ei.getErrorMessage());
                    // Disconnects before returning so a failed login does not leave the session
                    // open; when startSession itself fails, false is returned without a
                    // disconnect.
                    cs.disconnect();
                    return false;
                }
        }
        else
        {
            return false;
        }

        return true;
    }

    public boolean isConnected()
    {
        // A server state of 0 means not connected; any other value counts as connected.
        if (cs.getServerState() == 0)
            return false;
        else
            return true;
    }

    public boolean isRegistered()
    {
        if (iRegistrationListenerId == -1)
            return false;
        else
            return true;
    }
    /**
     * Close down the connection to the console
     */
    public void close()
    {
        ErrorInfo ei = new ErrorInfo();

        // Unregisters the IP listener only if one was registered, then the message listener, and
        // disconnects last because both unregister calls go through cs.
        if (iRegistrationListenerId != -1)
        {
            cs.unregisterIPListener(iRegistrationListenerId, sDeviceIP, ei);
        }
        unregisterMessageListener();

        cs.disconnect();
     }
    
    public void unregisterMessageListener()
    {
        ErrorInfo ei = new ErrorInfo();
        if (iMessageListenerId != -1)
        {
            System.out.println(">> Unregistering MessageListener : [Listener:" + iMessageListenerId + "] [User:" + sName + "]");
            if (!cs.unregisterMessageListener(iMessageListenerId, sName, ei))
        	System.out.println(ei.getErrorMessage());
            // Reset whether or not the server call succeeded, so a failed unregister is not tried
            // again.
            iMessageListenerId = -1;
        }
    }

    public void registerMessageListener()
    {
        ErrorInfo ei = new ErrorInfo();
        // The returned id is stored even when ei reports an error.
        iMessageListenerId = cs.registerMessageListener(sName, ei);
    	if (ei.getResultCode() != 0)
    	    System.out.println(ei.getErrorMessage());
    	else
            System.out.println(">> Registered MessageListener : [Listener:" + iMessageListenerId + "] [User:" + sName + "]");
    }
       
    public void handleReportStatus(String sTitle, int iStatus, String sStatus, int iPercentDone, String sError)
    {
    }

    public void handleServerStateChange(int state)
    {
        System.out.println("In HandleServerStateChange");
    }

    /**
     * Message Listener implementation
     */
    public class ConsoleMessageListener extends ConsoleStream.MessageListener
    {
        public void notifyLogin(int iListener, final String sUserName, final boolean bLogin)
        {
            // sName is overwritten on both login and logout, so after a logout it still names the
            // user who logged out.
            sName = sUserName;

            System.out.println("In notifyLoginUser: " + sName + (bLogin ? " Loggedin" : " Loggedout" ));
            // Runs the registration call on its own thread, so this callback returns without
            // waiting on the round trip through cs.
            new Thread(new Runnable()
            {
                public void run()
                {
                    if (bLogin)
                        registerMessageListener();
                    else
                        unregisterMessageListener();
                }
            }).start();
        }

        public void notifyIncomingTextMessage(int iListener, String sUserName, final TextMessage tm)
        {
            System.out.println("Incoming message for " + sUserName + " iSeqNo: " + tm.iSeqNo + " Status: " + TextMessage.getStatusString(tm.byStatus));
            // MessageTest's notify methods are synchronized, so this thread waits while any
            // command is holding the MessageTest lock.
            new Thread(new Runnable()
            {
                public void run()
                {
                    mt.notifyIncomingMessage(tm);
                }
            }).start();
        }

        public void notifyDeleteTextMessage(int iListener, String sUserName, final int iSeqNo)
        {
            System.out.println("notifyDeleteTextMessage " + sUserName + " SeqNo: " + iSeqNo );
            new Thread(new Runnable()
            {
                public void run()
                {
                    mt.notifyDeleteMessage(iSeqNo);
                }
            }).start();
        }

        public void notifyChangeTextMessageStatus(int iListener, String sUserName, final int iSeqNo, final int iStatus)
        {
            System.out.println("notifyChangeTextMessageStatus " + sUserName + " SeqNo: " + iSeqNo + " Status:" + iStatus );
            new Thread(new Runnable()
            {
                public void run()
                {
                    mt.notifyChangeStatus(iSeqNo, iStatus);
                }
            }).start();
        }
    }
    /**
     * IP Listener implementation
     */
    public class ConsoleIPListener extends ConsoleStream.IPListener
    {
        // The machine at this IP has connected and logged in
        public void notifyConnectedAndLoggedIn(int iListener, String sIPaddr, String sUserName)
        {
                System.out.println("-> User is logged-in when connection attempt was made: " + sIPaddr + " " + sUserName);
                // Handles a device whose user was already logged in at connection time the same
                // way as a login event: it records the name and registers the message listener.
                sName = sUserName;
                new Thread(new Runnable()
                {
                    public void run()
                    {
                            registerMessageListener();
                    }
                }).start();
            
        }
    
        // The machine at this IP has connected, but no one has logged in
        public void notifyConnectedAndLoggedOut(int iListener, String sIPAddr, String sUserName)
        {
            System.out.println("->User Connected and logged-out: " + sIPAddr + " " + sUserName);
        }
    
        // The machine at this IP has disconnected
        public void notifyDisconnected(int iListener, String sIPAddr)
        {
            System.out.println("->IP address is not registered/disconnected: " + sIPAddr);
        }
    }
}
