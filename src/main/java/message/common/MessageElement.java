package message.common;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import message.client.TextMessage;

/**
 * Extension of the CodeElement class. contains additional info about the
 * message. eg: sender, phone no, message status, and time of origin of the
 * message.
 * 
 */
public class MessageElement extends CodeElement {

	/**
	 * Send time kept in GMT, so the dates and times below read in GMT, not the device zone.
	 */
	Calendar cSent;

	String sVoceraPhoneNo;

	/**
	 * Constructs the message element
	 * 
	 * @param iSeqNo --
	 *            message seq no
	 * @param sFrom --
	 *            sender
	 * @param sPhone --
	 *            phone no
	 * @param sSubject --
	 *            message text
	 * @param iStatus --
	 *            status of the message
	 * @param iTimeStamp --
	 *            time when the message was sent
	 */
	private MessageElement(int iSeqNo, String sFrom, String sPhone,
			String sSubject, int iStatus, long iTimeStamp) {
		super(String.valueOf(iSeqNo), sFrom, sSubject);/*
														 * seq no as code,
														 * sender as name,
														 * text as description
														 */

		setType(TextMessage.getStatusString((byte) iStatus));
		this.sVoceraPhoneNo = sPhone;

		// iTimeStamp is milliseconds since the epoch, as Date expects.
		Date d = new Date(iTimeStamp);
		this.cSent = Calendar.getInstance(TimeZone.getTimeZone("GMT"));/* Time zone */
		this.cSent.setTime(d);
	}

	public MessageElement(TextMessage tm) {
		this(tm.iSeqNo, tm.sFrom, tm.sFromUserName, tm.sText, tm.byStatus,
				tm.iTimeStamp);
	}

	/**
	 * Checks if the message has an archive status
	 * 
	 * @return true if archived
	 */
	public boolean isArchived() {
		return isMessageArchived(getType());
	}

	/**
	 * Checks if the message is unread
	 * 
	 * @return true if unread
	 */
	public boolean isUnread() {
		return isUnreadMessage(getType());
	}

	/**
	 * Checks if the message is read
	 * 
	 * @return true if read
	 */
	public boolean isRead() {
		return isReadMessage(getType());
	}

	/**
	 * Any status that lacks the read status string counts as unread.
	 */
	public static boolean isUnreadMessage(String sType) {
		return !(isReadMessage(sType));
	}

	public static boolean isReadMessage(String sType) {
		// status flag 2: read
		String sStatus = TextMessage.getStatusString((byte) 2);
		// Matches when the status string appears anywhere in the type. A null type throws
		// NullPointerException.
		return (sType.indexOf(sStatus) >= 0);
	}

	/**
	 * Checks if the message is archived
	 * 
	 * @param sType -
	 *            status of the message
	 * @return true if archived
	 */
	public static boolean isMessageArchived(String sType) {
		// status flag 8: archived
		String sStatus = TextMessage
				.getStatusString((byte) 8);
		return (sType.indexOf(sStatus) >= 0);
	}

	/**
	 * Checks if the message is urgent
	 * 
	 * @param sType -
	 *            status of the message
	 * @return true if urgent
	 */
	public static boolean isUrgent(String sType) {
		// status flag 32: urgent
		String sStatus = TextMessage.getStatusString((byte) 32);
		return (sType.indexOf(sStatus) >= 0);
	}

	/**
	 * Checks if the message is urgent
	 * 
	 * @return true if urgent
	 */
	public boolean isUrgentMessage() {
		return isUrgent(getType());
	}

	/**
	 * Returns the message sent date and time in standard format
	 * 
	 * @return String M/D/YYYY H:MM AM/PM
	 */
	public String getSentDateTime() {
		return getSentDate() + " " + getSentTime();
	}

	/**
	 * Returns sent date time as Calendar
	 * 
	 * @return Calendar
	 */
	public Calendar getSentDateAsCalendar() {
		return cSent;
	}

	/**
	 * Checks if the sent date is equal to the date of the given calendar
	 * 
	 * @param c
	 *            Calendar Object
	 * @return true if year, month and day match
	 */
	public boolean equalsSentDate(Calendar c) {
		// Compares calendar fields only. c is read in its own time zone while cSent is GMT, so the
		// same instant can fall on different days.
		if ((c.get(Calendar.YEAR) == cSent.get(Calendar.YEAR))
				&& (c.get(Calendar.MONTH) == cSent.get(Calendar.MONTH))
				&& (c.get(Calendar.DAY_OF_MONTH) == cSent
						.get(Calendar.DAY_OF_MONTH))) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the message sent Date
	 * 
	 * @return M/D/YYYY
	 */
	public String getSentDate() {
		// MONTH is zero-based, hence the +1: a month field of 2 prints as 3.
		int iMonth = cSent.get(Calendar.MONTH) + 1;
		int iDay = cSent.get(Calendar.DAY_OF_MONTH);
		int iYear = cSent.get(Calendar.YEAR);

		StringBuffer sb = new StringBuffer();
		sb.append(iMonth).append("/").append(iDay).append("/").append(iYear);

		return sb.toString();
	}

	/**
	 * Returns the message sent Time in standard format
	 * 
	 * @return H:MM AM/PM
	 */
	public String getSentTime() {

		// HOUR runs 0-11 and 0 is shown as 12, so midnight prints 12:05 AM and noon 12:05 PM.
		// Minutes are padded to two digits.
		int iHour = cSent.get(Calendar.HOUR);

		iHour = ((iHour == 0) ? 12 : iHour);

		int iMinutes = cSent.get(Calendar.MINUTE);
		int iAMPM = cSent.get(Calendar.AM_PM);

		StringBuffer sb = new StringBuffer();
		sb.append(iHour).append(":");
		sb.append(Util.preFixString(String.valueOf(iMinutes), "0", 2)).append(
				" ");
		sb.append(iAMPM == Calendar.AM ? "AM" : "PM");

		return sb.toString();
	}

	public int compareTo(Object o) {
		MessageElement me = (MessageElement) o;
		// Returns 1 when this message was sent no later than o and 0 otherwise, never a
		// negative value. A non-MessageElement argument throws ClassCastException.
		if (cSent.getTime().getTime() <= me.cSent.getTime().getTime()) {
			return 1;
		}
		return 0;
	}

	/**
	 * Returns the message title of the form Message from <from> or New
	 * message/Urgent message
	 * 
	 * @return String
	 */
	public String getMessageTitle() {
		StringBuffer sbTitle = new StringBuffer();

		String sFrom = getName();
		String sQualifier = "";
		// The Urgent/New qualifier appears only when there is no sender.
		if (isUrgentMessage()) {
			sQualifier = "Urgent ";
		} else {
			sQualifier = "New ";
		}
		if (Util.isNull(sFrom)) {
			sbTitle.append(sQualifier).append("message");
		} else {
			sbTitle.append("Message from " + sFrom);
		}
		return sbTitle.toString();
	}

	/**
	 * Returns the new message description in standard format
	 * 
	 * @return String
	 */
	public String getNewMessageString() {
		StringBuffer sbMessage = new StringBuffer(getSentDateTime() + "\n");
		String sDescription = getDescription();
		if (!Util.isNull(sDescription)) {
			// Descriptions over 60 characters are cut to their first 60 plus "...". Example: 75
			// characters print as 60 followed by "...".
			sbMessage
					.append(sDescription.length() > 60 ? sDescription.substring(0, 60) + "..."
							: sDescription);
		}
		return sbMessage.toString();
	}

}
