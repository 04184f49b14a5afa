// Stand-in for the message server, which can't be had (see README).
package server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.SSLContext;

import message.client.MessageSignal;
import message.client.TextMessage;
import message.common.StringSet;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the message server, which can't be had: one process, state in memory.
 * HTTP side: /console/CometService streams each device's events, /console/SmartphoneService
 * answers the device's ping. Console side: answers ConsoleStream's calls on the port in the system
 * property console.port (8081 by default) and sends it the notifications of its listeners.
 * The operator types login, logout, event and vmi commands on standard input.
 * Start: server.MessageServer [-ip ADDRESS] [-port 8080] [-ssl true]
 */
public class MessageServer
{
    /** A device seen on the comet service. sStream is the session of its open stream, or null. */
    static class Device
    {
        String sIP;
        volatile String sStream;
        String sUser;
        String sPassword = "";
        LinkedBlockingDeque<String> events = new LinkedBlockingDeque<String>();
    }

    /** A stored message, with the response choices of a message with no sender. */
    static class Stored
    {
        TextMessage tm;
        String[] saChoices;
        String sResponse;
    }

    /** A listener registered by a console: on a device IP, or on a user's messages. */
    static class Registration
    {
        Console console;
        String sIP;
        String sUser;
    }

    Map<String, Device> mDevices = new HashMap<String, Device>();
    Map<String, String> mSessions = new HashMap<String, String>();
    Map<String, Vector<Stored>> mMessages = new HashMap<String, Vector<Stored>>();
    Map<Integer, Registration> mListeners = new HashMap<Integer, Registration>();
    int iLastSeqNo;
    int iLastListener;
    SecureRandom random = new SecureRandom();

    public static void main(String[] saArgs) throws Exception
    {
        String sIP = null;
        int iPort = 8080;
        boolean bSSL = false;
        for(int i = 0; i < saArgs.length; i++)
        {
            if(saArgs[i].equals("-ip") && i + 1 < saArgs.length)
                sIP = saArgs[++i];
            else if(saArgs[i].equals("-port") && i + 1 < saArgs.length)
                iPort = Integer.parseInt(saArgs[++i]);
            else if(saArgs[i].equals("-ssl") && i + 1 < saArgs.length)
                bSSL = Boolean.parseBoolean(saArgs[++i]);
            else
            {
                System.out.println("usage: server.MessageServer [-ip ADDRESS] [-port 8080] [-ssl true]");
                System.exit(1);
            }
        }
        new MessageServer().start(sIP, iPort, bSSL);
    }

    void start(String sIP, int iPort, boolean bSSL) throws Exception
    {
        InetAddress ia = sIP == null ? null : InetAddress.getByName(sIP);
        HttpServer hs;
        if(bSSL)
        {
            HttpsServer hss = HttpsServer.create(new InetSocketAddress(ia, iPort), 0);
            hss.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
            hs = hss;
        }
        else
            hs = HttpServer.create(new InetSocketAddress(ia, iPort), 0);
        hs.createContext("/console/CometService", new HttpHandler()
        {
            public void handle(HttpExchange he) throws IOException
            {
                streamEvents(he);
            }
        });
        hs.createContext("/console/SmartphoneService", new HttpHandler()
        {
            public void handle(HttpExchange he) throws IOException
            {
                answerService(he);
            }
        });
        hs.setExecutor(Executors.newCachedThreadPool());
        hs.start();
        final ServerSocket ss = new ServerSocket(Integer.getInteger("console.port", 8081), 50, ia);
        new Thread(new Runnable()
        {
            public void run()
            {
                acceptConsoles(ss);
            }
        }).start();
        System.out.println("MessageServer: " + (bSSL ? "https" : "http") + " on " + hs.getAddress()
                           + ", console on " + ss.getLocalSocketAddress());
        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
        String sLine;
        while((sLine = br.readLine()) != null)
        {
            if(!sLine.trim().equals(""))
                System.out.println(command(sLine.trim()));
        }
    }

    // HTTP side

    void streamEvents(HttpExchange he) throws IOException
    {
        String sIP = he.getRemoteAddress().getAddress().getHostAddress();
        String sSession = Long.toHexString(random.nextLong());
        Device d;
        synchronized(this)
        {
            d = mDevices.get(sIP);
            if(d == null)
            {
                d = new Device();
                d.sIP = sIP;
                mDevices.put(sIP, d);
            }
            d.sStream = sSession;
            mSessions.put(sSession, sIP);
        }
        System.out.println("Device " + sIP + " connected to the comet service, session " + sSession);
        he.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + sSession + "; Path=/");
        he.sendResponseHeaders(200, 0);
        OutputStream os = he.getResponseBody();
        try
        {
            while(true)
            {
                String sEvent = d.events.poll(500, TimeUnit.MILLISECONDS);
                if(!sSession.equals(d.sStream))
                {
                    // A newer stream of this device takes the event.
                    if(sEvent != null)
                        d.events.putFirst(sEvent);
                    break;
                }
                if(sEvent == null)
                    continue;
                byte[] byDeflated = deflate(sEvent);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeInt(byDeflated.length);
                dos.write(byDeflated);
                os.write(baos.toByteArray());
                os.flush();
                System.out.println("Sent to " + sIP + ": " + sEvent);
            }
        }
        catch(Exception e) { }
        synchronized(this)
        {
            if(sSession.equals(d.sStream))
                d.sStream = null;
        }
        System.out.println("Comet stream of " + sIP + " ended, session " + sSession);
        he.close();
    }

    /**
     * Answers with an operation status event: success for a ping from the user logged in on the
     * device of the session cookie, which, when logged in with a password, must carry in its
     * Authorization header the digest of login:password:formAction:nonce:authdatetime.
     */
    void answerService(HttpExchange he) throws IOException
    {
        System.out.println("Request from " + he.getRemoteAddress().getAddress().getHostAddress() + ": "
                           + he.getRequestURI());
        Map<String, String> mParameters = new HashMap<String, String>();
        String sQuery = he.getRequestURI().getRawQuery();
        String[] saPairs = sQuery == null ? new String[0] : sQuery.split("&");
        for(int i = 0; i < saPairs.length; i++)
        {
            int j = saPairs[i].indexOf('=');
            if(j > 0)
                mParameters.put(saPairs[i].substring(0, j),
                                URLDecoder.decode(saPairs[i].substring(j + 1), StandardCharsets.UTF_8));
        }
        String sCookie = he.getRequestHeaders().getFirst("Cookie");
        String sSession = sCookie == null ? null : sCookie.substring(sCookie.indexOf('=') + 1).trim();
        String sUser = mParameters.get("userid");
        String sError = "";
        synchronized(this)
        {
            String sIP = sSession == null ? null : mSessions.get(sSession);
            Device d = sIP == null ? null : mDevices.get(sIP);
            if(d == null)
                sError = "Unknown session " + sSession;
            else if(!"ping".equals(mParameters.get("formAction")))
                sError = "Unknown action " + mParameters.get("formAction");
            else if(d.sUser == null || !d.sUser.equals(sUser))
                sError = "User " + sUser + " is not logged in at " + sIP;
            else if(!d.sPassword.equals("") && !digest(d.sUser + ":" + d.sPassword + ":ping:" + he.getRequestHeaders().getFirst("nonce") + ":"
                                                        + he.getRequestHeaders().getFirst("authdatetime")).equals(he.getRequestHeaders().getFirst("Authorization")))
                sError = "User " + sUser + " is not authenticated";
        }
        String sReply = new MessageSignal.OperationStatusSignal(sError.equals("") ? 0 : 1, sError).toXML();
        byte[] byReply = deflate(sReply);
        he.sendResponseHeaders(200, byReply.length);
        he.getResponseBody().write(byReply);
        he.close();
        System.out.println("Answered: " + sReply);
    }

    static String digest(String s) throws IOException
    {
        try
        {
            return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))));
        }
        catch(GeneralSecurityException e)
        {
            throw new IOException(e);
        }
    }

    public static byte[] deflate(String s) throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DeflaterOutputStream dos = new DeflaterOutputStream(baos);
        dos.write(s.getBytes(StandardCharsets.UTF_8));
        dos.close();
        return baos.toByteArray();
    }

    // Operator commands

    synchronized String command(String sLine)
    {
        String[] sa = sLine.split("\\s+", sLine.startsWith("vmi") ? 4 : 5);
        Device d = sa.length > 1 ? mDevices.get(sa[1]) : null;
        if(sa[0].equals("vmi") && sa.length == 4)
        {
            addMessage(null, sa[1], "", sa[3], false, sa[2].split(","));
            return "Added a message with responses " + sa[2] + " for " + sa[1];
        }
        if(!sa[0].equals("login") && !sa[0].equals("logout") && !sa[0].equals("event"))
            return "Error: unknown command " + sa[0] + ". Commands: login DEVICEIP USER SITE [PASSWORD], logout DEVICEIP, event DEVICEIP XML, vmi USER RESPONSE[,RESPONSE...] TEXT";
        if(d == null)
            return "Error: unknown device " + (sa.length > 1 ? sa[1] : "");
        if(sa[0].equals("event") && sa.length > 2)
        {
            d.events.add(sLine.split("\\s+", 3)[2]);
            return "Queued the event for " + d.sIP;
        }
        if(sa[0].equals("login") && sa.length > 3)
        {
            String sPassword = sa.length > 4 ? sa[4].trim() : "";
            d.sUser = sa[2];
            d.sPassword = sPassword;
            d.events.add("<event><eventid>10</eventid><loginuser><username>" + d.sUser + "</username><login>" + d.sUser
                         + "</login><password>" + sPassword + "</password><fullname>" + d.sUser + "</fullname><site>" + sa[3]
                         + "</site><sitename>" + sa[3] + "</sitename><authrequired>" + !sPassword.equals("")
                         + "</authrequired></loginuser></event>");
            notifyLogin(d, true);
            return d.sUser + " logged in at " + d.sIP;
        }
        if(sa[0].equals("logout") && d.sUser != null)
        {
            d.events.add("<event><eventid>11</eventid><logoutuser><username>" + d.sUser + "</username></logoutuser></event>");
            notifyLogin(d, false);
            String sUser = d.sUser;
            d.sUser = null;
            return sUser + " logged out at " + d.sIP;
        }
        return "Error: nothing done for " + sLine;
    }

    private void notifyLogin(Device d, boolean bLogin)
    {
        for(Iterator<Map.Entry<Integer, Registration>> it = mListeners.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry<Integer, Registration> e = it.next();
            if(d.sIP.equals(e.getValue().sIP))
                e.getValue().console.send("N", "login", "" + e.getKey(), d.sUser, "" + bLogin);
        }
    }

    /**
     * Sends a notification to every message listener of sUser.
     */
    private void notifyUser(String sUser, String sKind, String... saArgs)
    {
        for(Iterator<Map.Entry<Integer, Registration>> it = mListeners.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry<Integer, Registration> e = it.next();
            if(sUser.equals(e.getValue().sUser))
            {
                String[] sa = new String[saArgs.length + 4];
                sa[0] = "N";
                sa[1] = sKind;
                sa[2] = "" + e.getKey();
                sa[3] = sUser;
                System.arraycopy(saArgs, 0, sa, 4, saArgs.length);
                e.getValue().console.send(sa);
            }
        }
    }

    private void addMessage(String sFrom, String sUser, String sHeader, String sText, boolean bUrgent, String[] saChoices)
    {
        Stored s = new Stored();
        s.tm = new TextMessage();
        s.tm.iSeqNo = ++iLastSeqNo;
        s.tm.sFrom = sFrom == null ? "" : sFrom;
        s.tm.sFromUserName = s.tm.sFrom;
        s.tm.sHeader = sHeader == null ? "" : sHeader;
        s.tm.sText = sText == null ? "" : sText;
        s.tm.byStatus = (byte)(bUrgent ? 32 : 0);
        s.tm.iTimeStamp = System.currentTimeMillis();
        s.saChoices = saChoices;
        Vector<Stored> v = mMessages.get(sUser);
        if(v == null)
            mMessages.put(sUser, v = new Vector<Stored>());
        v.addElement(s);
        notifyUser(sUser, "incoming", s.tm.toXML());
        for(Iterator<Device> it = mDevices.values().iterator(); it.hasNext();)
        {
            Device d = it.next();
            if(sUser.equals(d.sUser))
                d.events.add("<event><eventid>4</eventid>" + s.tm.toXML() + "</event>");
        }
    }

    // Console side

    void acceptConsoles(ServerSocket ss)
    {
        while(true)
        {
            try
            {
                final Console c = new Console(ss.accept());
                new Thread(new Runnable()
                {
                    public void run()
                    {
                        serveConsole(c);
                    }
                }).start();
            }
            catch(IOException e)
            {
                e.printStackTrace();
                return;
            }
        }
    }

    /** One console connection. Frames are written whole, from any thread. */
    class Console
    {
        Socket socket;
        DataOutputStream dos;

        Console(Socket socket) throws IOException
        {
            this.socket = socket;
            dos = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }

        synchronized void send(String... saFrame)
        {
            try
            {
                ConsoleStream.writeFrame(dos, saFrame);
            }
            catch(IOException e) { }
        }
    }

    void serveConsole(Console c)
    {
        System.out.println("Console connected from " + c.socket.getRemoteSocketAddress());
        try
        {
            DataInputStream dis = new DataInputStream(new BufferedInputStream(c.socket.getInputStream()));
            while(true)
            {
                String[] saCall = ConsoleStream.readFrame(dis);
                synchronized(this)
                {
                    answer(c, saCall);
                }
            }
        }
        catch(IOException e) { }
        synchronized(this)
        {
            for(Iterator<Registration> it = mListeners.values().iterator(); it.hasNext();)
                if(it.next().console == c)
                    it.remove();
        }
        System.out.println("Console disconnected from " + c.socket.getRemoteSocketAddress());
    }

    /**
     * Answers one call: Q id method args... with R id resultCode errorMessage values....
     */
    private void answer(Console c, String[] sa)
    {
        String sMethod = sa[2];
        // The first argument: the user of most calls.
        String sUser = sa.length > 3 ? sa[3] : null;
        System.out.println("Console call: " + Arrays.asList(sa).subList(2, sa.length));
        Vector<String> vValues = new Vector<String>();
        String sError = null;
        if(sMethod.equals("loginAdmin"))
            System.out.println("Admin logged in");
        else if(sMethod.equals("unregisterIPListener"))
            mListeners.remove(Integer.valueOf(sa[3]));
        else if(sMethod.equals("unregisterMessageListener"))
        {
            if(sa[4] == null)
                sError = sMethod + ": no user given";
            else
                mListeners.remove(Integer.valueOf(sa[3]));
        }
        else if(sMethod.equals("registerIPListener"))
        {
            Device d = mDevices.get(sa[3]);
            if(d == null)
                sError = "Device " + sa[3] + " is not known to the server";
            else
            {
                Registration r = new Registration();
                r.console = c;
                r.sIP = d.sIP;
                mListeners.put(++iLastListener, r);
                c.send("R", sa[1], "0", "", "" + iLastListener);
                if(d.sStream == null)
                    c.send("N", "disconnected", "" + iLastListener, d.sIP);
                else
                    c.send("N", d.sUser == null ? "loggedout" : "loggedin", "" + iLastListener, d.sIP, d.sUser == null ? "" : d.sUser);
                return;
            }
        }
        else if(sMethod.equals("sendTextMessage"))
        {
            StringSet ssRecipients = StringSet.fromDelimited(sa[4], ",");
            if(ssRecipients.size() == 0 || ssRecipients.contains(""))
                sError = "Empty recipient";
            for(int i = 0; sError == null && i < ssRecipients.size(); i++)
                addMessage(sUser, ssRecipients.elementAt(i), sa[5], sa[6], Boolean.parseBoolean(sa[7]), new String[0]);
        }
        else if(sUser == null)
            sError = sMethod + ": no user given";
        else if(sMethod.equals("registerMessageListener"))
        {
            Registration r = new Registration();
            r.console = c;
            r.sUser = sUser;
            mListeners.put(++iLastListener, r);
            vValues.add("" + iLastListener);
        }
        else if(sMethod.equals("getTextMessages"))
        {
            Vector<Stored> v = mMessages.get(sUser);
            for(int i = 0; v != null && i < v.size(); i++)
                vValues.add(v.elementAt(i).tm.toXML());
        }
        else
        {
            Stored s = findMessage(sUser, Integer.parseInt(sa[4]));
            if(s == null)
                sError = "User " + sUser + " has no message with SeqNo " + sa[4];
            else
                sError = changeMessage(sMethod, sUser, s, sa, vValues);
        }
        String[] saAnswer = new String[vValues.size() + 4];
        saAnswer[0] = "R";
        saAnswer[1] = sa[1];
        saAnswer[2] = sError == null ? "0" : "1";
        saAnswer[3] = sError == null ? "" : sError;
        for(int i = 0; i < vValues.size(); i++)
            saAnswer[i + 4] = vValues.elementAt(i);
        c.send(saAnswer);
    }

    private Stored findMessage(String sUser, int iSeqNo)
    {
        Vector<Stored> v = mMessages.get(sUser);
        for(int i = 0; v != null && i < v.size(); i++)
            if(v.elementAt(i).tm.iSeqNo == iSeqNo)
                return v.elementAt(i);
        return null;
    }

    /**
     * The calls on one message of sUser. Returns the error, or null.
     */
    private String changeMessage(String sMethod, String sUser, Stored s, String[] sa, Vector<String> vValues)
    {
        int iStatus = s.tm.byStatus & 0xff;
        if(sMethod.equals("readTextMessage"))
            iStatus |= 2;
        else if(sMethod.equals("deliverTextMessage"))
            iStatus |= 1;
        else if(sMethod.equals("archiveTextMessage"))
            iStatus |= 8;
        else if(sMethod.equals("unarchiveTextMessage"))
            iStatus &= ~8;
        else if(sMethod.equals("deleteTextMessage"))
        {
            mMessages.get(sUser).remove(s);
            notifyUser(sUser, "delete", "" + s.tm.iSeqNo);
            return null;
        }
        else if(sMethod.equals("getTextMessageResponses"))
        {
            vValues.addAll(Arrays.asList(s.saChoices));
            return null;
        }
        else if(sMethod.equals("sendTextMessageResponse"))
        {
            s.sResponse = sa[5];
            System.out.println(sUser + " responded " + s.sResponse + " to SeqNo " + s.tm.iSeqNo);
            return null;
        }
        else
            return "Unknown call " + sMethod;
        s.tm.byStatus = (byte)iStatus;
        notifyUser(sUser, "status", "" + s.tm.iSeqNo, "" + iStatus);
        return null;
    }
}
