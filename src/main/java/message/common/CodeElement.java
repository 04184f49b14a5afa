/*
 * Holds four strings that are set through the constructors or setters and returned unchanged by
 * the getters; any field not set stays null. ContactElement extends it with contact fields, and
 * CodeElementList keeps instances in order.
 */
package message.common;

/**
 * A code with its name, description and type, as used in lists and URL parameters.
 */
public class CodeElement {

	String sCode;

	String sName;

	String sDescription;

	String sType;

	public CodeElement() {
	}

	public CodeElement(String sCode, String sName) {
		this.sCode = sCode;
		this.sName = sName;
	}

	/**
	 * Chains to the two-argument constructor, so sType stays null until setType is called.
	 */
	public CodeElement(String sCode, String sName, String sDescription) {
		this(sCode, sName);
		this.sDescription = sDescription;
	}

	public String getCode() {
		return sCode;
	}

	public void setCode(String sCode) {
		this.sCode = sCode;
	}

	public String getName() {
		return sName;
	}

	public void setName(String sName) {
		this.sName = sName;
	}

	public String getDescription() {
		return sDescription;
	}

	public void setDescription(String sDescription) {
		this.sDescription = sDescription;
	}

	public String getType() {
		return sType;
	}

	public void setType(String sType) {
		this.sType = sType;
	}
}
