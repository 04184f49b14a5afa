/*
 * Starts MessageClient processes through Proc against one or two server.MessageServer processes
 * and awaits the client's log lines. The servers' standard input takes commands such as event,
 * login and logout for device 127.0.0.2. One test instead answers a single HTTP request from a
 * socket in this JVM and calls HttpConnect directly. The After method kills every process Proc
 * started, so each test can reuse the fixed ports.
 */
package message.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import message.Proc;
import message.common.IPList;
import server.MessageServer;

import org.junit.After;
import org.junit.Test;

/**
 * The device client, MessageClient, run as the README says against the stand-in server.
 */
public class MessageClientTest
{
    static final String sPreTimeout = "event 127.0.0.2 <event><eventid>17</eventid><pretimeout></pretimeout></event>";

    @After
    public void stop() throws Exception
    {
        Proc.stopAll();
    }

    @Test
    public void badOptionsPrintTheHelpAndExit() throws Exception
    {
        String[][] saaCases = {
            { "-serverip", "Argument missing at end" },
            { "-serverip 127.0.0.1 -bogus 1", "Unknown argument: -bogus" },
            { "-serverip 127.0.0.1 -port 1", "-deviceip not specified" } };
        for(int i = 0; i < saaCases.length; i++)
        {
            Proc p = Proc.start(("message.client.MessageClient " + saaCases[i][0]).split(" "));
            // The error text is awaited both before and after the help, so it must appear on both
            // sides of it, and the client must exit with code 1.
            p.await(saaCases[i][1]).await("-serverip\tcomma seperated IP of server").await(saaCases[i][1]);
            assertEquals(1, p.exitCode());
        }
    }

    @Test
    public void eachEventIsReadAndLogged() throws Exception
    {
        Proc server = Proc.server();
        Proc client = Proc.client(server);
        // Status 34 sets bits 32 and 2, which TextMessage names Urgent and Read, and all seven
        // fields are filled.
        String sMessage = "<textmessage><seqno>7</seqno><status>34</status><from>bob</from><fromusername>bob</fromusername>"
            + "<header>h</header><text>hi</text><timestamp>0</timestamp></textmessage>";
        // Each first string completes the event after its opening eventid tag, and the send below
        // closes it with the event end tag. Each second string is the client's log line for that
        // event.
        String[][] saaEvents = {
            { "-1</eventid><ping></ping>", "Done PingSignal" },
            { "4</eventid>" + sMessage, "Done IncomingMessageSignal" },
            { "12</eventid><error><errormessage>busy</errormessage><type>1</type></error>", "Done ErrorSignal-busy" },
            { "13</eventid><textmessagelist><messagecount>1</messagecount>" + sMessage + "</textmessagelist>",
              "Done TextMessageListSignal- [TextMessageCount: 1]" },
            { "14</eventid><notifychangetextmessage><seqno>7</seqno><status>2</status></notifychangetextmessage>",
              "Done NotifyChangeMessageStatus- [SeqNo: 7] [Status: 2]" },
            { "15</eventid><notifydeletetextmessage><seqno>7</seqno></notifydeletetextmessage>", "Done NotifyDeleteMessage- [SeqNo: 7]" },
            { "16</eventid><contactlist><contactcount>1</contactcount><contact><createdby>ud</createdby><username>ann</username>"
              + "</contact></contactlist>", "Done Reading ContactList-Size: 1" },
            { "20</eventid><operationstatus><errormessage></errormessage><type>0</type></operationstatus>", "Done OperationStatusSignal" },
            { "22</eventid><quicknotelist>On my way</quicknotelist>", "Done QuickNoteList- [On my way]" } };
        for(int i = 0; i < saaEvents.length; i++)
        {
            // Each event is awaited before the next is sent, so one event's log line cannot be
            // taken for another's.
            server.send("event 127.0.0.2 <event><eventid>" + saaEvents[i][0] + "</event>");
            client.await(saaEvents[i][1]);
        }
    }

    @Test
    public void loginFillsTheProfileAndLogoutEmptiesIt() throws Exception
    {
        Proc server = Proc.server();
        Proc client = Proc.client(server);
        server.send("login 127.0.0.2 u1 S secret");
        // A password given at login makes AuthReq true, and the profile is set after the login
        // event is logged.
        client.await("Done LoginSignal- [User: u1:u1] [Site: S] [AuthReq: true]");
        client.await("Profile set [User: u1] [Site: S] [AuthReq: true]");
        server.send("logout 127.0.0.2");
        client.await("Done LogoutSignal- [User: u1]").await("Profile cleared");
    }

    @Test
    public void preTimeoutSendsAPingWhileLoggedIn() throws Exception
    {
        Proc server = Proc.server();
        Proc client = Proc.client(server);
        // Each event is dispatched on a thread of its own: the profile is set before the pre-timeout.
        server.send("login 127.0.0.2 u1 S");
        client.await("Profile set [User: u1]");
        server.send(sPreTimeout);
        // The ping's query carries userid and site from the profile, and ApplicationBean's
        // listener logs the reply.
        server.await("Request from 127.0.0.2: /console/SmartphoneService?formAction=ping&userid=u1&site=S");
        client.await("ping succeeded: <event><eventid>20</eventid><operationstatus><errormessage></errormessage><type>0</type>");
        // Logged in with a password: the ping carries the authentication headers.
        server.send("login 127.0.0.2 u3 S secret");
        client.await("Profile set [User: u3]");
        server.send(sPreTimeout);
        client.await("ping succeeded");
        // A profile the server does not know of: the ping's failure reaches the listener.
        server.send("event 127.0.0.2 <event><eventid>10</eventid><loginuser><username>u2</username></loginuser></event>");
        client.await("Profile set [User: u2]");
        server.send(sPreTimeout);
        client.await("ping failed: User u2 is not logged in at 127.0.0.2");
        server.await("formAction=ping&userid=u2");
        server.send("logout 127.0.0.2");
        client.await("Profile cleared");
        // With an empty profile the pre-timeout is still handled but sends no ping. The sleep
        // gives a late ping time to show, and saw only checks server output after the last awaited
        // text, so earlier pings are not counted.
        server.send(sPreTimeout);
        client.await("Done PreTimeoutSignal");
        Proc.sleep(1000);
        assertFalse(server.saw("formAction=ping"));
    }

    @Test
    public void aReplyArrivingInTwoPartsIsReadWhole() throws Exception
    {
        String sReply = "<event><eventid>20</eventid><operationstatus><errormessage></errormessage><type>0</type></operationstatus></event>";
        // The body is the reply as deflated by MessageServer.deflate; its first 4 bytes are sent
        // alone and the rest after 300 ms.
        final byte[] byBody = MessageServer.deflate(sReply);
        final ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread(new Runnable()
        {
            public void run()
            {
                try(Socket s = ss.accept())
                {
                    // Reads and discards the request line and headers up to the empty line that
                    // ends them.
                    BufferedReader br = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    while(!br.readLine().equals(""));
                    OutputStream os = s.getOutputStream();
                    os.write(("HTTP/1.1 200 OK\r\nContent-Length: " + byBody.length + "\r\n\r\n").getBytes("UTF-8"));
                    os.write(byBody, 0, 4);
                    os.flush();
                    Proc.sleep(300);
                    os.write(byBody, 4, byBody.length - 4);
                    os.flush();
                }
                catch(Exception e) { }
            }
        }).start();
        IPList.setIPList("127.0.0.1");
        IPList.init("127.0.0.1", "" + ss.getLocalPort(), "127.0.0.1");
        // getHttpResponse runs on the test's thread and must return the whole inflated reply text,
        // even though the body arrived in two writes.
        assertEquals(sReply, new HttpConnect(HttpConnect.urlPing, null, null, false).getHttpResponse());
        ss.close();
    }

    @Test
    public void clusterIPListReplacesTheServerList() throws Exception
    {
        Proc server = Proc.server();
        Proc client = Proc.client(server);
        server.send("event 127.0.0.2 <event><eventid>19</eventid><clusteriplist><clusterips>127.0.0.3, 127.0.0.1,127.0.0.3"
                    + "</clusterips></clusteriplist></event>");
        client.await("Done ClusterIPListSignal").await("Setting IP List: 127.0.0.3,127.0.0.1");
    }

    @Test
    public void errorsTimeoutsAndRegisterReconnectAsTold() throws Exception
    {
        // Two servers share the port on different addresses, matching the client's comma-separated
        // -serverip list.
        Proc server1 = Proc.server("-ip", "127.0.0.1");
        Proc server2 = Proc.server("-ip", "127.0.0.3");
        Proc client = Proc.start("message.client.MessageClient", "-serverip", "127.0.0.1,127.0.0.3", "-deviceip", "127.0.0.2",
                                 "-port", Proc.sPort);
        server1.await("Device 127.0.0.2 connected");
        // After this error of type 0 from the first server, the client connects to the second.
        server1.send("event 127.0.0.2 <event><eventid>12</eventid><error><errormessage>down</errormessage><type>0</type></error></event>");
        server2.await("Device 127.0.0.2 connected");
        server2.send("event 127.0.0.2 <event><eventid>18</eventid><timeout></timeout></event>");
        client.await("Server is going to close due to inactivity");
        server2.await("Device 127.0.0.2 connected");
        server2.send("event 127.0.0.2 <event><eventid>21</eventid><register></register></event>");
        client.await("Trying to register with server").await("Lost Connection");
        Proc.sleep(2000);
        // For two seconds neither server sees the device connect again; saw looks only past each
        // server's last awaited connection.
        assertFalse(server1.saw("Device 127.0.0.2 connected") || server2.saw("Device 127.0.0.2 connected"));
    }

    @Test
    public void sslConnectsOnPort443() throws Exception
    {
        File fDir = Files.createTempDirectory("ssl").toFile();
        String sKeyTool = System.getProperty("java.home") + "/bin/keytool";
        String[][] saaKeyTool = {
            { "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
              "-keystore", "server.p12" },
            { "-exportcert", "-alias", "server", "-keystore", "server.p12", "-file", "server.cer" },
            { "-importcert", "-noprompt", "-alias", "server", "-file", "server.cer", "-keystore", "client.p12" } };
        for(int i = 0; i < saaKeyTool.length; i++)
        {
            // keytool makes the server's key pair, exports its certificate and imports it into the
            // client's trust store, all with the password changeit, and each run must exit with 0.
            ProcessBuilder pb = new ProcessBuilder(sKeyTool, "-storepass", "changeit").directory(fDir).inheritIO();
            pb.command().addAll(java.util.Arrays.asList(saaKeyTool[i]));
            assertEquals(0, pb.start().waitFor());
        }
        String sDir = fDir.getPath() + "/";
        Proc server = Proc.start(Proc.sConsolePort, "-Djavax.net.ssl.keyStore=" + sDir + "server.p12",
                                 "-Djavax.net.ssl.keyStorePassword=changeit", "server.MessageServer", "-port", "443", "-ssl", "true");
        server.await("MessageServer: https");
        Proc client = Proc.start("-Djavax.net.ssl.trustStore=" + sDir + "client.p12", "-Djavax.net.ssl.trustStorePassword=changeit",
                                 "message.client.MessageClient", "-serverip", "127.0.0.1", "-deviceip", "127.0.0.2", "-port", Proc.sPort,
                                 "-ssl", "true");
        // The client is given -port 18080, yet the awaited URL has no port, so with -ssl it uses
        // the https default, 443, where the server listens.
        client.await("URL:https://127.0.0.1/console/CometService");
        server.await("Device 127.0.0.2 connected");
        server.send("login 127.0.0.2 u1 S");
        // An event sent over the TLS connection reaches the client and sets its profile.
        client.await("Profile set [User: u1]");
    }
}
