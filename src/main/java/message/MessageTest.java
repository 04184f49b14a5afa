/*
 * Interactive console program that drives BConsole: it reads one-letter commands from standard
 * input, runs the matching operation, and prints a bracketed result followed by a fresh prompt. A
 * local copy of the logged-in user's messages lives in tma. The m command fills it, and the
 * notifyIncomingMessage, notifyDeleteMessage and notifyChangeStatus callbacks, which arrive on
 * other threads, keep it current. The methods that touch tma from either side are synchronized on
 * this instance. start connects to a server on the local host before the loop begins, and message
 * commands then require a successful c registration, checked by checkRegistered.
 */
package message;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;

import message.common.StringSet;
import message.client.TextMessage;
import server.TextMessageSet;

public class MessageTest
{
    private DataInputStream dis;
    private BufferedReader br;
    private BConsole bc;
    /**
     * Never resized in place: each add or remove builds a new array and swaps it in, and lookups
     * by SeqNo scan it linearly.
     */
    private TextMessage[] tma;
    private String sPhoneIPAddr;
    /**
     * Last SeqNo the user entered or confirmed, offered as the default at the next prompt.
     */
    private int iSeqNo;
    private String sResponse;
    private String sTo;
    private String sText;
    private boolean bUrgent;
    private String sUserName;
    private String sServerIPAddr;
    private TestListener tl;

    // Command enumerations
    private static final int coConnect = 0,
                             coMessages = 1,
                             coArchive = 2,
                             coUnarchive = 3,
                             coRead = 4,
                             coDelete = 5,
                             coNew = 6,
                             coGetResponses = 7,
                             coSendResponse = 8,
                             coQuit = 9,
                             coList = 10,
                             coHelp = 11,
                             coClose = 12,
                             coReply = 13;
    private static final String[] saCommands = new String[] {"c", "m", "a", "u", "r", "d", "n", "g", "s", "q", "l", "?", "k", "b"};        
    public static void main(String[] saArgs)
    {
        MessageTest mt = new MessageTest(saArgs);
        mt.start();
    }
    private MessageTest(String[] saArgs)
    {
        // Only the second argument is read; with fewer than two arguments a built-in default
        // address is used.
        if (saArgs.length > 1)
            sPhoneIPAddr = saArgs[1];
        else
            sPhoneIPAddr = "192.168.0.155";
    }
    public void start()
    {
        dis = new DataInputStream(System.in);
        System.setIn(dis);
        br  =new BufferedReader (new InputStreamReader (dis));
        bc = new BConsole(this);
        tma = new TextMessage[0];
        tl = new TestListener();
        iSeqNo = 0;
        sResponse = "";
        sTo = "";
        sText = "";
        bUrgent = false;
        connect();
        commandLoop();
    }
   /**
    * Runs until q exits the process. Any exception escaping a command ends the loop with the
    * input-error message, for example at end of input, where readLine yields null and toLowerCase
    * then throws.
    */
   private void commandLoop()
    {
        try
         {
            print("Message Test.  Enter ? for command list");
            prompt();
            while (true)
            {
                int iCommand = getChoice("", saCommands, -1);
                switch (iCommand)
                {
                case coConnect:
                    register();
                    break;
                case coMessages:
                    getMessages();
                    break;
                case coArchive:
                    archiveMessage();
                    break;
                case coUnarchive:
                    unarchiveMessage();
                    break;
                case coRead:
                    readMessage();
                    break;
                case coDelete:
                    deleteMessage();
                    break;
                case coNew:
                    sendMessage();
                    break;
                case coGetResponses:
                    getResponses();
                    break;
                case coSendResponse:
                    sendResponse();
                    break;
                case coQuit:
                    System.exit(0);
                    break;
                case coList:
                    listMessages();
                    break;
                case coHelp:
                    printUsage();
                    break;
                case coClose:
                    close();
                    break;
                case coReply:
                    replyMessage();
                    break;
                default:
                    printUsage();
                }
             }
         }
         catch (Exception e)
         {
            println("Input error! Exiting");
         }
    }
    // Helpers
    private void connect()
    {
        bc = new BConsole(this);
        String sIP = null;
        try 
        {
            // The server is looked for on this machine; if the lookup throws, sIP stays null and
            // Failed is printed without attempting a connection.
            sIP = Inet4Address.getLocalHost().getHostAddress();
            println("Connecting to Server at " + sIP);
        }
        catch (Exception e)
        {
        }
        
        printResponse((sIP == null) ? false : bc.createConsole(sIP));
    }

    private void register()
    {
        sPhoneIPAddr = promptForString("Phone IP address", sPhoneIPAddr);
        // Registration needs only a live connection, not an earlier registration.
        if (checkConnected())
        {
            int iRegistationHandle = bc.register(sPhoneIPAddr);

            // If the register returns -1 then the device is not registered in the server.
            if (iRegistationHandle == -1)
                printResponse("Device with this IP is not known to the server");
            else
                printResponse("Registered successfully");
        }
    }
    private void printUsage()
    {
        println("c                  Register phone for Login callbacks");
        println("m                  Downloads messages from server");
        println("l                  Lists downloaded messages and other info");
        println("a                  Marks message as archived");
        println("u                  Marks message as unarchived");
        println("r                  Marks message as read");
        println("d                  Deletes message");
        println("b                  Reply to Text message");
        println("n                  Sends a new message");
        println("g                  Gets responses for a message");
        println("s                  Send response for a message");
        println("k                  Closes connection to phone");
        println("?                  Prints this list of commands");
        println("q                  Quit");
    }
    /**
     * Synchronized so the callback threads cannot swap tma while it is being walked. For example,
     * three messages with one read status report Total 3, Unread 2.
     */
    private synchronized void listMessages()
    {
        int iUnread = 0;
        if (tma.length == 0)
        {
            println("No messages are currently stored");
        }
        else
        {
            for (int i = 0; i < tma.length; i++)
            {
                if (isUnreadMessage(TextMessage.getStatusString(tma[i].byStatus)))
                    iUnread++;
                printMessage(tma[i]);
            }
        }
        println(" Total Messages: " + tma.length + "  Unread Messages: " + iUnread);
        println(" Logged in user: " + bc.sName );

        prompt();
    }

    /** Return true if the status string does not denote a read message. */
    public static boolean isUnreadMessage(String sType)
    {
        return !isReadMessage(sType);
    }

    /** Return true if the status string denotes a read message. */
    public static boolean isReadMessage(String sType)
    {
        // Tests containment rather than equality against the string TextMessage gives for status
        // code 2, so a longer status string that includes it also counts as read.
        String sStatus = TextMessage.getStatusString((byte)2);
        return (sType.indexOf(sStatus) >= 0);
    }

    private void printMessage(TextMessage tm)
    {
        println("-------------------------------------------------------");
        println("SeqNo:   " + tm.iSeqNo + "  Status: " + TextMessage.getStatusString(tm.byStatus) + "  From: " + tm.sFrom + " FromUserName: " + tm.sFromUserName);
        println("Subject: " + tm.sHeader);
        println("Text:    " + tm.sText);
        println("");
    }
    private synchronized void getMessages()
    {
        if (checkRegistered())
        {
            TextMessageSet tms = bc.getMessages();
            if (tms != null)
            {
                // The local copy is replaced only when the server returns a set; on failure the
                // previous copy is kept and Failed is printed.
                tma = new TextMessage[tms.size()];
                for (int i = 0; i < tms.size(); i++)
                    tma[i] = tms.elementAt(i);
            }
            printResponse(tms != null);
        }
    }

    public synchronized void notifyChangeStatus(int iSeqNo, int iStatus)
    {
        // The status is narrowed to a byte; a SeqNo that is not in the local copy is ignored
        // without a message.
        println("Updating status of message with SeqNo:" + iSeqNo + " to " + TextMessage.getStatusString((byte)iStatus));

        if (checkRegistered())
        {	
            int i = findSeqNo(iSeqNo);
            if (i != -1)
                tma[i].byStatus = (byte)iStatus;
        }
    }

    public synchronized void notifyDeleteMessage(int iSeqNo)
    {
        if (checkRegistered())
        {
            // If the SeqNo is not held locally, findSeqNo gives -1 and removeMessage reports that
            // the message does not exist.
            removeMessage(findSeqNo(iSeqNo));
        }
    }

    public synchronized void notifyIncomingMessage(TextMessage tm)
    {
        if (checkRegistered())
        {
            addMessage(tm);
        }
    }

    private void sendMessage()
    {
        if (checkRegistered())
        {
            sTo = promptForString("To", sTo);
            // Urgent defaults to no on every new message, while To and Text default to the values
            // used last time.
            bUrgent = promptForBoolean("Urgent", false);
            sText = promptForString("Text", sText);

            printResponse(bc.sendMessage(sTo, sText, bUrgent));
        }
    }

    private synchronized void replyMessage()
    {
        if (checkRegistered())
        {
            if (promptForSeqNo())
            {
                // promptForSeqNo returned true, so findSeqNo finds a valid index here. Replies go
                // only to messages with a non-empty sFrom and are addressed to the sender's user
                // name.
                TextMessage tm = getMessage(findSeqNo(iSeqNo));
                if ((tm.sFrom == null) || tm.sFrom.equals(""))
                {
                    printResponse("Cannot reply to VMI message. Please use the send response option");
                    return;
                }

                sTo = tm.sFromUserName;
                bUrgent = promptForBoolean("Urgent", bUrgent);
                sText = promptForString("Text", sText);

                println("Sending reply to " + sTo);

                printResponse(bc.sendMessage(sTo, sText, bUrgent));
            }
        }
        
    }

    private void readMessage()
    {
        if (checkRegistered())
        {
            // These commands use promptForInt rather than promptForSeqNo, so any SeqNo is passed
            // on to the server even when it is not in the local copy.
            iSeqNo = promptForInt("SeqNo", iSeqNo);
            printResponse(bc.readMessage(iSeqNo));
        }
    }

    private void deleteMessage()
    {
        if (checkRegistered())
        {
            iSeqNo = promptForInt("SeqNo", iSeqNo);
            printResponse(bc.deleteMessage(iSeqNo));
        }
	}

    private void archiveMessage()
    {
        if (checkRegistered())
        {
            iSeqNo = promptForInt("SeqNo", iSeqNo);
            printResponse(bc.archiveMessage(iSeqNo));
        }
    }
    private void unarchiveMessage()
    {
        if (checkRegistered())
        {
            iSeqNo = promptForInt("SeqNo", iSeqNo);
            printResponse(bc.unarchiveMessage(iSeqNo));
        }
    }

    private void getResponses()
    {
        if (checkRegistered())
        {	
            if (promptForSeqNo())
            {
                StringSet ssResponses = bc.getMessageResponses(iSeqNo);
                if (ssResponses != null)
                    tl.handleMessageResponses(iSeqNo, ssResponses.toDelimited(","));
                printResponse(ssResponses != null);
            }
        }
    }

    private synchronized void sendResponse()
    {
        if (checkRegistered())
        {
            if (promptForSeqNo())
            {
                TextMessage tm = getMessage(findSeqNo(iSeqNo));
                // This is the reverse of the reply check: responses can be sent only for messages
                // whose sFrom is null or empty.
                if ((tm.sFrom != null) && !tm.sFrom.equals(""))
                {
                    printResponse("Cannot send response to non-VMI messages. Please use the send reply option");
                    return;
                }

                StringSet ssResponses = bc.getMessageResponses(iSeqNo);
                // A null set, when the server fails to return one, reports Failed.
                if (ssResponses == null)
                {
                    printResponse(false);
                    return;
                }
                // The responses the server holds for the message are shown inside the prompt,
                // comma-separated.
                sResponse = promptForString("Response(" + ssResponses.toDelimited(",") + ") ", sResponse);

                printResponse(bc.sendMessageResponse(iSeqNo, sResponse));
            }
        }
    }

    private void close()
    {
        if (checkConnected())
        {
            bc.close();
        }
    }
    
    // Helpers
    private int getChoice(String sPrompt, String[] saChoices, int iDefault)
    {
        print(sPrompt);
        String sLine = readLine();
        // The input is lowercased so "Q" matches "q"; text that matches no command gives iDefault,
        // -1, which falls to the default branch and prints the usage list.
        int iChoice = findStringInArray(sLine.toLowerCase(), saCommands);
        return (iChoice == -1 ? iDefault : iChoice);
    }
    private boolean checkConnected()
    {
        if (!bc.isConnected())
        {
            printResponse("Please make sure the server is running and restart the application");
            return false;
        }
        return true;
    }

    private boolean checkRegistered()
    {
        if (!bc.isRegistered())
        {
            printResponse("Please connect first");
            return false;
        }
        return true;
    }

    private boolean promptForSeqNo()
    {
        // iSeqNo changes only when the entered number is found in the local copy, so these
        // commands need messages loaded first with m or received as incoming messages.
        int iS = promptForInt("SeqNo", iSeqNo);
        int i = findSeqNo(iS);
        if (i == -1)
        {
            println("Message with that SeqNo not found");
            return false;
        }
        else
        {
            iSeqNo = iS;
            return true;
        }
    }

    private int findSeqNo(int iSeqNo)
    {
        for (int i = 0; i < tma.length; i++)
            if (tma[i].iSeqNo == iSeqNo)
                    return i;
        return -1;
    }
    
    private TextMessage getMessage(int i)
    {
        return tma[i];
    }

    /**
     * For example, with three messages and i = 1, the new array has length 2 and holds the old
     * elements 0 and 2 in order.
     */
    private void removeMessage(int i)
    {
        if (i == -1)
        {
            printResponse("This message does not exist");
            return;
        }
        TextMessage[] tmaNew = new TextMessage[tma.length - 1];
        int c = 0;
        for (int j = 0; j < tma.length; j++)
        {
            if (j != i)
                tmaNew[c++] = tma[j];
        }
        tma = tmaNew;
    }

    private void addMessage(TextMessage tm)
    {
        // Appends to the end, so messages stay in arrival order after the downloaded set.
        TextMessage[] tmaNew = new TextMessage[tma.length + 1];
        System.arraycopy(tma, 0, tmaNew, 0, tma.length);
        tmaNew[tma.length] = tm;
        tma = tmaNew;
    }
    
    private boolean promptForBoolean(String sPrompt, boolean bDefault)
    {
        // Only y or Y gives true; an empty line takes the default, and any other text gives false.
        String s = promptForString(sPrompt, bDefault ? "y" : "n");
        return s.equalsIgnoreCase("y");
    }
    private int promptForInt(String sPrompt, int iDefault)
    {
        // The default goes through the string prompt and is parsed back; with default 5 and the
        // input "abc", parsing throws and 5 is returned.
        String s = promptForString(sPrompt, "" + iDefault);
        int i;
        try
        {
            i = Integer.parseInt(s);
        }
        catch (Exception e)
        {
            i = iDefault;
        }
        return i;
    }
    private String promptForString(String sPrompt, String sDefault)
    {
        print(sPrompt + " [" + sDefault + "]:  ");
        String sLine = readLine();
        // A blank line, just Enter, accepts the default shown in brackets.
        if (sLine.equals(""))
            return sDefault;
        else
            return sLine;
    }
    private int findStringInArray(String s, String[] sa)
    {
        for (int i = 0; i < sa.length; i++)
            if (s.equals(sa[i]))
                return i;
        return -1;
    }
    private String readLine()
    {
        try
        {
            // Returns null at end of input; an IOException gives an empty string instead.
            return br.readLine();
        }
        catch (IOException e)
        {
        }
        return "";
    }

    private void print(String s)
    {
        System.out.print(s);
    }
    private void println(String s)
    {
        System.out.println(s);
    }
    private void printResponse(boolean b)
    {
        printResponse(b ? "OK" : "Failed");
    }
    private void printResponse(String s)
    {
        println("[" + s + "]");
        // Re-prompts after every bracketed result, so callers do not print their own prompt.
        prompt();
    }
    private void prompt()
    {
        // The prompt is two characters when connected and one otherwise, showing the connection
        // state at a glance.
        print(bc.isConnected() ? "\n>> " : "\n> ");
    }

    // Objects
    private class TestListener
    {
        public void handleInfo(String sUserName, String sServerIPAddr)
        {
            MessageTest.this.sUserName = sUserName;
            MessageTest.this.sServerIPAddr = sServerIPAddr;
            printResponse("Logged in user: " + sUserName + " Server IP Addr: " + sServerIPAddr);
        }

        public void handleClear(TextMessage[] tma)
        {
            // Replaces the whole local copy with the supplied array, then reports its length.
            MessageTest.this.tma = tma;
            printResponse("Downloaded " + tma.length + " undeleted messages.");
        }

        public void handleIncomingMessage(TextMessage tm)
        {
            printResponse("Incoming Message");
            addMessage(tm);
            printMessage(tm);
            prompt();
        }

        public void handleChangeMessageStatus(int iSeqNo, byte byStatus)
        {
            printResponse("Message status change: SeqNo=" + iSeqNo + " Status=" + TextMessage.getStatusString(byStatus));

            // The status is updated in place when the SeqNo is held locally; otherwise only a
            // not-found line is printed.
            int i = findSeqNo(iSeqNo);
            if (i == -1)
                println("Message with this SeqNo is not found in store!");
            else
                tma[i].byStatus = byStatus;
            prompt();
        }

        public void handleDeleteMessage(int iSeqNo)
        {
            printResponse("Message deleted: SeqNo=" + iSeqNo);
            int i = findSeqNo(iSeqNo);
            if (i == -1)
                println("Message with this SeqNo is not found in store!");
            else
                removeMessage(i);
            prompt();
        }

        public void handleMessageResponses(int iSeqNo, String sResponses)
        {
            printResponse("Message responses. SeqNo=" + iSeqNo + " Responses: " + sResponses);
        }

        public void handleConnectionFailed(IOException e)
        {
            printResponse("Connection to phone failed! " + e.getMessage());
        }
    }
}
