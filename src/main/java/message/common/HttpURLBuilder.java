package message.common;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * bSSL selects https or http for both the built URLs and the HTTP client.
 */
public class HttpURLBuilder {

	public static final String sHTTPProtocol = "http";

	public static final String sHTTPSProtocol = "https";

	public static final boolean bCompressResponse = true;

	public boolean bSSL;

	/**
	 * Constructs and returns port appended to ip address.
	 * <li>Defaults port : 8080</li>
	 * <li>If port = 80 or 443, returns string empty</li>
	 * 
	 * @return ":portno" or ""
	 */
	public static String getPort() {
		// A null port means 8080, and ports "80" and "443" are left out. Only these untrimmed
		// values are dropped: " 9000" becomes ":9000".
		String sPort = IPList.getPort();

		if (sPort == null) {
			sPort = ":8080";
		} else if (sPort.equals("80") || sPort.equals("443")) {
			sPort = "";
		} else {
			sPort = ":" + sPort.trim();
		}

		return sPort;
	}

	public HttpURLBuilder(boolean bSSL) {
		this.bSSL = bSSL;
	}

	public String getProtocol() {
		return this.bSSL ? sHTTPSProtocol : sHTTPProtocol;
	}

	public String getProtocolString() {
		return getProtocol() + "://";
	}

	/**
	 * Creates and returns a url for the given ip address.
	 * 
	 * @param sIP --
	 *            the server ip address
	 * @param sBaseURL --
	 *            the base url ( eg: /controller/jsp)
	 * @param sHttpAction --
	 *            the HTTP Action
	 * @param celParameters --
	 *            the lists of parameters
	 * @return String representation of url
	 */
	public String createHttpURL(String sIP,
			String sBaseURL, String sHttpAction, CodeElementList celParameters) {

		String sURL = getProtocolString() + sIP + getPort() + sBaseURL;

		if (celParameters == null) {
			celParameters = new CodeElementList();
		}

		// Parameters, including the defaults from getPostParameters, are added only when an action
		// is given. Otherwise the bare base URL is returned.
		if (!Util.isNull(sHttpAction)) {
			sURL = sURL + "?formAction=" + sHttpAction;
			String sParameters = getPostParameters(celParameters);
			sURL = sURL + sParameters;
		}
		System.out.println("URL:" + sURL);
		return sURL;
	}

	/**
	 * Creates and returns a DefaultHttpClient. When SSL is enabled this
	 * function sets a SSLsocketfactory for the "https" protocol
	 * 
	 * @return the http client
	 * @throws Exception
	 */
	public DefaultHttpClient getHttpClient() throws Exception {

		DefaultHttpClient hc = new DefaultHttpClient();
		SchemeRegistry sr = hc.getConnectionManager().getSchemeRegistry();

		if (this.bSSL) {

			SSLContext sc = SSLContext.getInstance("TLS");
			// Null key managers and a null random source select the platform defaults. Trust comes
			// from the default trust store.
			sc.init(null, new TrustManager[] { getTrustManager() }, null);

			SSLSocketFactory sf = new SSLSocketFactory(sc);
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			// Registered as "https" on port 443, replacing the default https scheme for this
			// client only.
			Scheme sHttps = new Scheme(getProtocol(), sf, 443);

			sr.register(sHttps);

		}

		return hc;
	}

	/**
	 * Adds default post parameters like user id, site and compresresponse
	 * 
	 * @param celParameters --
	 *            optional
	 * @return - url
	 */
	public String getPostParameters(CodeElementList celParameters) {

		if (celParameters == null) {
			celParameters = new CodeElementList();
		}

		// These entries are appended to the caller's list, and each call appends them again.
		celParameters.addCodeElement(VoceraProfile.getInstance()
				.getUserIdElement());
		celParameters.addCodeElement(VoceraProfile.getInstance()
				.getSiteElement());
		celParameters.addCodeElement(new CodeElement("compressresponse",
				String.valueOf(bCompressResponse)));

		StringBuffer sbURL = new StringBuffer();
		for (int i = 0; i < celParameters.size(); i++) {
			CodeElement ce = celParameters.elementAt(i);
			// Each pair starts with "&" because createHttpURL already opened the query with
			// formAction. Only the value is encoded; the code is appended as is.
			sbURL.append("&").append(ce.getCode());
			sbURL.append("=").append(encode(ce.getName()));
		}
		return sbURL.toString();
	}

	/**
	 * Returns the first X509 trust manager from the default trust store (null KeyStore). Throws
	 * IllegalStateException if there is none or setup fails.
	 */
	public X509TrustManager getTrustManager() {
		try {
			TrustManagerFactory tmf = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			TrustManager[] tms = tmf.getTrustManagers();
			for (int i = 0; i < tms.length; i++) {
				if (tms[i] instanceof X509TrustManager) {
					return (X509TrustManager) tms[i];
				}
			}
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e.toString());
		}
		throw new IllegalStateException("No X509TrustManager available");
	}

	/**
	 * Function to convert the input string into a form which can be used in a
	 * http URL query string. Unsafe characters, which might get misinterpreted
	 * by the server are converted to a safe representation (like space to %20)
	 * 
	 * @param sUrl --
	 *            the url being converted
	 * @return returns the safe url
	 */

	public String encode(String sUrl) {
		// Only the characters listed below are percent-encoded; all others, including '?' and
		// non-ASCII, pass through. Example: "a b/c" becomes "a%20b%2Fc".
		StringBuffer urlOK = new StringBuffer();
		for (int i = 0; i < sUrl.length(); i++) {
			char ch = sUrl.charAt(i);
			switch (ch) {
			case '<':
				urlOK.append("%3C");
				break;
			case '>':
				urlOK.append("%3E");
				break;
			case '/':
				urlOK.append("%2F");
				break;
			case ' ':
				urlOK.append("%20");
				break;
			case ':':
				urlOK.append("%3A");
				break;
			case '=':
				urlOK.append("%3D");
				break;
			case '-':
				urlOK.append("%2D");
				break;
			case '+':
				urlOK.append("%2B");
				break;
			case '&':
				urlOK.append("%26");
				break;
			case '#':
				urlOK.append("%23");
				break;
			case '%':
				urlOK.append("%25");
				break;

			default:
				urlOK.append(ch);

			}
		}
		return urlOK.toString();
	}

}
