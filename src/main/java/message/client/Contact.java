/*
 * Holds one contact and converts it between server XML, an XML string and the CodeElementList
 * form. fromXMLList expects a contactlist root whose first child is contactcount, then reads
 * exactly that many contact elements, each filled tag by tag by fromXML. toXML writes the fields
 * back with text escaped, and getContactElementList copies each contact into a ContactElement. The
 * creator type is kept as a position in saCreatorType rather than as text.
 */
package message.client;

import java.io.IOException;

import message.common.CodeElementList;
import message.common.ContactElement;
import message.common.Util;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

public class Contact
{

    /**
     * Position in saCreatorType: 0 for "ad", 1 for "ud", matching ctAdminDefined and
     * ctUserDefined.
     */
    int iCreatorType;
    String sType;
    String sUserName;
    String sFullName;
    String sSite;
    String sSiteFullName;
    String sPhone;
    int iStatus;

    public static int ctAdminDefined = 0;
    public static int ctUserDefined = 1;
 
    public static String[] saCreatorType = {
    	"ad", 
    	"ud" 
    };

    
    public Contact()
    {
    }

    public void setCreatorType(String sCreatorType)
    {
        iCreatorType = Util.findStringInArray(sCreatorType, saCreatorType);
    }

    public void setUserName(String sUserName)
    {
        this.sUserName = sUserName;
    }

    public void setType(String sType)
    {
        this.sType = sType;
    }

    public void setFullname(String sFullName)
    {
        this.sFullName = sFullName;
    }

    public void setSiteFullname(String sSiteFullName)
    {
        this.sSiteFullName = sSiteFullName;
    }

    public void setPhone(String sPhone)
    {
        this.sPhone = sPhone;
    }

    public void setStatus(int iStatus)
    {
        this.iStatus = iStatus;
    }
    
	/**
	 * Category receives the creator index as text, e.g. "1" for a user-defined contact, and status
	 * its decimal text; the site fields are not copied.
	 */
	public static CodeElementList getContactElementList(Contact[] cl)
	{
		CodeElementList cel = new CodeElementList();
		for(int i = 0; i < cl.length; i++)
		{
			ContactElement ceContact = new ContactElement();
			ceContact.setCategory(String.valueOf(cl[i].iCreatorType));
			ceContact.setType(cl[i].sType);
			ceContact.setCode(cl[i].sUserName);
			ceContact.setName(cl[i].sFullName);
			ceContact.setPhone(cl[i].sPhone);
			ceContact.setStatus(String.valueOf(cl[i].iStatus));
			cel.addCodeElement(ceContact);
		}
		return cel;
	}
	
	/**
	 * Text fields go through TextMessage.escape, while the status number is appended directly.
	 */
	public String toXML()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("<contact>");
        // iCreatorType must be a valid index into saCreatorType here.
        sb.append("<createdby>").append(saCreatorType[iCreatorType]).append("</createdby>");
        sb.append("<type>").append(TextMessage.escape(sType)).append("</type>");
        sb.append("<username>").append(TextMessage.escape(sUserName)).append("</username>");
        sb.append("<fullname>").append(TextMessage.escape(sFullName)).append("</fullname>");
        sb.append("<phone>").append(TextMessage.escape(sPhone)).append("</phone>");
        sb.append("<status>").append(iStatus).append("</status>");
        sb.append("</contact>");
        return sb.toString();
    }

	/**
	 * Returns an empty array if the first tag is not a start tag. If the root is not contactlist,
	 * no contacts are read, but the next tag must still close that root.
	 */
	public static Contact[] fromXMLList(KXmlParser parser)
		throws XmlPullParserException, IOException
	{
		Contact[] cl = new Contact[0];
		String sName;
		if(parser.nextTag() == KXmlParser.START_TAG)
		{
			sName = parser.getName();
			if(sName.equals("contactlist"))
			{
				// The count drives the loop, so a contactcount larger than the number of contact
				// elements makes the parser fail on the next nextTag or fromXML call.
				int iCount = getCount(parser);
				System.out.println("Contacts Count--> " + iCount);
				cl = new Contact[iCount];
				for(int i = 0; i < iCount; i++)
				{
					// Moves onto the contact's start tag; fromXML then reads its children.
					parser.nextTag();
					Contact c = new Contact();
					c.fromXML(parser);
					cl[i] = c;
				}
				
				// fromXML stops when nextTag finds the contact's end tag, so this check confirms
				// the last contact closed properly.
				if(iCount > 0) parser.require(KXmlParser.END_TAG, null, "contact");
			}
			// Moves to the closing tag of the root element, which must come next, unless a
			// contactlist with no children already stands on it.
			if(parser.getEventType() != KXmlParser.END_TAG || !parser.getName().equals(sName))
				parser.nextTag();
			parser.require(KXmlParser.END_TAG, null, sName);
		}
		return cl;
	}

    /**
     * If the next tag is an end tag, as for an empty contactlist, the method returns 0 and leaves
     * the parser on it. A first child other than contactcount is still on its start tag when
     * require runs, so require throws.
     */
    private static int getCount(KXmlParser parser)
            throws XmlPullParserException, IOException
        {
            int iCount=0;
            if(parser.nextTag() == KXmlParser.START_TAG)
            {
                String sName = parser.getName();
                parser.getText();
                if(sName.equals("contactcount"))
                    iCount=Integer.parseInt(parser.nextText());
                parser.require(KXmlParser.END_TAG, null, sName);
            }
            return iCount;
        }
    /**
     * Reads child elements until nextTag reaches the contact's end tag. Unknown children are
     * skipped with nextText, which accepts only text content and throws on nested elements. status
     * must parse as an int.
     */
    public void fromXML(KXmlParser parser)
            throws XmlPullParserException, IOException
        {
            String sName;
            while(parser.nextTag() == KXmlParser.START_TAG) 
            {
                sName = parser.getName();
                parser.getText();
                if(sName.equals("createdby"))
                {
                    setCreatorType(parser.nextText());
                } else
                if(sName.equals("type"))
                {
                    setType(parser.nextText());
                } else
                if(sName.equals("username"))
                {
                    setUserName(parser.nextText());
                } else
                if(sName.equals("fullname"))
                {
                    setFullname(parser.nextText());
                } else
                if(sName.equals("phone"))
                {
                    setPhone(parser.nextText());
                } else
                if(sName.equals("status"))
                {
                    setStatus(Integer.parseInt(parser.nextText()));
                } else
                {
                    parser.nextText();
                }
                parser.require(KXmlParser.END_TAG, null, sName);
            }
        }
}
