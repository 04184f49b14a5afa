// Stand-in for the message server's console API, which can't be had (see README).
package server;

import java.util.Vector;

import message.client.TextMessage;

/**
 * Stand-in for the console API's message list (the message server can't be had).
 */
public class TextMessageSet
{
    Vector vMessages = new Vector();

    public int size()
    {
        return vMessages.size();
    }

    public TextMessage elementAt(int i)
    {
        return (TextMessage)vMessages.elementAt(i);
    }
}
