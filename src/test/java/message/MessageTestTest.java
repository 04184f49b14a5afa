/*
 * Runs the message server, a device client and the console as separate processes through Proc. It
 * types console commands as lines on standard input and awaits the expected text in each process's
 * output. Each test starts the processes it needs, most of them through watching. The After method
 * kills every process Proc started, so the next test can use the same fixed ports.
 */
package message;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/**
 * The console, MessageTest, driven through its standard input as the README starts it, with the
 * stand-in server and a device client at 127.0.0.2.
 */
public class MessageTestTest
{
    Proc server;
    Proc client;

    @After
    public void stop() throws Exception
    {
        Proc.stopAll();
    }

    static Proc console() throws Exception
    {
        // Each call starts a new console process, and the -Dconsole.port option goes to its JVM
        // before the main class.
        return Proc.start(Proc.sConsolePort, "message.MessageTest", "console", "127.0.0.2");
    }

    /** A console registered for the device, where u1 is logged in, after saCommands to the server. */
    Proc watching(String... saCommands) throws Exception
    {
        // The order matters: the client starts once the server is up, and u1 logs in before the
        // console starts, so registering finds u1 already logged in.
        server = Proc.server();
        client = Proc.client(server);
        server.send("login 127.0.0.2 u1 S").send(saCommands);
        Proc console = console().await("[OK]");
        return console.send("c", "127.0.0.2").await("Registered successfully",
            "User is logged-in when connection attempt was made: 127.0.0.2 u1", "Registered MessageListener : [Listener:2] [User:u1]");
    }

    @Test
    public void startsConnectedOnlyWithAServer() throws Exception
    {
        // Without a server the console reports failure and shows the "> " prompt; once a server
        // runs, a new console connects and shows ">> ".
        console().await("[Failed]").await("\n> ");
        Proc.server();
        console().await("Connecting to Server at ").await("[OK]").await("\n>> ");
    }

    @Test
    public void registersTheDeviceAndFollowsItsLogins() throws Exception
    {
        server = Proc.server();
        client = Proc.client(server);
        Proc console = console().await("[OK]");
        console.send("c", "127.0.0.9").await("[Device with this IP is not known to the server]");
        console.send("c", "127.0.0.2").await("[Registered successfully]", "User Connected and logged-out: 127.0.0.2");
        server.send("login 127.0.0.2 u1 S");
        // Login and logout commands at the server reach the registered console, which registers
        // and unregisters a listener for the user.
        console.await("In notifyLoginUser: u1 Loggedin").await("Registered MessageListener : [Listener:2] [User:u1]");
        server.send("logout 127.0.0.2");
        console.await("In notifyLoginUser: u1 Loggedout").await("Unregistering MessageListener : [Listener:2] [User:u1]");
    }

    @Test
    public void downloadsAndListsMessages() throws Exception
    {
        Proc console = watching("vmi u1 Yes,No Can you come");
        // Listing before "m" shows nothing, so messages appear only after "m" has fetched them.
        console.send("l").await("No messages are currently stored");
        console.send("m", "l").await("[OK]").await("Text:    Can you come", "Total Messages: 1  Unread Messages: 1", "Logged in user: u1");
    }

    @Test
    public void marksArchivesAndDeletesBySeqNo() throws Exception
    {
        Proc console = watching("vmi u1 Yes Come");
        console.send("m").await("[OK]");
        // "r", "a" and "u" each take the SeqNo on the next line; they set Read, add Archived, then
        // take Archived away.
        console.send("r", "1").await("Updating status of message with SeqNo:1 to Read");
        console.send("a", "1").await("Updating status of message with SeqNo:1 to Read,Archived");
        // The newline makes sure the status ends at Read and does not match the start of
        // "Read,Archived".
        console.send("u", "1").await("Updating status of message with SeqNo:1 to Read\n");
        console.send("l").await("SeqNo:   1  Status: Read ").await("Unread Messages: 0");
        console.send("r", "99").await("Error: User u1 has no message with SeqNo 99").await("[Failed]");
        console.send("d", "1").await("notifyDeleteTextMessage u1 SeqNo: 1");
        console.send("l").await("No messages are currently stored");
    }

    @Test
    public void newMessageArrivesAtConsoleAndDevice() throws Exception
    {
        Proc console = watching();
        // The "y" answer shows as an Urgent status on the new message SeqNo 1, which the device
        // client also receives.
        console.send("m", "n", "u1", "y", "hello there").await("Incoming message for u1 iSeqNo: 1 Status: Urgent", "[OK]");
        client.await("<text>hello there</text>").await("Done IncomingMessageSignal");
        // The console adds it on a thread of its own.
        Proc.sleep(300);
        console.send("l").await("From: u1 FromUserName: u1").await("Text:    hello there");
    }

    @Test
    public void repliesOnlyToMessagesWithASender() throws Exception
    {
        Proc console = watching("vmi u1 Yes Come");
        // The message sent from the console with "n" becomes SeqNo 2 and has u1 as its sender,
        // unlike the vmi message SeqNo 1.
        console.send("n", "u1", "n", "hi").await("Incoming message for u1 iSeqNo: 2", "[OK]");
        console.send("m").await("[OK]");
        console.send("b", "1").await("[Cannot reply to VMI message. Please use the send response option]");
        console.send("b", "2", "n", "back").await("Sending reply to u1").await("Incoming message for u1 iSeqNo: 3");
    }

    @Test
    public void respondsOnlyToMessagesWithoutASender() throws Exception
    {
        Proc console = watching("vmi u1 Yes,No Can you come");
        console.send("n", "u1", "n", "hi").await("Incoming message for u1 iSeqNo: 2", "[OK]");
        console.send("m").await("[OK]");
        console.send("g", "1").await("Message responses. SeqNo=1 Responses: Yes,No").await("[OK]");
        console.send("s", "2").await("[Cannot send response to non-VMI messages. Please use the send reply option]");
        console.send("s", "1", "No").await("Response(Yes,No)").await("[OK]");
        server.await("u1 responded No to SeqNo 1");
        // Another user at the device: the server has no responses for SeqNo 1 to return.
        server.send("logout 127.0.0.2", "login 127.0.0.2 u2 S");
        // Awaiting the new listener makes sure the console follows u2 before it sends the
        // response.
        console.await("Registered MessageListener : [Listener:3] [User:u2]");
        console.send("s", "1").await("[Failed]");
    }

    @Test
    public void closesPrintsHelpAndQuits() throws Exception
    {
        Proc console = watching();
        console.send("?").await("k                  Closes connection to phone");
        console.send("zz").await("q                  Quit");
        // After "k" closes the connection, the console falls back to the "> " prompt of an
        // unconnected console.
        console.send("k", "l").await("Unregistering MessageListener").await("In HandleServerStateChange").await("\n> ");
        server.await("Console disconnected");
        console.send("q");
        assertEquals(0, console.exitCode());
    }
}
