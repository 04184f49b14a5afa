// Stand-in for the message server's console API, which can't be had (see README).
package server;

/**
 * Stand-in for the console API's error holder (the message server can't be had): the result code
 * of the last call, 0 for success, and the server's message.
 */
public class ErrorInfo
{
    int iResultCode;
    String sErrorMessage = "";

    public int getResultCode()
    {
        return iResultCode;
    }

    public String getErrorMessage()
    {
        return sErrorMessage;
    }

    void set(int iResultCode, String sErrorMessage)
    {
        this.iResultCode = iResultCode;
        this.sErrorMessage = sErrorMessage;
    }
}
