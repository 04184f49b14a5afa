/*
 * Builds MessageElements from bare TextMessages that set only sender, status, time stamp and text.
 * Each test checks one kind of derived value: formatted time, title, preview string, and the
 * status bits read back as flags.
 */
package message.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import message.client.TextMessage;

import org.junit.Test;

/**
 * A MessageElement built from a TextMessage: dates and times in GMT, title, text and status.
 */
public class MessageElementTest
{
    static MessageElement element(String sFrom, int iStatus, long lTime, String sText)
    {
        TextMessage tm = new TextMessage();
        tm.sFrom = sFrom;
        tm.byStatus = (byte)iStatus;
        tm.iTimeStamp = lTime;
        tm.sText = sText;
        return new MessageElement(tm);
    }

    @Test
    public void datesTimesAndTitles()
    {
        // 2026-03-05 00:07 GMT and 2026-03-05 13:45 GMT
        MessageElement me = element("", 2 | 8 | 32, 1772669220000L, "x");
        // The hour is 12-hour with no leading zero, so 00:07 shows as 12:07 AM.
        assertEquals("3/5/2026 12:07 AM", me.getSentDateTime());
        assertEquals("1:45 PM", element("bob", 0, 1772718300000L, "").getSentTime());
        // Urgent (32) with an empty sender gives "Urgent message". With sender bob, the title
        // names the sender even though the status is urgent.
        assertEquals("Urgent message", me.getMessageTitle());
        assertEquals("New message", element(null, 0, 0, "").getMessageTitle());
        assertEquals("Message from bob", element("bob", 32, 0, "").getMessageTitle());
        String s70 = "0123456789012345678901234567890123456789012345678901234567890123456789";
        // Time stamp 0 gives the epoch date. The 70-character text is cut to its first 60
        // characters and followed by "...".
        assertEquals("1/1/1970 12:00 AM\n" + s70.substring(0, 60) + "...", element("", 0, 0, s70).getNewMessageString());
    }

    @Test
    public void statusFlags()
    {
        // Status 2 | 8 | 32 reads as read, archived and urgent. Status 1 alone reads as unread and
        // sets neither of the other two flags.
        MessageElement me = element("", 2 | 8 | 32, 0, "");
        assertTrue(me.isRead() && me.isArchived() && me.isUrgentMessage());
        MessageElement meNew = element("", 1, 0, "");
        assertTrue(meNew.isUnread());
        assertFalse(meNew.isArchived() || meNew.isUrgentMessage());
    }
}
