package message.common;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The profile of the user logged in on this device, one per process. It is empty until a login
 * event sets it, and a logout event empties it again.
 */
public class VoceraProfile {

	private static VoceraProfile instance = new VoceraProfile();

	String sUserName;

	String sLogin;

	String sPassword;

	String sFullName;

	String sSite;

	String sSiteName;

	boolean bAuthRequired;

	public static void init() {
		instance = new VoceraProfile();
	}

	public static VoceraProfile getInstance() {
		return instance;
	}

	public synchronized boolean isEmptyProfile() {
		return Util.isNull(sUserName);
	}

	public synchronized void setProfile(String sUserName, String sLogin, String sPassword,
			String sFullName, String sSite, String sSiteName, boolean bAuthRequired) {
		this.sUserName = sUserName;
		this.sLogin = sLogin;
		this.sPassword = sPassword;
		this.sFullName = sFullName;
		this.sSite = sSite;
		this.sSiteName = sSiteName;
		this.bAuthRequired = bAuthRequired;
		Util.logMessage("VoceraProfile", isEmptyProfile() ? "Profile cleared" : "Profile set"
				+ Util.getNameValueString("User", sUserName) + Util.getNameValueString("Site", sSite)
				+ Util.getNameValueString("AuthReq", String.valueOf(bAuthRequired)));
	}

	/**
	 * Copies vp into this profile. A null vp empties it.
	 */
	public synchronized void setProfile(VoceraProfile vp) {
		if (vp == null) {
			vp = new VoceraProfile();
		}
		setProfile(vp.sUserName, vp.sLogin, vp.sPassword, vp.sFullName, vp.sSite, vp.sSiteName,
				vp.bAuthRequired);
	}

	public synchronized String getUserID() {
		return sUserName;
	}

	public synchronized boolean isAuthRequired() {
		return bAuthRequired;
	}

	/**
	 * The code is the URL parameter name and the name its value.
	 */
	public synchronized CodeElement getUserIdElement() {
		return new CodeElement("userid", sUserName == null ? "" : sUserName);
	}

	public synchronized CodeElement getSiteElement() {
		return new CodeElement("site", sSite == null ? "" : sSite);
	}

	/**
	 * A hex SHA-256 digest of login, password, form action, nonce and timestamp, or null when the
	 * digest is not available.
	 */
	public synchronized String getAuthenticationInfo(String sFormAction, String sNonce,
			String sTimestamp) {
		String sInfo = sLogin + ":" + sPassword + ":" + sFormAction + ":" + sNonce + ":" + sTimestamp;
		try {
			byte[] byDigest = MessageDigest.getInstance("SHA-256").digest(
					sInfo.getBytes(StandardCharsets.UTF_8));
			return String.format("%064x", new BigInteger(1, byDigest));
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}
}
