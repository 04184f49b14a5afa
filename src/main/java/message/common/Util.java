package message.common;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.ZipException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Small static helpers shared by the client: string checks, XML parser set-up, stream reading and
 * inflating, and logging.
 */
public class Util {

	/**
	 * Returns the index of s in sa, or -1 when it is not there.
	 */
	public static int findStringInArray(String s, String[] sa) {
		for (int i = 0; i < sa.length; i++) {
			if (sa[i].equals(s)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * True for null and for the empty string.
	 */
	public static boolean isNull(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Pads s on the left with sPrefix up to iLength characters: "5", "0", 2 gives "05".
	 */
	public static String preFixString(String s, String sPrefix, int iLength) {
		StringBuffer sb = new StringBuffer(s);
		while (sb.length() < iLength) {
			sb.insert(0, sPrefix);
		}
		return sb.toString();
	}

	/**
	 * The parser is left at the start of the document.
	 */
	public static KXmlParser createParser(String sData) throws XmlPullParserException {
		KXmlParser parser = new KXmlParser();
		parser.setInput(new StringReader(sData));
		return parser;
	}

	public static byte[] streamToBytes(InputStream is) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] byBuffer = new byte[4096];
		int iRead;
		while ((iRead = is.read(byBuffer)) != -1) {
			baos.write(byBuffer, 0, iRead);
		}
		return baos.toByteArray();
	}

	public static byte[] inflatedBytes(byte[] byDeflated) throws IOException {
		Inflater inflater = new Inflater();
		inflater.setInput(byDeflated);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] byBuffer = new byte[4096];
		try {
			while (!inflater.finished()) {
				int iInflated = inflater.inflate(byBuffer);
				if (iInflated == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					throw new ZipException("Incomplete compressed data");
				}
				baos.write(byBuffer, 0, iInflated);
			}
		} catch (DataFormatException e) {
			throw new ZipException(e.getMessage());
		} finally {
			inflater.end();
		}
		return baos.toByteArray();
	}

	/**
	 * Reads one chunk of the comet stream: its length as an int, then that many deflated bytes.
	 */
	public static byte[] streamToInflatedBytes(DataInputStream dis) throws IOException {
		byte[] byDeflated = new byte[dis.readInt()];
		dis.readFully(byDeflated);
		return inflatedBytes(byDeflated);
	}

	public static void logMessage(String sSource, String sMessage) {
		System.out.println("[" + sSource + "] " + sMessage);
	}

	public static void sleepFor(long lMillis) {
		try {
			Thread.sleep(lMillis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static String getNameValueString(String sName, String sValue) {
		return " [" + sName + ": " + sValue + "]";
	}
}
