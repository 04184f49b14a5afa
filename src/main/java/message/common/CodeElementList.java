package message.common;

import java.util.Vector;

/**
 * An ordered list of CodeElements and the code of the selected one.
 */
public class CodeElementList {

	private Vector vElements = new Vector();

	String sSelectedCode;

	public void addCodeElement(CodeElement ce) {
		vElements.addElement(ce);
	}

	public int size() {
		return vElements.size();
	}

	public CodeElement elementAt(int i) {
		return (CodeElement) vElements.elementAt(i);
	}

	public void setSelectedCode(String sSelectedCode) {
		this.sSelectedCode = sSelectedCode;
	}
}
