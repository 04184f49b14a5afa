/*
 * Reads entity and contact lists from XML with the kxml2 parser and checks how each becomes a
 * CodeElementList. These fromXMLList calls take the parser straight from Util.createParser,
 * without a nextTag first.
 */
package message.common;

import static org.junit.Assert.assertEquals;

import message.client.Contact;

import org.junit.Test;

/**
 * Entity and Contact lists read from XML and turned into CodeElementLists.
 */
public class ListsTest
{
    @Test
    public void entityListGivesItsSelectedEntity() throws Exception
    {
        Entity[] el = Entity.fromXMLList(Util.createParser("<entitylist><entitycount>2</entitycount>"
            + "<entity><name>user.one</name><fullname>User One</fullname><sitename>Main Site</sitename><type>1</type><selected>1</selected></entity>"
            + "<entity><name>Test Group</name><fullname>Test Group</fullname><sitename>Main Site</sitename><type>2</type><selected>0</selected></entity>"
            + "</entitylist>"));
        // toString lists type, name, full name, site name and the selected flag, in that order.
        assertEquals("1,user.one,User One,Main Site,true", el[0].toString());
        CodeElementList cel = Entity.getContactElementList(el);
        assertEquals(2, cel.size());
        // The element's name is the full name, and its description is the site name.
        assertEquals("User One", cel.elementAt(0).getName());
        assertEquals("Main Site", cel.elementAt(0).getDescription());
        // sSelectedCode holds the name of the entity whose selected field is 1.
        assertEquals("user.one", cel.sSelectedCode);
        // A root that is not entitylist gives an empty array, not null.
        assertEquals(0, Entity.fromXMLList(Util.createParser("<other></other>")).length);
    }

    @Test
    public void contactListReadsAndWritesContacts() throws Exception
    {
        String sContact = "<contact><createdby>ud</createdby><type>1</type><username>ann</username><fullname>Ann &amp; Bo</fullname>"
            + "<phone>12</phone><status>3</status></contact>";
        Contact[] cl = Contact.fromXMLList(Util.createParser("<contactlist><contactcount>1</contactcount>" + sContact + "</contactlist>"));
        // The &amp; in the full name is written back as an entity, so the contact XML matches
        // exactly.
        assertEquals(sContact, cl[0].toXML());
        ContactElement ce = (ContactElement)Contact.getContactElementList(cl).elementAt(0);
        // The element's code is the username. sCategory is the contact type and sStatus the
        // contact status, both kept as strings.
        assertEquals("ann", ce.getCode());
        assertEquals("1", ce.sCategory);
        assertEquals("3", ce.sStatus);
    }
}
