/*
 * Parses the command-line options into one shared Arguments object that later code reads through
 * get() or the static field in MessageClient. Any bad input prints the error and help text and
 * ends the process, so a returned object has passed validation.
 */
package message.client;

public class Arguments
{
    static Arguments instance;
    static String[] sArgs;
    private String sServerIP;
    private String sDeviceIP;
    private String sPort;
    private boolean bSSL;

    private Arguments(String[] sArgs)
        throws Exception
    {
        Arguments.sArgs = sArgs;
    }

    public static Arguments get()
    {
        return instance;
    }

    public static Arguments parse(String[] sArgs)
    {
        try
        {
            // instance is assigned before parse() runs, so get() already returns this object while
            // it is still being filled.
            instance = new Arguments(sArgs);
            instance.parse();
            return instance;
        }
        catch(Exception e)
        {
            exceptionCleanUp("Arguments error: " + e.getMessage());
        }
        return null;
    }

    /**
     * Prints the message both before and after the help text, then ends the JVM with status 1;
     * System.exit does not return normally, so parse(String[]) gives control back only on success.
     */
    private static void exceptionCleanUp(String sText)
    {
        System.out.println(sText);
        printArgumentsHelp();
        System.out.println(sText);
        System.exit(1);
    }

    private void parse()
    {
        try
        {
            parseTheArgs();
            validateTheArgs();
        }
        catch(IndexOutOfBoundsException e)
        {
            exceptionCleanUp("Argument missing at end");
        }
        catch(Exception ee)
        {
            exceptionCleanUp(ee.getMessage());
        }
    }

    private static void printArgumentsHelp()
    {
        for(int i = 0; i < sArgsHelp.length; i++)
            System.out.println(sArgsHelp[i]);

    }

    public String getServerIP()
    {
        return sServerIP;
    }

    public String getDeviceIP()
    {
        return sDeviceIP;
    }

    /**
     * With SSL on, the -port value is ignored: "-port 8080 -ssl true" yields "443".
     */
    public String getPort()
    {
        if(isSSL())
            return "443";
        else
            return sPort;
    }

    public boolean isSSL()
    {
        return bSSL;
    }

    private void parseTheArgs()
        throws Exception
    {
        // Flags match case-insensitively and a repeated flag overwrites, so "-port 1 -port 2"
        // keeps "2". For -ssl, Boolean.parseBoolean gives true only for "true" in any case, and
        // every other value gives false.
        for(int i = 0; i < sArgs.length; i++)
        {
            String sArg = sArgs[i];
            if(sArg.equalsIgnoreCase("-serverip"))
                sServerIP = sArgs[++i];
            else if(sArg.equalsIgnoreCase("-deviceip"))
                sDeviceIP = sArgs[++i];
            else if(sArg.equalsIgnoreCase("-port"))
                sPort = sArgs[++i];
            else if(sArg.equalsIgnoreCase("-ssl"))
                bSSL = Boolean.parseBoolean(sArgs[++i]);
            else
            {
                ArgumentException.raise("Unknown argument: " + sArg);
            }
        }
    }

    private void missingDataAfterArg(String sArg)
    {
        ArgumentException.raise("No value after argument " + sArg);
    }

    /**
     * -ssl is optional and defaults to false; the other three must be present, and only the first
     * missing one is reported.
     */
    private void validateTheArgs()
        throws Exception
    {
        if(sServerIP == null)
            ArgumentException.raise("-serverip not specified");
        if(sDeviceIP == null)
            ArgumentException.raise("-deviceip not specified");
        if(sPort == null)
            ArgumentException.raise("-port not specified");
    }

    static final String sArgsHelp[] = {
        "arguments: \t   -serverip\tcomma seperated IP of server", "                  -deviceip \tip to bind device", "                  -port \t\tserver port"
    };

    /**
     * Unchecked, so raise can be called from methods that declare nothing; the catch in parse()
     * turns it into the exit path.
     */
    static class ArgumentException extends RuntimeException
    {

        static void raise(String s)
            throws ArgumentException
        {
            throw new ArgumentException(s);
        }

        ArgumentException(String s)
        {
            super(s);
        }
    }


}
