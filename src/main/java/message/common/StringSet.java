/*
 * Holds an ordered Vector of strings and converts between it and delimited text. add, the set
 * operations and fromDelimited reject repeats by a linear equals search through find. The addMulti
 * family, copy, toLowerCase, getTail, fromDelimitedTrim and fromDelimitedMulti keep repeats, so an
 * instance can hold duplicates, and equality and hashing tolerate them. Elements keep insertion
 * order, which toDelimited and toString reproduce.
 */
package message.common;

import java.util.Vector;

/**
 * This is basically a vector of strings where add only adds unique values.
 * Functions are used to transfer between the collection and delimited strings
 */
public class StringSet {

	private Vector vStrings;

	public StringSet() {
		vStrings = new Vector();
	}

	public StringSet(String s) {
		this();
		add(s);
	}

	public StringSet(String sA, String sB) {
		this();
		add(sA);
		add(sB);
	}

	public StringSet(String sA, String sB, String sC) {
		this();
		add(sA);
		add(sB);
		add(sC);
	}

	public StringSet(String sA, String sB, String sC, String sD) {
		// Chains through the three-argument constructor so all four values pass through add and a
		// repeat is dropped.
		this(sA, sB, sC);
		add(sD);
	}

	public StringSet(String sa[]) {
		this();
		for (int i = 0; i < sa.length; i++) {
			add(sa[i]);
		}
	}

	/**
	 * Returns the backing Vector itself, so changes made through it bypass the duplicate check in
	 * add.
	 */
	public Vector getVector() {
		return vStrings;
	}

	public boolean add(String s) {
		if (contains(s)) {
			return false;
		} else {
			vStrings.addElement(s);
			return true;
		}
	}

	public void addMulti(String s) {
		vStrings.addElement(s);
	}

	public boolean addNonEmpty(String s) {
		if (s.equals("")) {
			return false;
		} else {
			return add(s);
		}
	}

	public void addMultiNonEmpty(String s) {
		if (!s.equals("")) {
			addMulti(s);
		}
	}

	public void insert(String s, int i) {
		vStrings.insertElementAt(s, i);
	}

	public void setElementAt(String s, int i) {
		vStrings.setElementAt(s, i);
	}

	public void add(StringSet ss) {
		for (int i = 0; i < ss.size(); i++) {
			add(ss.elementAt(i));
		}
	}

	public void addMulti(StringSet ss) {
		for (int i = 0; i < ss.size(); i++) {
			addMulti(ss.elementAt(i));
		}
	}

	public void remove(String s) {
		// Only the first occurrence is removed; an element added twice with addMulti leaves one
		// copy behind.
		int i = find(s);
		if (i != -1) {
			vStrings.removeElementAt(i);
		}
	}

	public void remove(StringSet ss) {
		for (int i = 0; i < ss.size(); i++) {
			remove(ss.elementAt(i));
		}
	}

	public void remove(int i) {
		vStrings.removeElementAt(i);
	}

	/**
	 * Unlike remove, every occurrence of sOld is replaced, and sNew is not checked against
	 * existing elements.
	 */
	public void replace(String sOld, String sNew) {
		for (int i = 0; i < size(); i++) {
			if (elementAt(i).equals(sOld)) {
				setElementAt(sNew, i);
			}
		}
	}

	public StringSet copy() {
		StringSet ss = new StringSet();
		ss.addMulti(this);
		return ss;
	}

	public int indexOf(String s) {
		return find(s);
	}

	public boolean contains(String s) {
		return find(s) != -1;
	}

	public boolean contains(StringSet ss) {
		for (int i = 0; i < ss.size(); i++) {
			if (!contains(ss.elementAt(i))) {
				return false;
			}
		}
		return true;
	}

	public String elementAt(int i) {
		return (String) vStrings.elementAt(i);
	}

	public StringSet difference(StringSet ss) {
		StringSet ssDiff = new StringSet();
		for (int i = 0; i < size(); i++) {
			String s = elementAt(i);
			if (!ss.contains(s)) {
				ssDiff.add(s);
			}
		}
		return ssDiff;
	}

	public int size() {
		return vStrings.size();
	}

	public int find(String s) {
		int c = size();
		for (int i = 0; i < c; i++) {
			if (s.equals(elementAt(i))) {
				return i;
			}
		}
		return -1;
	}

	public boolean isEqual(StringSet ss) {
		// Size plus one-way containment: a,a,b and a,b,b count as equal, since both have three
		// elements and each element of the argument is found here.
		return (size() == ss.size()) && contains(ss);
	}

	public boolean equals(Object o) {
		return (o instanceof StringSet) && isEqual((StringSet) o);
	}

	/**
	 * Sets that are equal have the same size, and with repeats that is all they are sure to share.
	 */
	public int hashCode() {
		return size();
	}
	
	public String chooseRandom() {
		if (size() == 0) {
			return "";
		}
		if (size() == 1) {
			return elementAt(0);
		}
		//use a very simple random number generator based on the system clock
		int iRandom = Math.abs((int) System.currentTimeMillis()) % size();
		return elementAt(iRandom);
	}
		
	public String toString() {
		String s = "";
		int c = size();
		for (int i = 0; i < c; i++) {
			if (i != 0) {
				s += ",";
			}
			s += elementAt(i);
		}

		return s;
	}

	public String[] toArray() {
		String sa[] = new String[size()];
		vStrings.copyInto(sa);
		return sa;
	}

	public StringSet union(StringSet ss) {
		// Starts from a copy of ss, so its elements and repeats come first, then adds only this
		// set's elements not already present.
		StringSet ssU = ss.copy();
		ssU.add(this);
		return ssU;
	}

	public StringSet intersection(StringSet ss) {
		StringSet ssI = new StringSet();
		// Walks ss, so the result follows its order and a repeat in ss appears once.
		for (int i = 0; i < ss.size(); i++) {
			if (contains(ss.elementAt(i))) {
				ssI.add(ss.elementAt(i));
			}
		}
		return ssI;
	}

	public boolean intersects(StringSet ss) {
		for (int i = 0; i < ss.size(); i++) {
			if (contains(ss.elementAt(i))) {
				return true;
			}
		}
		return false;
	}

	public void empty() {
		vStrings.removeAllElements();
	}

	public boolean isEmpty() {
		return size() == 0;
	}

	public void initCap() {
		for (int i = 0; i < size(); i++) {
			String s = elementAt(i);
			setElementAt(initCap(s), i);
		}
	}

	/**
	 * Upper-cases the first character and lower-cases the rest, so hELLO becomes Hello; an empty
	 * string is returned as is.
	 */
	public static String initCap(String s) {
		if (s.equals("")) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		sb.append(Character.toUpperCase(s.charAt(0)));
		for (int i = 1; i < s.length(); i++) {
			sb.append(Character.toLowerCase(s.charAt(i)));
		}
		return sb.toString();
	}

	public StringSet toLowerCase() {
		StringSet ssLower = new StringSet();
		for (int i = 0, c = size(); i < c; i++) {
			ssLower.addMulti(elementAt(i).toLowerCase());

		}
		return ssLower;
	}

	public StringSet getTail() {
		StringSet ss = new StringSet();
		// Starts at 1, so a set of zero or one element yields an empty set.
		for (int i = 1; i < size(); i++) {
			ss.addMulti(elementAt(i));
		}
		return ss;
	}

	/**
	 * Assume all elements are different
	 */
	public String toDelimited(String sDelimiter) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < size(); i++) {
			if (i > 0) {
				sb.append(sDelimiter);
			}
			sb.append(elementAt(i));
		}
		return sb.toString();
	}

	/**
	 * Extracts all the elements split by the delimitter ignoring duplicates
	 * @param s 
	 * @param sDelimiter 
	 * @return the set of elements
	 */
	public static StringSet fromDelimited(String s, String sDelimiter) {
		StringSet ss = new StringSet();
		// Empty input gives an empty set rather than one empty element; fromDelimitedMulti has no
		// such check and returns a single empty string for it.
		if (s.equals("")) {
			return ss;
		}
		int i = 0;
		do {
			int j = s.indexOf(sDelimiter, i);
			if (j == -1) {
				// No delimiter is left, so the remainder is added and the loop ends; a trailing
				// delimiter adds an empty piece: a,,b, yields a, empty and b, the second empty
				// piece dropped as a repeat.
				ss.add(s.substring(i));
				return ss;
			}
			ss.add(s.substring(i, j));
			i = j + sDelimiter.length();
		}
		while (true);
	}

	public static StringSet fromDelimitedTrim(String s, String sDelimiter) {
		StringSet ss = fromDelimited(s, sDelimiter);
		StringSet ssTrim = new StringSet();
		for (int i = 0; i < ss.size(); i++) {
			// Repeats are dropped before trimming, not after, so a, a keeps two a entries;
			// fromDelimitedTrimUnique trims first and keeps one.
			ssTrim.addMulti(ss.elementAt(i).trim());
		}
		return ssTrim;
	}

	public static StringSet fromDelimitedTrimUnique(String s, String sDelimiter) {
		StringSet ss = fromDelimited(s, sDelimiter);
		StringSet ssTrim = new StringSet();
		for (int i = 0; i < ss.size(); i++) {
			ssTrim.add(ss.elementAt(i).trim());
		}
		return ssTrim;
	}

	public static StringSet fromDelimitedMulti(String s, String sDelimiter) {
		StringSet ss = new StringSet();
		int i = 0;
		do {
			int j = s.indexOf(sDelimiter, i);
			if (j == -1) {
				ss.addMulti(s.substring(i));
				return ss;
			}
			ss.addMulti(s.substring(i, j));
			i = j + sDelimiter.length();
		}
		while (true);
	}
}
