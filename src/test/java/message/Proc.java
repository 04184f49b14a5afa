package message;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One of the programs run as its own process, as the README starts it: lines go to its standard
 * input, and its output is read as it comes.
 */
public class Proc
{
    public static final String sPort = "18080";
    public static final String sConsolePort = "-Dconsole.port=18081";
    static List<Proc> started = new ArrayList<Proc>();

    Process p;
    Writer w;
    StringBuffer sbOut = new StringBuffer();
    int iFrom;

    /** saArgs: JVM options, then the main class and its arguments. */
    public static Proc start(String... saArgs) throws IOException
    {
        List<String> lCommand = new ArrayList<String>(Arrays.asList(
            System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            "-cp", System.getProperty("java.class.path")));
        lCommand.addAll(Arrays.asList(saArgs));
        final Proc proc = new Proc();
        proc.p = new ProcessBuilder(lCommand).redirectErrorStream(true).start();
        proc.w = new java.io.OutputStreamWriter(proc.p.getOutputStream());
        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    Reader r = new InputStreamReader(proc.p.getInputStream());
                    for(int c; (c = r.read()) != -1;)
                        proc.sbOut.append((char)c);
                }
                catch(IOException e) { }
            }
        }).start();
        started.add(proc);
        return proc;
    }

    public static Proc server(String... saArgs) throws IOException
    {
        List<String> l = new ArrayList<String>(Arrays.asList(sConsolePort, "server.MessageServer", "-port", sPort));
        l.addAll(Arrays.asList(saArgs));
        Proc proc = start(l.toArray(new String[0]));
        proc.await("MessageServer: ");
        return proc;
    }

    /** A device client at 127.0.0.2, once the server has seen its comet stream. */
    public static Proc client(Proc server) throws IOException
    {
        Proc proc = start("message.client.MessageClient", "-serverip", "127.0.0.1", "-deviceip", "127.0.0.2", "-port", sPort);
        server.await("Device 127.0.0.2 connected");
        return proc;
    }

    public Proc send(String... saLines) throws IOException
    {
        for(int i = 0; i < saLines.length; i++)
            w.write(saLines[i] + "\n");
        w.flush();
        return this;
    }

    /**
     * Waits up to 10 seconds for each of saTexts, in any order, after the last text awaited, and
     * moves past them.
     */
    public Proc await(String... saTexts)
    {
        int iEnd = iFrom;
        for(int j = 0; j < saTexts.length; j++)
        {
            int i = sbOut.indexOf(saTexts[j], iFrom);
            for(long l = System.currentTimeMillis() + 10000; i < 0 && System.currentTimeMillis() < l; i = sbOut.indexOf(saTexts[j], iFrom))
                sleep(50);
            if(i < 0)
                fail("No \"" + saTexts[j] + "\" in:\n" + sbOut.substring(iFrom));
            iEnd = Math.max(iEnd, i + saTexts[j].length());
        }
        iFrom = iEnd;
        return this;
    }

    /** True when sText comes after the last text awaited. */
    public boolean saw(String sText)
    {
        return sbOut.indexOf(sText, iFrom) >= 0;
    }

    public int exitCode() throws InterruptedException
    {
        return p.waitFor();
    }

    public static void sleep(long lMillis)
    {
        try
        {
            Thread.sleep(lMillis);
        }
        catch(InterruptedException e) { }
    }

    public static void stopAll() throws InterruptedException
    {
        for(int i = 0; i < started.size(); i++)
        {
            started.get(i).p.destroyForcibly();
            started.get(i).p.waitFor();
        }
        started.clear();
    }
}
