package message.common;

/**
 * A CodeElement for a contact, with its category, phone and status.
 */
public class ContactElement extends CodeElement {

	String sCategory;

	String sPhone;

	String sStatus;

	public void setCategory(String sCategory) {
		this.sCategory = sCategory;
	}

	public void setPhone(String sPhone) {
		this.sPhone = sPhone;
	}

	public void setStatus(String sStatus) {
		this.sStatus = sStatus;
	}
}
