package message.common;

import java.io.IOException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds one entity entry read from an entitylist document. Fields stay null until set, and
 * isSelected starts false.
 */
public class Entity {

	String sType;

	String sName;

	String sFullName;

	String sSiteName;

	boolean isSelected;

	public Entity() {
		
	}
	
	public void setType(String sType) {
		this.sType = sType;
	}

	public void setName(String sName) {
		this.sName = sName;
	}

	public void setFullName(String sFullName) {
		this.sFullName = sFullName;
	}

	public void setSiteName(String sSiteName) {
		this.sSiteName = sSiteName;
	}
	
	/**
	 * When Util.isNull reports the value, the entity is unselected; otherwise only the exact text
	 * "1" selects it.
	 */
	public void setSelected(String sSelected) {
		if (Util.isNull(sSelected)) {
			this.isSelected = false;
		}
		else { 
			this.isSelected = sSelected.equals("1");
		}
	}
	
	public String toString() {
		StringSet ss = new StringSet();
		ss.add(sType);
		ss.add(sName);
		ss.add(sFullName);
		ss.add(sSiteName);
		ss.add(String.valueOf(isSelected));
		return ss.toDelimited(",");
	}
	
	/**
	 * fromXMLList extracts a series of Entity Elements from a 
	 * list of Entities and returns an array of these elements.
	 * <pre>
	 *		<entitylist>
	 *			<entitycount>2</entitycount>
	 *			<entity>
	 *				<name>user.one</name>
	 *				<fullname>User One</fullname>
	 *				<sitename>Main Site</sitename>
	 *				<type>1</type>
	 *				<selected>1</selected>
	 *			</entity>
	 *			<entity>
	 *				<name>Test Group</name>
	 *				<fullname>Test Group</fullname>
	 *				<sitename>Main Site</sitename>
	 *				<type>2</type>
	 *				<selected>0</selected>
	 *			</entity>
	 *		</entitylist> 
	 *				
	 * </pre>
	 * @param parser
	 * @return the parsed entities, empty if the list is missing
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public static Entity[] fromXMLList(KXmlParser parser)
		throws XmlPullParserException, IOException { 

		// Returned unchanged when the next tag is an end tag or is not entitylist, so callers get
		// an array, never null.
		Entity[] el = {};
		
		if (parser.nextTag() == XmlPullParser.START_TAG) {
			String sName = parser.getName();
			if (sName.equals("entitylist")) {
				// entitycount must come first: its value sizes the array and alone decides how
				// many entity elements the loop reads.
				int iCount = Entity.getCount(parser);
				
				System.out.println("Entity Count--> " + iCount);
				el = new Entity[iCount];
				
				for (int i=0; i<iCount; i++) {
					// Moves onto the entity start tag. fromXML then leaves the parser on that
					// entity's end tag.
					parser.nextTag();
					Entity e = new Entity();
					e.fromXML(parser);
					el[i] = e;
				}
				// With zero entities the parser still sits on the entitycount end tag, so the
				// entity check would not hold.
				if (iCount > 0) {
					parser.require(XmlPullParser.END_TAG, null, "entity");
				}
			}
			// An entitylist with no children already stands on its end tag.
			if (parser.getEventType() != XmlPullParser.END_TAG || !parser.getName().equals(sName)) {
				parser.nextTag();
			}
			parser.require(XmlPullParser.END_TAG, null, sName);
		}
		return el;
	}

	/**
	 * Reads the entitycount element.
	 * 
	 * @param parser
	 * @return the entity count, 0 if not present
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private static int getCount(KXmlParser parser) throws XmlPullParserException,
			IOException {
		int iCount = 0;
		if (parser.nextTag() == XmlPullParser.START_TAG) {
			String sName = parser.getName();
			parser.getText();
			if (sName.equals("entitycount")) {
				// nextText leaves the parser on the entitycount end tag checked below. A
				// non-numeric count throws NumberFormatException.
				iCount = Integer.parseInt(parser.nextText());
			}
			parser.require(XmlPullParser.END_TAG, null, sName);
		}
		return iCount;
	}
	
	public void fromXML(KXmlParser parser)
		throws XmlPullParserException, IOException {
		// Reads child elements until the entity end tag. An unknown child tag is read as text and
		// dropped.
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			String sName = parser.getName();
			parser.getText();

			if (sName.equals("name")) {
				setName(parser.nextText());
			} else if (sName.equals("type")) {
				setType(parser.nextText());
			} else if (sName.equals("fullname")) {
				setFullName(parser.nextText());
			} else if (sName.equals("sitename")) {
				setSiteName(parser.nextText());
			} else if (sName.equals("selected")){
				setSelected(parser.nextText());
			}
			else {
				parser.nextText();
			}
			parser.require(XmlPullParser.END_TAG, null, sName);
		}
	}

	/**
	 * Name becomes the code, full name the name and site name the description. If several entities
	 * are selected, the last one becomes the selected code.
	 */
	public static CodeElementList getContactElementList(Entity[] el) {
		CodeElementList cel = new CodeElementList();
		for (int i=0; i<el.length; i++) {
			ContactElement ce = new ContactElement();
			ce.setType(el[i].sType);
			ce.setCode(el[i].sName);
			ce.setName(el[i].sFullName);
			ce.setDescription(el[i].sSiteName);
			cel.addCodeElement(ce);
			if (el[i].isSelected) {
				cel.setSelectedCode(ce.getCode());
			}
		}
		return cel;
	}
	
}
