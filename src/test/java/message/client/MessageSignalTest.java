/*
 * Checks that MessageSignal.readXML turns each event kind into a signal whose toXML gives back the
 * exact input text. It also checks that error events become different classes by their type, and
 * that lists and statuses come out as expected. Every case goes through read, which builds a kxml2
 * parser over the string and hands it to readXML positioned on the outer event tag. The round trip
 * compares whole strings, so element order, entity escaping and the empty-element form all count.
 */
package message.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import message.common.Util;

import org.junit.Test;

/**
 * Event XML read by MessageSignal.readXML and written back by toXML.
 */
public class MessageSignalTest
{
    /**
     * Returns whatever readXML gives. For an event id it does not handle, that is null, as the
     * last assertion shows.
     */
    static MessageSignal read(String sXML) throws Exception
    {
        org.kxml2.io.KXmlParser parser = Util.createParser(sXML);
        // The parser starts before the document. nextTag moves it onto the <event> start tag,
        // which is where readXML expects to be given it.
        parser.nextTag();
        return MessageSignal.readXML(parser);
    }

    @Test
    public void eachKindReadsWhatItWrites() throws Exception
    {
        // The text holds &amp;, &lt; and &gt;. The round trip therefore also proves that toXML
        // escapes those three characters back into the same entities.
        String sMessage = "<textmessage><seqno>7</seqno><status>43</status><from>bob</from><fromusername>bob.b</fromusername>"
            + "<header>h</header><text>fish &amp; chips &lt;now&gt;</text><timestamp>1700000000000</timestamp></textmessage>";
        // Each entry is the body of one event, chosen by its eventid. Error events appear with
        // types 0, 1 and 5 so that each error class is covered. The message list appears with two
        // entries and with zero entries.
        String[] saEvents = {
            "<eventid>-1</eventid><ping></ping>",
            "<eventid>4</eventid>" + sMessage,
            "<eventid>10</eventid><loginuser><username>u1</username><login>l1</login><password>p</password><fullname>U One</fullname>"
                + "<site>s</site><sitename>Site</sitename><authrequired>true</authrequired></loginuser>",
            "<eventid>11</eventid><logoutuser><username>u1</username></logoutuser>",
            "<eventid>12</eventid><error><errormessage>down</errormessage><type>0</type></error>",
            "<eventid>12</eventid><error><errormessage>busy</errormessage><type>1</type></error>",
            "<eventid>12</eventid><error><errormessage>odd</errormessage><type>5</type></error>",
            "<eventid>13</eventid><textmessagelist><messagecount>2</messagecount>" + sMessage + sMessage + "</textmessagelist>",
            "<eventid>13</eventid><textmessagelist><messagecount>0</messagecount></textmessagelist>",
            "<eventid>14</eventid><notifychangetextmessage><seqno>7</seqno><status>2</status></notifychangetextmessage>",
            "<eventid>15</eventid><notifydeletetextmessage><seqno>7</seqno></notifydeletetextmessage>",
            "<eventid>16</eventid><contactlist><contactcount>1</contactcount><contact><createdby>ud</createdby><type>1</type>"
                + "<username>ann</username><fullname>Ann</fullname><phone>12</phone><status>3</status></contact></contactlist>",
            "<eventid>17</eventid><pretimeout></pretimeout>",
            "<eventid>18</eventid><timeout></timeout>",
            "<eventid>19</eventid><clusteriplist><clusterips>a,b</clusterips></clusteriplist>",
            "<eventid>20</eventid><operationstatus><errormessage>no</errormessage><type>1</type></operationstatus>",
            "<eventid>21</eventid><register></register>" };
        for(int i = 0; i < saEvents.length; i++)
        {
            // Expected output is the input itself. A missing field, a reordered element or <ping/>
            // in place of <ping></ping> would fail this.
            String sEvent = "<event>" + saEvents[i] + "</event>";
            assertEquals(sEvent, read(sEvent).toXML());
        }
    }

    @Test
    public void typesAndListsAreReadAsTheirClasses() throws Exception
    {
        // With no type element, an error event is read as a SystemErrorSignal. Type 1 gives a
        // ConnectionErrorSignal, and an unlisted type such as 5 keeps its number as the subtype.
        assertTrue(read("<event><eventid>12</eventid><error><errormessage>x</errormessage></error></event>")
                   instanceof MessageSignal.SystemErrorSignal);
        assertTrue(read("<event><eventid>12</eventid><error><type>1</type></error></event>") instanceof MessageSignal.ConnectionErrorSignal);
        assertEquals(5, read("<event><eventid>12</eventid><error><type>5</type></error></event>").getSubtype());
        // An operationstatus with no type counts as success.
        assertTrue(((MessageSignal.OperationStatusSignal)read("<event><eventid>20</eventid><operationstatus></operationstatus></event>"))
                   .isSuccess());
        // For event 22, getMoreInfo returns the quick note list in brackets after a leading space.
        assertEquals(" [On my way]", read("<event><eventid>22</eventid><quicknotelist>On my way</quicknotelist></event>").getMoreInfo());
        MessageSignal.TextMessageListSignal tml = (MessageSignal.TextMessageListSignal)read(
            "<event><eventid>13</eventid><textmessagelist><messagecount>1</messagecount><textmessage><seqno>3</seqno><status>34</status>"
            + "</textmessage></textmessagelist></event>");
        // A message with only seqno and status still reads. Status 34 is 32 + 2, which
        // getStatusString lists as "Read,Urgent".
        assertEquals(3, tml.tms[0].iSeqNo);
        assertEquals("Read,Urgent", TextMessage.getStatusString(tml.tms[0].byStatus));
        assertNull(read("<event><eventid>3</eventid></event>"));
    }
}
