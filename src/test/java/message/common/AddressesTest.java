/*
 * Exercises server addressing: IPList's static list of addresses, URLs built by HttpURLBuilder
 * from the profile and that list, and StringSet's parsing of delimited strings. IPList state is
 * static, so each test sets it up with init before use.
 */
package message.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Server addresses: the IPList order and round robin, the URLs HttpURLBuilder makes from them,
 * and StringSet's delimited forms beneath both.
 */
public class AddressesTest
{
    @Test
    public void ipListOrderAndRoundRobin() throws Exception
    {
        // ssIPList is static; clearing it makes init start from no list.
        IPList.ssIPList = null;
        // Entries are trimmed and the repeated "a" is dropped, giving "a,b".
        IPList.init(" a, b ,a", "8080", null);
        assertEquals("a,b", IPList.getIPList());
        assertEquals("127.0.0.1", IPList.getLocalIP());
        // After init the current address is "a", so getNextIP moves to "b" and then wraps back to
        // "a".
        assertEquals("b", IPList.getNextIP());
        assertEquals("a", IPList.getNextIP());
        // An address not in the list is put first: "c,a,b".
        IPList.setCurrentIP("c");
        assertEquals("c,a,b", IPList.getIPList());
        IPList.setIPList("");
        assertEquals("c", IPList.getCurrentIP());
        // When the current address is not in the list, getNextIP falls back to the first entry,
        // "c".
        IPList.sCurrentIP = "z";
        assertEquals("c", IPList.getNextIP());
    }

    @Test
    public void urlsCarryTheProfileAndEncodedValues()
    {
        VoceraProfile.init();
        VoceraProfile.getInstance().setProfile("u 1", "u1", "", "U", "S/1", "Site", false);
        IPList.init("h", "8080", "d");
        // The space in "u 1" becomes %20 and the slash in "S/1" becomes %2F. Port 8080 stays in
        // the http URL.
        assertEquals("http://h:8080/console/SmartphoneService?formAction=ping&userid=u%201&site=S%2F1&compressresponse=true",
                     new HttpURLBuilder(false).createHttpURL("h", "/console/SmartphoneService", "ping", null));
        IPList.init("h", "443", "d");
        // On port 443 with SSL the URL is https with no port. With no action given, no query is
        // added.
        assertEquals("https://h/console/CometService", new HttpURLBuilder(true).createHttpURL("h", "/console/CometService", null, null));
        // Even '-' is escaped, to %2D, while '?' and 'é' pass through unchanged.
        assertEquals("%3C%3E%2F%20%3A%3D%2D%2B%26%23%25?é", new HttpURLBuilder(false).encode("<>/ :=-+&#%?é"));
    }

    @Test
    public void delimitedForms()
    {
        // "a,,b,a," keeps the empty middle entry, but the second "a" and the trailing empty entry
        // do not appear again.
        assertEquals("a,,b", StringSet.fromDelimited("a,,b,a,", ",").toDelimited(","));
        assertEquals(0, StringSet.fromDelimited("", ",").size());
        assertEquals("a;a;b", StringSet.fromDelimitedTrim("a, a ,b", ",").toDelimited(";"));
        assertEquals("a;b", StringSet.fromDelimitedTrimUnique("a, a ,b", ",").toDelimited(";"));
        // An empty string gives no entries from fromDelimited but one (empty) entry from
        // fromDelimitedMulti.
        assertEquals(1, StringSet.fromDelimitedMulti("", ",").size());
        // With the two-character delimiter "::", "x::::x" has an empty entry between the two
        // delimiters.
        assertEquals("x||x", StringSet.fromDelimitedMulti("x::::x", "::").toDelimited("|"));
        assertFalse(StringSet.fromDelimited("a", ",").equals("a"));
    }
}
