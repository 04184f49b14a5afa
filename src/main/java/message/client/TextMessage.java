package message.client;

import java.io.IOException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One text message: its sequence number, status bits, sender, header, text and the time it was
 * sent in milliseconds since the epoch.
 */
public class TextMessage
{
    public int iSeqNo;
    public byte byStatus;
    public String sFrom;
    public String sFromUserName;
    public String sHeader;
    public String sText;
    public long iTimeStamp;

    /**
     * Status bits and their names. No name contains another, because the status strings are
     * searched with indexOf.
     */
    static final int[] iaStatusBits = { 1, 2, 8, 32 };
    static final String[] saStatusNames = { "Delivered", "Read", "Archived", "Urgent" };

    public TextMessage()
    {
        sFrom = "";
        sFromUserName = "";
        sHeader = "";
        sText = "";
    }

    /**
     * The names of the bits that are set, joined by commas: 3 gives "Delivered,Read".
     */
    public static String getStatusString(byte byStatus)
    {
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < iaStatusBits.length; i++)
        {
            if((byStatus & iaStatusBits[i]) != 0)
            {
                if(sb.length() > 0)
                    sb.append(",");
                sb.append(saStatusNames[i]);
            }
        }
        return sb.toString();
    }

    /**
     * Starts on the textmessage start tag and ends on its end tag. Children must hold text only.
     */
    public static TextMessage fromXML(KXmlParser parser) throws XmlPullParserException, IOException
    {
        parser.require(KXmlParser.START_TAG, null, "textmessage");
        TextMessage tm = new TextMessage();
        while(parser.nextTag() == KXmlParser.START_TAG)
        {
            String sName = parser.getName();
            String sValue = parser.nextText();
            if(sName.equals("seqno"))
                tm.iSeqNo = Integer.parseInt(sValue);
            else if(sName.equals("status"))
                tm.byStatus = (byte)Integer.parseInt(sValue);
            else if(sName.equals("from"))
                tm.sFrom = sValue;
            else if(sName.equals("fromusername"))
                tm.sFromUserName = sValue;
            else if(sName.equals("header"))
                tm.sHeader = sValue;
            else if(sName.equals("text"))
                tm.sText = sValue;
            else if(sName.equals("timestamp"))
                tm.iTimeStamp = Long.parseLong(sValue);
            parser.require(KXmlParser.END_TAG, null, sName);
        }
        parser.require(KXmlParser.END_TAG, null, "textmessage");
        return tm;
    }

    public String toXML()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("<textmessage>");
        sb.append("<seqno>").append(iSeqNo).append("</seqno>");
        sb.append("<status>").append(byStatus & 0xff).append("</status>");
        sb.append("<from>").append(escape(sFrom)).append("</from>");
        sb.append("<fromusername>").append(escape(sFromUserName)).append("</fromusername>");
        sb.append("<header>").append(escape(sHeader)).append("</header>");
        sb.append("<text>").append(escape(sText)).append("</text>");
        sb.append("<timestamp>").append(iTimeStamp).append("</timestamp>");
        sb.append("</textmessage>");
        return sb.toString();
    }

    /**
     * The text with &, < and > written as XML entities, which nextText in fromXML reads back. Null
     * stays null.
     */
    static String escape(String s)
    {
        return (s == null) ? null : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
