// Stand-in for the message server's console API, which can't be had (see README).
package server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import message.client.TextMessage;
import message.common.StringSet;
import message.common.Util;

import org.kxml2.io.KXmlParser;

/**
 * Stand-in for the message server's console API, which can't be had. It relays every call to the
 * stand-in server, server.MessageServer, over one TCP connection to sIP on the port in the system
 * property console.port (8081 by default), and hands the server's notifications, which come back
 * on the same connection, to the listeners set here.
 * Frames both ways are a count, then that many strings, each null or UTF: a call is
 * Q id method args..., its answer R id resultCode errorMessage values..., a notification N kind
 * listenerId args....
 */
public class ConsoleStream
{
    public interface Listener
    {
        public void handleReportStatus(String sTitle, int iStatus, String sStatus, int iPercentDone, String sError);

        public void handleServerStateChange(int iState);
    }

    public static abstract class IPListener
    {
        public abstract void notifyConnectedAndLoggedIn(int iListener, String sIPAddr, String sUserName);

        public abstract void notifyConnectedAndLoggedOut(int iListener, String sIPAddr, String sUserName);

        public abstract void notifyDisconnected(int iListener, String sIPAddr);
    }

    public static abstract class MessageListener
    {
        public abstract void notifyLogin(int iListener, String sUserName, boolean bLogin);

        public abstract void notifyIncomingTextMessage(int iListener, String sUserName, TextMessage tm);

        public abstract void notifyDeleteTextMessage(int iListener, String sUserName, int iSeqNo);

        public abstract void notifyChangeTextMessageStatus(int iListener, String sUserName, int iSeqNo, int iStatus);
    }

    String sIP;
    Listener listener;
    IPListener ipl;
    MessageListener ml;
    Socket socket;
    DataOutputStream dos;
    int iServerState;
    AtomicInteger aiLastCall = new AtomicInteger();
    Map<String, CompletableFuture<String[]>> mCalls = new ConcurrentHashMap<String, CompletableFuture<String[]>>();

    public ConsoleStream(String sIP, Listener listener)
    {
        this.sIP = sIP;
        this.listener = listener;
    }

    public boolean startSession(ErrorInfo ei)
    {
        try
        {
            socket = new Socket(sIP, Integer.getInteger("console.port", 8081));
            final DataInputStream dis = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            dos = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            Thread t = new Thread(new Runnable()
            {
                public void run()
                {
                    readFrames(dis);
                }
            });
            t.setDaemon(true);
            t.start();
            setServerState(1);
            return true;
        }
        catch(IOException e)
        {
            ei.set(-1, "Cannot reach the server at " + sIP + ": " + e.getMessage());
            return false;
        }
    }

    public boolean loginAdmin(String sUser, String sPassword, ErrorInfo ei)
    {
        return call(ei, "loginAdmin", sUser, sPassword) != null;
    }

    public void setListener(IPListener ipl)
    {
        this.ipl = ipl;
    }

    public void setMessageListener(MessageListener ml)
    {
        this.ml = ml;
    }

    public synchronized int getServerState()
    {
        return iServerState;
    }

    /**
     * Closes the session. Calls still waiting for an answer fail.
     */
    public void disconnect()
    {
        synchronized(this)
        {
            if(socket == null)
                return;
            try
            {
                socket.close();
            }
            catch(IOException e) { }
            socket = null;
            dos = null;
        }
        for(Iterator<CompletableFuture<String[]>> it = mCalls.values().iterator(); it.hasNext();)
            it.next().complete(null);
        setServerState(0);
    }

    public int registerIPListener(String sIP, ErrorInfo ei)
    {
        return toId(call(ei, "registerIPListener", sIP));
    }

    public boolean unregisterIPListener(int iListener, String sIP, ErrorInfo ei)
    {
        return call(ei, "unregisterIPListener", "" + iListener, sIP) != null;
    }

    public int registerMessageListener(String sUserName, ErrorInfo ei)
    {
        return toId(call(ei, "registerMessageListener", sUserName));
    }

    public boolean unregisterMessageListener(int iListener, String sUserName, ErrorInfo ei)
    {
        return call(ei, "unregisterMessageListener", "" + iListener, sUserName) != null;
    }

    public TextMessageSet getTextMessages(String sUserName, ErrorInfo ei)
    {
        String[] saValues = call(ei, "getTextMessages", sUserName);
        if(saValues == null)
            return null;
        TextMessageSet tms = new TextMessageSet();
        try
        {
            for(int i = 0; i < saValues.length; i++)
            {
                KXmlParser parser = Util.createParser(saValues[i]);
                parser.nextTag();
                tms.vMessages.addElement(TextMessage.fromXML(parser));
            }
        }
        catch(Exception e)
        {
            ei.set(-1, "Bad message from the server: " + e.getMessage());
            return null;
        }
        return tms;
    }

    public boolean sendTextMessage(String sFrom, StringSet ssRecipients, String sHeader, String sText, boolean bUrgent, ErrorInfo ei)
    {
        return call(ei, "sendTextMessage", sFrom, ssRecipients.toDelimited(","), sHeader, sText, "" + bUrgent) != null;
    }

    public boolean readTextMessage(String sUserName, int iSeqNo, ErrorInfo ei)
    {
        return call(ei, "readTextMessage", sUserName, "" + iSeqNo) != null;
    }

    public boolean deliverTextMessage(String sUserName, int iSeqNo, ErrorInfo ei)
    {
        return call(ei, "deliverTextMessage", sUserName, "" + iSeqNo) != null;
    }

    public boolean archiveTextMessage(String sUserName, int iSeqNo, ErrorInfo ei)
    {
        return call(ei, "archiveTextMessage", sUserName, "" + iSeqNo) != null;
    }

    public boolean unarchiveTextMessage(String sUserName, int iSeqNo, ErrorInfo ei)
    {
        return call(ei, "unarchiveTextMessage", sUserName, "" + iSeqNo) != null;
    }

    public boolean deleteTextMessage(String sUserName, int iSeqNo, ErrorInfo ei)
    {
        return call(ei, "deleteTextMessage", sUserName, "" + iSeqNo) != null;
    }

    public StringSet getTextMessageResponses(String sUserName, int iSeqNo, ErrorInfo ei)
    {
        String[] saValues = call(ei, "getTextMessageResponses", sUserName, "" + iSeqNo);
        return saValues == null ? null : new StringSet(saValues);
    }

    public boolean sendTextMessageResponse(String sUserName, int iSeqNo, String sResponse, ErrorInfo ei)
    {
        return call(ei, "sendTextMessageResponse", sUserName, "" + iSeqNo, sResponse) != null;
    }

    private static int toId(String[] saValues)
    {
        return saValues == null ? -1 : Integer.parseInt(saValues[0]);
    }

    private void setServerState(int iState)
    {
        synchronized(this)
        {
            iServerState = iState;
        }
        listener.handleServerStateChange(iState);
    }

    /**
     * Sends one call and waits for its own answer, so several threads may call at once. Returns
     * the answer's values, or null when the call failed; ei holds the result either way.
     */
    private String[] call(ErrorInfo ei, String sMethod, String... saArgs)
    {
        String sCall = "" + aiLastCall.incrementAndGet();
        CompletableFuture<String[]> cf = new CompletableFuture<String[]>();
        mCalls.put(sCall, cf);
        String[] saAnswer = null;
        try
        {
            String[] saFrame = new String[saArgs.length + 3];
            saFrame[0] = "Q";
            saFrame[1] = sCall;
            saFrame[2] = sMethod;
            System.arraycopy(saArgs, 0, saFrame, 3, saArgs.length);
            synchronized(this)
            {
                if(dos == null)
                    throw new IOException("No session");
                writeFrame(dos, saFrame);
            }
            saAnswer = cf.get(10, TimeUnit.SECONDS);
        }
        catch(Exception e) { }
        mCalls.remove(sCall);
        if(saAnswer == null)
        {
            ei.set(-1, "No answer from the server to " + sMethod);
            return null;
        }
        ei.set(Integer.parseInt(saAnswer[2]), saAnswer[3]);
        if(ei.getResultCode() != 0)
            return null;
        String[] saValues = new String[saAnswer.length - 4];
        System.arraycopy(saAnswer, 4, saValues, 0, saValues.length);
        return saValues;
    }

    private void readFrames(DataInputStream dis)
    {
        try
        {
            while(true)
            {
                String[] saFrame = readFrame(dis);
                if(saFrame[0].equals("R"))
                {
                    CompletableFuture<String[]> cf = mCalls.get(saFrame[1]);
                    if(cf != null)
                        cf.complete(saFrame);
                }
                else
                    dispatch(saFrame);
            }
        }
        catch(Exception e) { }
        disconnect();
    }

    private void dispatch(String[] sa) throws Exception
    {
        String sKind = sa[1];
        int iListener = Integer.parseInt(sa[2]);
        if(sKind.equals("loggedin") && ipl != null)
            ipl.notifyConnectedAndLoggedIn(iListener, sa[3], sa[4]);
        else if(sKind.equals("loggedout") && ipl != null)
            ipl.notifyConnectedAndLoggedOut(iListener, sa[3], sa[4]);
        else if(sKind.equals("disconnected") && ipl != null)
            ipl.notifyDisconnected(iListener, sa[3]);
        else if(ml == null)
            return;
        else if(sKind.equals("login"))
            ml.notifyLogin(iListener, sa[3], Boolean.parseBoolean(sa[4]));
        else if(sKind.equals("incoming"))
        {
            KXmlParser parser = Util.createParser(sa[4]);
            parser.nextTag();
            ml.notifyIncomingTextMessage(iListener, sa[3], TextMessage.fromXML(parser));
        }
        else if(sKind.equals("delete"))
            ml.notifyDeleteTextMessage(iListener, sa[3], Integer.parseInt(sa[4]));
        else if(sKind.equals("status"))
            ml.notifyChangeTextMessageStatus(iListener, sa[3], Integer.parseInt(sa[4]), Integer.parseInt(sa[5]));
    }

    static void writeFrame(DataOutputStream dos, String[] saFrame) throws IOException
    {
        dos.writeInt(saFrame.length);
        for(int i = 0; i < saFrame.length; i++)
        {
            dos.writeBoolean(saFrame[i] != null);
            if(saFrame[i] != null)
                dos.writeUTF(saFrame[i]);
        }
        dos.flush();
    }

    static String[] readFrame(DataInputStream dis) throws IOException
    {
        String[] saFrame = new String[dis.readInt()];
        for(int i = 0; i < saFrame.length; i++)
            saFrame[i] = dis.readBoolean() ? dis.readUTF() : null;
        return saFrame;
    }
}
