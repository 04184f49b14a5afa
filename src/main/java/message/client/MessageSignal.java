/*
 * Converts messaging-server events between XML and typed signal objects, and applies some of them
 * to client state. Each signal carries an integer event code and is written as
 * <event><eventid>code</eventid>payload</event>. The static readXML reads the eventid and hands
 * the parser, still inside the event, to the matching nested class's readXML, which reads the
 * payload. Each nested class keeps its own payload fields, renders them through getMoreInfo for
 * the log lines, and writes them back with toXML. Login, logout and cluster-IP signals apply
 * themselves in dispatch to VoceraProfile or IPList.
 */
package message.client;

import java.io.IOException;
import java.util.Vector;

import message.common.IPList;
import message.common.Util;
import message.common.VoceraProfile;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

public class MessageSignal {

  /**
   * Leaves iCode at its default of 0, so getName on such an instance returns "None".
   */
  public MessageSignal() {
    try {
      jbInit();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }

  }

  /**
   * The codes double as indexes into saNames in getName. Ping's -1 has no entry there, so getName
   * is only usable for codes 0 to 22.
   */
  public static final int siPing = -1;
  public static final int siInfo = 1;
  public static final int siClear = 2;
  public static final int siMessages = 3;
  public static final int siIncomingMessage = 4;
  public static final int siDeleteMessage = 5;
  public static final int siChangeMessageStatus = 6;
  public static final int siSendMessage = 7;
  public static final int siMessageResponse = 8;
  public static final int siExit = 9;
  public static final int siLogin = 10;
  public static final int siLogout = 11;
  public static final int siError = 12;
  public static final int siTextMessageList = 13;
  public static final int siNotifyChangeMessageStatus = 14;
  public static final int siNotifyDeleteMessage = 15;
  public static final int siContactList = 16;
  public static final int siPreTimeout = 17;
  public static final int siTimeout = 18;
  public static final int siClusterIPList = 19;
  public static final int siOperationStatus = 20;
  public static final int siRegister = 21;
  public static final int siQuickNoteList = 22;

  /**
   * Position i holds the display name for code i. Entry 0 names the default code, and entries 1 to
   * 22 follow the si constants in order, so a new code needs its name at the same index.
   */
  private static final String[] saNames = new String[] {
      "None",
      "Info",
      "Clear",
      "Messages",
      "IncomingMessage",
      "DeleteMessage",
      "ChangeMessageStatus",
      "SendMessage",
      "MessageResponse",
      "Exit",
      "Login",
      "Logout",
      "Error",
      "TextMessageList",
      "NotifyChangeMessageStatus",
      "NotifyDeleteMessage",
      "ContactList",
      "PreTimeout",
      "Timeout",
      "ClusterIPList",
      "OperationStatus",
      "Register",
      "QuickNoteList"
  };

  /**
   * Set through super(code) by each subclass constructor. The subclasses' toXML methods write it
   * out as the eventid.
   */
  protected int iCode;

  public MessageSignal(int iCode) {
    this.iCode = iCode;
  }

  public int getCode() {
    return iCode;
  }

  /**
   * The base class has no subtype. ErrorSignal overrides this to expose its error type, so callers
   * can tell error kinds apart without casting.
   */
  public int getSubtype() {
    return 0;
  }

  /**
   * Looks the name up by code: for example code 7 gives "SendMessage" and code 22 gives
   * "QuickNoteList".
   */
  public String getName() {
    return saNames[iCode];
  }

  /**
   * Subclasses override this to supply the detail text that readXML appends after "Done ...-" in
   * its log line.
   */
  public String getMoreInfo() {
    return "";
  }

  /**
   * The parser must be positioned on the <event> start tag. Each child's text is read with
   * nextText, which also moves the parser to that child's end tag. Any child read before eventid
   * must therefore hold only text, or nextText throws.
   */
  public static MessageSignal readXML(KXmlParser parser) throws XmlPullParserException, IOException {
    parser.require(KXmlParser.START_TAG, null, "event");

    while (parser.nextTag() == KXmlParser.START_TAG) {
      String sName = parser.getName();
      String sValue = parser.nextText();
      // Once a known code is read, the parser sits on </eventid>, and the chosen subclass reader
      // consumes the remaining siblings up to </event>. A non-numeric eventid makes parseInt throw
      // NumberFormatException.
      if (sName.equals("eventid")) {
        int iEventCode = Integer.parseInt(sValue);
        // Codes with no case here, such as 3 (Messages) or 7 (SendMessage), fall out of the
        // switch, and the loop goes on to the next sibling element.
        switch (iEventCode) {
          case siPing:
            MessageSignal msPing = PingSignal.readXML(parser);
            Util.logMessage("MessageSignal", "Done PingSignal-" + msPing.getMoreInfo());
            return msPing;

          case siIncomingMessage:
            MessageSignal msIncoming = IncomingMessageSignal.readXML(parser);
            Util.logMessage("MessageSignal", "Done IncomingMessageSignal-" + parser.getName());
            return msIncoming;

          case siLogin:
            MessageSignal msLogin = LoginSignal.readXML(parser);
            Util.logMessage("MessageSignal", "Done LoginSignal-" + msLogin.getMoreInfo());
            return msLogin;

          case siLogout:
            MessageSignal msLogout = LogoutSignal.readXML(parser);
            Util.logMessage("MessageSignal", "Done LogoutSignal-" + msLogout.getMoreInfo());
            return msLogout;

          case siError:
            MessageSignal msError = ErrorSignal.readXML(parser);
            Util.logMessage("MessageSignal", "Done ErrorSignal-" + msError.getMoreInfo());
            return msError;

          case siTextMessageList:
            MessageSignal msMessageListSignal = TextMessageListSignal.readXML(parser);
            Util.logMessage("MessageSignal", "Done TextMessageListSignal-" + msMessageListSignal.getMoreInfo());
            return msMessageListSignal;

          case siNotifyChangeMessageStatus:
            MessageSignal msNotifyChangeMessageStatus = NotifyChangeMessageStatusSignal.readXML(parser);
            Util.logMessage("MessageSignal",
                            "Done NotifyChangeMessageStatus-" +
                            msNotifyChangeMessageStatus.getMoreInfo());
            return msNotifyChangeMessageStatus;

          case siNotifyDeleteMessage:
            MessageSignal msNotifyDeleteMessageSignal = NotifyDeleteMessageSignal.readXML(parser);
            Util.logMessage("MessageSignal", "Done NotifyDeleteMessage-" +
                            msNotifyDeleteMessageSignal.getMoreInfo());
            return msNotifyDeleteMessageSignal;

          case siContactList:
            MessageSignal msContactListSignal = ContactListSignal.readXML(parser);
            Util.logMessage("MessageSignal", "Done Reading ContactList-" +
                            msContactListSignal.getMoreInfo());
            return msContactListSignal;

          case siPreTimeout:
            MessageSignal msPreTimeout = PreTimeoutSignal.readXML(parser);
            Util.logMessage("MessageSignal", "Done PreTimeoutSignal-" + msPreTimeout.getMoreInfo());
            return msPreTimeout;

          case siTimeout:
            MessageSignal msTimeout = TimeoutSignal.readXML(parser);
            Util.logMessage("MessageSignal", "Done TimeoutSignal-" + msTimeout.getMoreInfo());
            return msTimeout;

          case siClusterIPList:
            MessageSignal msClusterIPListSignal = ClusterIPListSignal.readXML(parser);
            Util.logMessage("MessageSignal", "Done ClusterIPListSignal-" + msClusterIPListSignal.getMoreInfo());
            return msClusterIPListSignal;

          case siOperationStatus:
            MessageSignal msOperationStatus = OperationStatusSignal.readXML(parser);
            Util.logMessage("MessageSignal", "Done OperationStatusSignal-" + msOperationStatus.getMoreInfo());
            return msOperationStatus;

          case siRegister:
            MessageSignal msRegister = RegisterSignal.readXML(parser);
            Util.logMessage("MessageSignal", "Done RegisterSignal-" + msRegister.getMoreInfo());
            return msRegister;

          case siQuickNoteList:
            MessageSignal msQuickNoteList = QuickNoteListSignal.readXML(parser);
            Util.logMessage("MessageSignal", "Done QuickNoteList-" + msQuickNoteList.getMoreInfo());
            return msQuickNoteList;
        }
      }
    }
    // Reached when </event> arrives without an eventid this switch handles.
    return null;
  }

  public static MessageSignal createPingSignal() {
    return new PingSignal();
  }

  /**
   * User details carried by a login event, read from and written to a <loginuser> element. The
   * no-arg constructor leaves every string empty and bAuthRequired false, and the five-argument
   * constructor always leaves the password empty.
   */
  static class LoggedUser {
    String sUserName;
    String sLogin;
    String sPassword;
    String sFullName;
    String sSite;
    String sSiteName;
    boolean bAuthRequired;

    public LoggedUser() {
      sUserName = "";
      sLogin = "";
      sPassword = "";
      sFullName = "";
      sSite = "";
      sSiteName = "";
    }

    public LoggedUser(String sUserName, String sLogin, String sFullName, String sSite,
                      String sSiteName) {
      this.sUserName = sUserName;
      this.sLogin = sLogin;
      this.sPassword = "";
      this.sFullName = sFullName;
      this.sSite = sSite;
      this.sSiteName = sSiteName;
    }

    /**
     * Expects the parser on <loginuser>, and returns once nextTag reaches </loginuser>. Children
     * with unknown names have their text skipped, and fields whose tags are absent keep their
     * prior values.
     */
    public void fromXML(KXmlParser parser) throws XmlPullParserException, IOException {
      while (parser.nextTag() == KXmlParser.START_TAG) {
        String sName = parser.getName();

        if (sName.equals("username")) {
          sUserName = parser.nextText();
        } else if (sName.equals("login")) {
          sLogin = parser.nextText();
        } else if (sName.equals("password")) {
          sPassword = parser.nextText();
        } else if (sName.equals("fullname")) {
          sFullName = parser.nextText();
        } else if (sName.equals("site")) {
          sSite = parser.nextText();
        } else if (sName.equals("sitename")) {
          sSiteName = parser.nextText();
        } else if (sName.equals("authrequired")) {
          // Any text other than "true" in any letter case, including an empty element, sets the
          // flag to false.
          bAuthRequired = parser.nextText().equalsIgnoreCase("true");
        } else {
          parser.nextText();
        }
        // Confirms that nextText left the parser on this child's own end tag before the loop looks
        // for the next sibling.
        parser.require(KXmlParser.END_TAG, null, sName);

      }
    }

    /**
     * Writes the same tag names that fromXML reads, including the password, so a LoggedUser can be
     * written and read back field for field.
     */
    public String toXML() {
      StringBuffer sb = new StringBuffer();
      sb.append("<loginuser>");
      sb.append("<username>").append(sUserName).append("</username>");
      sb.append("<login>").append(sLogin).append("</login>");
      sb.append("<password>").append(sPassword).append("</password>");
      sb.append("<fullname>").append(sFullName).append("</fullname>");
      sb.append("<site>").append(sSite).append("</site>");
      sb.append("<sitename>").append(sSiteName).append("</sitename>");
      sb.append("<authrequired>").append(bAuthRequired).append("</authrequired>");
      sb.append("</loginuser>");

      return sb.toString();
    }
  }

  /**
   * Carries the cluster's server list as one opaque string, which dispatch passes straight to
   * IPList.
   */
  static class ClusterIPListSignal extends MessageSignal {
    String sClusterIPList;

    /**
     * Used only by readXML, which starts from an empty list and fills it in while parsing.
     */
    private ClusterIPListSignal() {
      this("");
    }

    public ClusterIPListSignal(String sClusterIPList) {
      super(siClusterIPList);
      this.sClusterIPList = sClusterIPList;
    }

    public String getMoreInfo() {
      return Util.getNameValueString("IPs", sClusterIPList);
    }

    public String toXML() {
      StringBuffer sb = new StringBuffer();

      sb.append("<event>");
      sb.append("<eventid>").append(getCode()).append("</eventid>");

      sb.append("<clusteriplist>");
      sb.append("<clusterips>").append(sClusterIPList).append("</clusterips>");
      sb.append("</clusteriplist>");

      sb.append("</event>");

      return sb.toString();
    }

    /**
     * Called after the eventid has been read. Only a <clusteriplist> sibling is parsed, and if
     * none arrives before </event> the signal keeps an empty list.
     */
    public static MessageSignal readXML(KXmlParser parser) throws XmlPullParserException, IOException {
      ClusterIPListSignal cs = new ClusterIPListSignal();

      while (parser.nextTag() == KXmlParser.START_TAG) {
        String sName = parser.getName();

        if (sName.equals("clusteriplist")) {
          // populateAttributes stops when nextTag returns the </clusteriplist> end tag, which this
          // require then checks.
          populateAttributes(parser, cs);
          parser.require(KXmlParser.END_TAG, null, sName);
        }
      }
      return cs;
    }

    private static void populateAttributes(KXmlParser parser, ClusterIPListSignal cs) throws XmlPullParserException, IOException {
      while (parser.nextTag() == KXmlParser.START_TAG) {
        String sName = parser.getName();
        parser.getText();

        if (sName.equals("clusterips")) {
          // Only the <clusterips> child is kept, and the text of any other child is consumed and
          // dropped.
          cs.sClusterIPList = parser.nextText();
        }
        else {
          parser.nextText();
        }

        parser.require(KXmlParser.END_TAG, null, sName);
      }
    }

    /**
     * Replaces the server list with the one the message server sent.
     */
    public void dispatch()
    {
      try {
        // IPList.setIPList may throw IOException. That exception is printed here and not passed to
        // the caller.
        IPList.setIPList(sClusterIPList);
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Carries the quick-note list as a single string, and its dispatch does nothing.
   */
  static class QuickNoteListSignal extends MessageSignal {
    String sQuickNoteList;

    private QuickNoteListSignal() {
      this("");
    }

    public QuickNoteListSignal(String sQuickNoteList) {
      super(siQuickNoteList);
      this.sQuickNoteList = sQuickNoteList;
    }

    public String getMoreInfo() {
      // Wraps the list in brackets for the log, so "abc" becomes " [abc]".
      return " [" + sQuickNoteList + "]";
    }

    public String toXML() {
      StringBuffer sb = new StringBuffer();

      sb.append("<event>");
      sb.append("<eventid>").append(getCode()).append("</eventid>");

      sb.append("<quicknotelist>");
      sb.append("<quicknotes>").append(sQuickNoteList).append("</quicknotes>");
      sb.append("</quicknotelist>");

      sb.append("</event>");

      return sb.toString();
    }

    /**
     * Takes the whole text content of <quicknotelist> as the list, read with nextText. That
     * element must therefore contain text only, and any other sibling's text is discarded.
     */
    public static MessageSignal readXML(KXmlParser parser) throws XmlPullParserException, IOException {
      QuickNoteListSignal qnl = new QuickNoteListSignal();

      while (parser.nextTag() == KXmlParser.START_TAG) {
        String sName = parser.getName();

        if (sName.equals("quicknotelist")) {
          qnl.sQuickNoteList = parser.nextText();
        }
        else {
          parser.nextText();
        }
        parser.require(KXmlParser.END_TAG, null, sName);
      }
      return qnl;
    }

    public void dispatch()
    {

    }

  }

  /**
   * Wraps one TextMessage that arrives inside an event.
   */
  static class IncomingMessageSignal extends MessageSignal {
    TextMessage tm;

    public IncomingMessageSignal(TextMessage tm) {
      super(siIncomingMessage);
      this.tm = tm;
    }

    public static MessageSignal readXML(KXmlParser parser) throws XmlPullParserException, IOException {
      // Starts from a default TextMessage, so an event without a <textmessage> child still yields
      // a signal.
      TextMessage tmIncoming = new TextMessage();
      while (parser.nextTag() == KXmlParser.START_TAG) {
        String sName = parser.getName();

        if (sName.equals("textmessage")) {
          tmIncoming = TextMessage.fromXML(parser);
        }
        // TextMessage.fromXML is expected to leave the parser on </textmessage>. For any other
        // child name the parser is still on its start tag, so this require throws.
        parser.require(KXmlParser.END_TAG, null, sName);
      }
      return new IncomingMessageSignal(tmIncoming);
    }

    public String getMoreInfo() {
      // Builds the log text from the message's sequence number and its status as rendered by
      // TextMessage.getStatusString.
      return Util.getNameValueString("SeqNo", "" + tm.iSeqNo) +
          Util.getNameValueString(
              "Status",
              "" + TextMessage.getStatusString(tm.byStatus));
    }

    public String toXML() {
      StringBuffer sb = new StringBuffer();

      sb.append("<event>");
      sb.append("<eventid>").append(siIncomingMessage).append("</eventid>");

      sb.append(tm.toXML());

      sb.append("</event>");

      return sb.toString();
    }

    public void dispatch()
    {

    }
  }

  /**
   * Reports that the message with sequence number iSeqNo changed to status iStatus. Both values
   * default to 0 when absent.
   */
  static class NotifyChangeMessageStatusSignal
      extends MessageSignal {
    int iStatus;
    int iSeqNo;

    private NotifyChangeMessageStatusSignal() {
      this(0, 0);
    }

    public NotifyChangeMessageStatusSignal(int iSeqNo, int iStatus) {
      super(siNotifyChangeMessageStatus);
      this.iSeqNo = iSeqNo;
      this.iStatus = iStatus;
    }

    public String getMoreInfo() {
      return Util.getNameValueString("SeqNo", "" + iSeqNo) +
          Util.getNameValueString("Status", "" + iStatus);
    }

    public static MessageSignal readXML(KXmlParser parser)
        throws XmlPullParserException, IOException {
      NotifyChangeMessageStatusSignal cs = new NotifyChangeMessageStatusSignal();

      // Only <notifychangetextmessage> is accepted as a child. For any other name the parser is
      // still on the start tag, and the require on the following line throws.
      while (parser.nextTag() == KXmlParser.START_TAG) {
        String sName = parser.getName();

        if (sName.equals("notifychangetextmessage")) {
          populateAttributes(parser, cs);
          parser.require(KXmlParser.END_TAG, null, sName);
        }
        // After a matched child, the parser is already on its end tag, so this second check passes
        // without moving the parser.
        parser.require(KXmlParser.END_TAG, null, sName);
      }

      return cs;
    }

    private static void populateAttributes(KXmlParser parser,
                                           NotifyChangeMessageStatusSignal cs) throws
        XmlPullParserException, IOException {
      while (parser.nextTag() == KXmlParser.START_TAG) {
        String sName = parser.getName();
        parser.getText();
        if (sName.equals("seqno")) {
          // A blank or non-numeric seqno or status makes parseInt throw NumberFormatException, and
          // the whole event read fails.
          cs.iSeqNo = Integer.parseInt(parser.nextText());
        }
        else if (sName.equals("status")) {
          cs.iStatus = Integer.parseInt(parser.nextText());
        }
        else {
          parser.nextText();
        }
        parser.require(KXmlParser.END_TAG, null, sName);
      }
    }

    public String toXML() {
      StringBuffer sb = new StringBuffer();

      sb.append("<event>");
      sb.append("<eventid>").append(getCode()).append("</eventid>");

      sb.append("<notifychangetextmessage>");
      sb.append("<seqno>").append(iSeqNo).append("</seqno>");
      sb.append("<status>").append(iStatus).append("</status>");
      sb.append("</notifychangetextmessage>");
      sb.append("</event>");

      return sb.toString();
    }

    public void dispatch()
    {

    }
  }

  /**
   * Reports deletion of the message with sequence number iSeqNo, which defaults to 0 when the
   * element is absent.
   */
  static class NotifyDeleteMessageSignal
      extends MessageSignal {
    int iSeqNo;

    private NotifyDeleteMessageSignal() {
      this(0);
    }

    public NotifyDeleteMessageSignal(int iSeqNo) {
      super(siNotifyDeleteMessage);
      this.iSeqNo = iSeqNo;
    }

    public String getMoreInfo() {
      return Util.getNameValueString("SeqNo", "" + iSeqNo);
    }

    public static MessageSignal readXML(KXmlParser parser)
        throws XmlPullParserException, IOException {
      NotifyDeleteMessageSignal ds = new NotifyDeleteMessageSignal();

      while (parser.nextTag() == KXmlParser.START_TAG) {
        String sName = parser.getName();

        // Works like NotifyChangeMessageStatusSignal.readXML: only <notifydeletetextmessage> is
        // accepted, and any other child makes the require after the if throw.
        if (sName.equals("notifydeletetextmessage")) {
          populateAttributes(parser, ds);
          parser.require(KXmlParser.END_TAG, null, sName);
        }
        parser.require(KXmlParser.END_TAG, null, sName);
      }

      return ds;
    }

    private static void populateAttributes(KXmlParser parser,
                                           NotifyDeleteMessageSignal ds) throws
        XmlPullParserException, IOException {
      while (parser.nextTag() == KXmlParser.START_TAG) {
        String sName = parser.getName();
        parser.getText();
        if (sName.equals("seqno")) {
          ds.iSeqNo = Integer.parseInt(parser.nextText());
        }
        else {
          parser.nextText();
        }
        parser.require(KXmlParser.END_TAG, null, sName);
      }
    }

    public String toXML() {
      StringBuffer sb = new StringBuffer();

      sb.append("<event>");
      sb.append("<eventid>").append(getCode()).append("</eventid>");

      sb.append("<notifydeletetextmessage>");
      sb.append("<seqno>").append(iSeqNo).append("</seqno>");
      sb.append("</notifydeletetextmessage>");
      sb.append("</event>");

      return sb.toString();
    }

    public void dispatch()
    {

    }
  }

  /**
   * Holds the messages of one <textmessagelist> in the order they arrived.
   */
  static class TextMessageListSignal extends MessageSignal {
    TextMessage[] tms;

    public TextMessageListSignal(TextMessage[] tms) {
      super(siTextMessageList);
      this.tms = tms;
    }

    public void dispatch()
    {

    }

    public static MessageSignal readXML(KXmlParser parser) throws XmlPullParserException, IOException {
      // Starts with an empty array, so an event without a list gives a signal with zero messages.
      TextMessage[] ctm = new TextMessage[0];

      while (parser.nextTag() == KXmlParser.START_TAG) {
        String sName = parser.getName();

        if (sName.equals("textmessagelist")) {
          // The declared count decides how many <textmessage> elements are read. With count 2,
          // getMessageCount leaves the parser on </messagecount>. Each nextTag then steps to the
          // next <textmessage>, and fromXML leaves the parser on its end tag, twice. A count
          // larger than the real number of messages makes fromXML start on an end tag, and a
          // smaller one leaves an extra start tag where the require expects </textmessagelist>.
          int iMessageCount = getMessageCount(parser);
          System.out.println(iMessageCount + "--> " + iMessageCount);
          Vector vMessages = new Vector();
          for (int i = 0; i < iMessageCount; i++) {
            parser.nextTag();
            TextMessage tm = TextMessage.fromXML(parser);
            vMessages.addElement(tm);
          }
          ctm = new TextMessage[vMessages.size()];
          vMessages.copyInto(ctm);
          // The parser is only on a </textmessage> if at least one message was read. With zero
          // messages it is still on </messagecount>.
          if (iMessageCount > 0) {
            parser.require(KXmlParser.END_TAG, null, "textmessage");
          }
        }
        // Steps to the closing tag of the current child. For a child other than the list, this
        // means the child must be empty.
        parser.nextTag();
        parser.require(KXmlParser.END_TAG, null, sName);
      }

      return new TextMessageListSignal(ctm);
    }

    public String getMoreInfo() {
      return Util.getNameValueString("TextMessageCount", "" + tms.length);
    }

    public String toXML() {
      StringBuffer sb = new StringBuffer();

      sb.append("<event>");
      sb.append("<eventid>").append(getCode()).append("</eventid>");

      sb.append("<textmessagelist>");
      // Writes messagecount before the messages, because the reader needs the count first to know
      // how many elements to read.
      sb.append("<messagecount>").append(tms.length).append("</messagecount>");

      for (int i = 0; i < tms.length; i++) {
        sb.append(tms[i].toXML());
      }
      sb.append("</textmessagelist>");

      sb.append("</event>");

      return sb.toString();
    }

    /**
     * The first child of the list must be <messagecount>. Any other first element leaves the
     * parser on a start tag, and the require throws. The method returns 0 only if nextTag finds an
     * end tag right away.
     */
    private static int getMessageCount(KXmlParser parser) throws XmlPullParserException, IOException {
      int iMessageCount = 0;
      if (parser.nextTag() == KXmlParser.START_TAG) {
        String sName = parser.getName();
        parser.getText();
        if (sName.equals("messagecount")) {
          iMessageCount = Integer.parseInt(parser.nextText());
        }
        parser.require(KXmlParser.END_TAG, null, sName);
      }
      return iMessageCount;
    }
  }

  /**
   * Error event that carries a message and a numeric type. readXML turns types 0 and 1 into
   * SystemErrorSignal and ConnectionErrorSignal.
   */
  public static class ErrorSignal extends MessageSignal {

    String sErrorMessage;
    int iType;

    public static final int etSystem = 0;
    public static final int etApplication = 1;

    /**
     * Used by readXML. The default type 0 is etSystem, so an error with no <type> element becomes
     * a system error.
     */
    private ErrorSignal() {
      this(0, "");
    }

    public ErrorSignal(int iType, String sErrorMessage) {
      super(siError);
      this.iType = iType;
      this.sErrorMessage = sErrorMessage;
    }

    public int getSubtype() {
      return iType;
    }

    public String getErrorMessage() {
      return sErrorMessage;
    }

    public static MessageSignal readXML(KXmlParser parser)
        throws XmlPullParserException, IOException {
      ErrorSignal es = new ErrorSignal();

      // Only the <error> child is parsed. Its populateAttributes leaves the parser on </error>,
      // and the loop ends at </event>.
      while (parser.nextTag() == KXmlParser.START_TAG) {
        String sName = parser.getName();

        if (sName.equals("error")) {
          populateAttributes(parser, es);
          parser.require(KXmlParser.END_TAG, null, sName);
        }
      }

      // A missing type keeps the default 0, so such an error becomes a SystemErrorSignal. Types 0
      // and 1 are replaced by their subclasses, and any other value stays a plain ErrorSignal.
      switch (es.iType) {
        case etSystem:
          return new SystemErrorSignal(es.sErrorMessage);
        case etApplication:
          return new ConnectionErrorSignal(es.sErrorMessage);
      }

      return es;
    }

    private static void populateAttributes(KXmlParser parser,
                                           ErrorSignal es) throws
        XmlPullParserException, IOException {
      while (parser.nextTag() == KXmlParser.START_TAG) {
        String sName = parser.getName();
        parser.getText();

        if (sName.equals("errormessage")) {
          es.sErrorMessage = parser.nextText();

        }
        else if (sName.equals("type")) {
          // A blank or non-numeric type throws NumberFormatException from parseInt.
          es.iType = Integer.parseInt(parser.nextText());
        }
        else {
          parser.nextText();
        }
        parser.require(KXmlParser.END_TAG, null, sName);
      }
    }

    public void dispatch() {}

    public String toXML() {
      StringBuffer sb = new StringBuffer();

      sb.append("<event>");
      sb.append("<eventid>").append(siError).append("</eventid>");

      sb.append("<error>");
      sb.append("<errormessage>").append(sErrorMessage).append("</errormessage>");
      sb.append("<type>").append(iType).append("</type>");
      sb.append("</error>");
      sb.append("</event>");

      return sb.toString();
    }
  }

  /**
   * Result of an operation, reusing the error layout of an errormessage plus a numeric type. Type
   * 0 means success.
   */
  public static class OperationStatusSignal extends MessageSignal {

    String sErrorMessage;
    int iType;

    public static final int rtSuccess = 0;
    public static final int rtFailure = 1;

    /**
     * Defaults to type 0, so a status event with no <type> element reads as a success.
     */
    private OperationStatusSignal() {
      this(0, "");
    }

    public OperationStatusSignal(int iType, String sErrorMessage) {
      super(siOperationStatus);
      this.iType = iType;
      this.sErrorMessage = sErrorMessage;
    }

    /**
     * Only an exact 0 counts as success. For example, <type>1</type> or <type>5</type> both make
     * this return false.
     */
    public boolean isSuccess() {
      return iType == rtSuccess;
    }

    public String getErrorMessage() {
      return sErrorMessage;
    }

    public static MessageSignal readXML(KXmlParser parser) throws
        XmlPullParserException, IOException {
      OperationStatusSignal oss = new OperationStatusSignal();

      while (parser.nextTag() == KXmlParser.START_TAG) {
        String sName = parser.getName();

        // The <operationstatus> child is parsed field by field. Once populateAttributes returns,
        // the parser is on </operationstatus>.
        if (sName.equals("operationstatus")) {
          populateAttributes(parser, oss);
          parser.require(KXmlParser.END_TAG, null, sName);
        }
      }
      return oss;
    }

    private static void populateAttributes(KXmlParser parser,
                                           OperationStatusSignal oss) throws
        XmlPullParserException, IOException {
      while (parser.nextTag() == KXmlParser.START_TAG) {
        String sName = parser.getName();
        parser.getText();

        if (sName.equals("errormessage")) {
          oss.sErrorMessage = parser.nextText();

        }
        else if (sName.equals("type")) {
          oss.iType = Integer.parseInt(parser.nextText());
        }
        else {
          parser.nextText();
        }
        parser.require(KXmlParser.END_TAG, null, sName);
      }
    }

    public void dispatch() {}

    public String toXML() {
      StringBuffer sb = new StringBuffer();

      sb.append("<event>");
      sb.append("<eventid>").append(getCode()).append("</eventid>");

      sb.append("<operationstatus>");
      sb.append("<errormessage>").append(sErrorMessage).append("</errormessage>");
      sb.append("<type>").append(iType).append("</type>");
      sb.append("</operationstatus>");
      sb.append("</event>");

      return sb.toString();
    }
  }

  /**
   * Error of type etSystem. The constructor also prints the message to standard output each time
   * one is created.
   */
  public static class SystemErrorSignal extends ErrorSignal {
    public SystemErrorSignal(String sErrorMessage) {
      super(ErrorSignal.etSystem, sErrorMessage);
      System.out.println("SystemErrorSignal: " + sErrorMessage);

    }
    public void dispatch()
    {

    }

  }

  /**
   * Error of type etApplication. getMoreInfo returns the bare message, so the log line shows the
   * message text itself.
   */
  static class ConnectionErrorSignal extends ErrorSignal {

    public ConnectionErrorSignal(String sErrorMessage) {
      super(ErrorSignal.etApplication, sErrorMessage);
    }
    public String getMoreInfo()
    {
      return sErrorMessage;
    }

    public void dispatch()
    {

    }


  }

  /**
   * Names the user being logged out, and its dispatch clears the current profile.
   */
  static class LogoutSignal extends MessageSignal {
    String sUserName;

    public LogoutSignal(String sUserName) {
      super(siLogout);
      this.sUserName = sUserName;
    }

    public String getMoreInfo() {
      return Util.getNameValueString("User", sUserName);
    }

    /**
     * The user name is taken from the first child of <logoutuser>, whatever that child's tag is.
     */
    public static MessageSignal readXML(KXmlParser parser) throws XmlPullParserException, IOException {
      String sUserName = "";
      while (parser.nextTag() == KXmlParser.START_TAG) {
        String sName = parser.getName();

        if (sName.equals("logoutuser")) {
          parser.nextTag();
          String sUserNameTag = parser.getName();
          sUserName = parser.nextText();
          parser.require(KXmlParser.END_TAG, null, sUserNameTag);
          // next(), unlike nextTag(), does not skip whitespace. The require passes only if
          // </logoutuser> directly follows the name element, as toXML writes it.
          parser.next();
          parser.require(KXmlParser.END_TAG, null, sName);
        }
      }
      return new LogoutSignal(sUserName);
    }

    public String toXML() {
      StringBuffer sb = new StringBuffer();

      sb.append("<event>");
      sb.append("<eventid>").append(siLogout).append("</eventid>");

      sb.append("<logoutuser>");
      sb.append("<username>").append(sUserName).append("</username>");
      sb.append("</logoutuser>");

      sb.append("</event>");

      return sb.toString();
    }

    public void dispatch()
    {
      // Passing null to setProfile is how a logout clears the stored profile.
      VoceraProfile.getInstance().setProfile(null);
    }


  }

  /**
   * Login event whose LoggedUser is copied into the VoceraProfile singleton by dispatch.
   */
  static class LoginSignal extends MessageSignal {
    LoggedUser lu;

    public LoginSignal(String sUserName, String sLogin, String sFullName, String sSite,
                       String sSiteName) {
      this(new LoggedUser(sUserName, sLogin, sFullName, sSite, sSiteName));
    }

    public LoginSignal(LoggedUser lu) {
      super(siLogin);
      this.lu = lu;
    }

    public String getMoreInfo() {
      return Util.getNameValueString("User",
                                     lu.sUserName + ":" + lu.sFullName) +
          Util.getNameValueString("Site", lu.sSiteName) +
          Util.getNameValueString("AuthReq",
                                  String.valueOf(lu.bAuthRequired));
    }

    public static MessageSignal readXML(KXmlParser parser) throws XmlPullParserException, IOException {
      LoggedUser lu = new LoggedUser();
      while (parser.nextTag() == KXmlParser.START_TAG) {
        String sName = parser.getName();

        // LoggedUser.fromXML leaves the parser on </loginuser>. Any other child is still on its
        // start tag when the require below runs, so it throws.
        if (sName.equals("loginuser")) {
          lu.fromXML(parser);
        }
        parser.require(KXmlParser.END_TAG, null, sName);
      }
      return new LoginSignal(lu);
    }

    public String toXML() {
      StringBuffer sb = new StringBuffer();

      sb.append("<event>");
      sb.append("<eventid>").append(siLogin).append("</eventid>");

      sb.append(lu.toXML());

      sb.append("</event>");

      return sb.toString();
    }

    public void dispatch()
    {

      // Stores every field, including the password read from the event, in the profile.
      VoceraProfile.getInstance().setProfile(lu.sUserName, lu.sLogin, lu.sPassword,
                                             lu.sFullName, lu.sSite,
                                             lu.sSiteName, lu.bAuthRequired);
    }

  }

  /**
   * Has no payload. The <register> element only marks the event, and any other child's text is
   * skipped.
   */
  static class RegisterSignal extends MessageSignal {
    public RegisterSignal() {
      super(siRegister);
    }

    public static MessageSignal readXML(KXmlParser parser) throws XmlPullParserException, IOException {
      while (parser.nextTag() == KXmlParser.START_TAG) {
        String sName = parser.getName();

        if (sName.equals("register")) {
          // <register> must be empty, so that a single nextTag reaches its end tag for the
          // require.
          parser.nextTag();
        }
        else {
          parser.nextText();
        }
        parser.require(KXmlParser.END_TAG, null, sName);
      }
      return new RegisterSignal();
    }

    public String toXML() {
      StringBuffer sb = new StringBuffer();

      sb.append("<event>");
      sb.append("<eventid>").append(getCode()).append("</eventid>");

      sb.append("<register>");
      sb.append("</register>");

      sb.append("</event>");

      return sb.toString();
    }

  }

  /**
   * List of contacts from a <contactlist> event. Parsing is left entirely to Contact.fromXMLList.
   */
  static class ContactListSignal extends MessageSignal {

    Contact[] cl;

    public ContactListSignal(Contact[] cl) {
      super(siContactList);
      this.cl = cl;
    }

    public String getMoreInfo() {
      return "Size: " + cl.length;
    }

    public static MessageSignal readXML(KXmlParser parser) throws XmlPullParserException, IOException {
      // Passes the parser on </eventid> to Contact.fromXMLList, which must read the rest of the
      // event itself.
      return new ContactListSignal(Contact.fromXMLList(parser));
    }

    public String toXML() {
      StringBuffer sb = new StringBuffer();

      sb.append("<event>");
      sb.append("<eventid>").append(getCode()).append("</eventid>");

      sb.append("<contactlist>");
      // Writes contactcount ahead of the contacts, followed by each contact's own XML in array
      // order.
      sb.append("<contactcount>").append(cl.length).append("</contactcount>");

      for (int i = 0; i < cl.length; i++) {
        sb.append(cl[i].toXML());
      }

      sb.append("</contactlist>");

      sb.append("</event>");

      return sb.toString();
    }

  }

  /**
   * Payload-free event. Its reader has the same shape as RegisterSignal's: an empty <pretimeout>
   * element is expected, and the text of other children is skipped.
   */
  static class PreTimeoutSignal extends MessageSignal {

    public PreTimeoutSignal() {
      super(siPreTimeout);
    }

    public static MessageSignal readXML(KXmlParser parser) throws XmlPullParserException, IOException {
      while (parser.nextTag() == KXmlParser.START_TAG) {
        String sName = parser.getName();

        if (sName.equals("pretimeout")) {
          parser.nextTag();
        }
        else {
          parser.nextText();
        }
        parser.require(KXmlParser.END_TAG, null, sName);

      }
      return new PreTimeoutSignal();
    }

    public String toXML() {
      StringBuffer sb = new StringBuffer();

      sb.append("<event>");
      sb.append("<eventid>").append(getCode()).append("</eventid>");

      sb.append("<pretimeout>");
      sb.append("</pretimeout>");

      sb.append("</event>");

      return sb.toString();
    }

    public void dispatch()
    {

    }


  }

  /**
   * Payload-free event that keeps the base class's empty dispatch. <timeout> must be an empty
   * element.
   */
  static class TimeoutSignal extends MessageSignal {

    public TimeoutSignal() {
      super(siTimeout);
    }

    public static MessageSignal readXML(KXmlParser parser) throws XmlPullParserException, IOException {
      while (parser.nextTag() == KXmlParser.START_TAG) {
        String sName = parser.getName();

        if (sName.equals("timeout")) {
          parser.nextTag();
        }
        else {
          parser.nextText();
        }
        parser.require(KXmlParser.END_TAG, null, sName);

      }
      return new TimeoutSignal();
    }

    public String toXML() {
      StringBuffer sb = new StringBuffer();

      sb.append("<event>");
      sb.append("<eventid>").append(getCode()).append("</eventid>");

      sb.append("<timeout>");
      sb.append("</timeout>");

      sb.append("</event>");

      return sb.toString();
    }

  }

  /**
   * Payload-free keep-alive event, also produced by createPingSignal. An empty <ping> element is
   * expected.
   */
  static class PingSignal extends MessageSignal {
    public PingSignal() {
      super(siPing);
    }

    public static MessageSignal readXML(KXmlParser parser) throws XmlPullParserException, IOException {
      while (parser.nextTag() == KXmlParser.START_TAG) {
        String sName = parser.getName();

        if (sName.equals("ping")) {
          parser.nextTag();
        }
        else {
          parser.nextText();
        }
        parser.require(KXmlParser.END_TAG, null, sName);

      }
      return new PingSignal();
    }

    public String toXML() {
      StringBuffer sb = new StringBuffer();

      sb.append("<event>");
      sb.append("<eventid>").append(getCode()).append("</eventid>");

      sb.append("<ping>");
      sb.append("</ping>");

      sb.append("</event>");

      return sb.toString();
    }

  }

  /**
   * Does nothing by default. Subclasses that change client state, such as Login, Logout and
   * ClusterIPList, override it.
   */
  public void dispatch() {
  }

  /**
   * The base class writes nothing, and each subclass produces its own full <event> element.
   */
  public String toXML() {
    return "";
  }

  /**
   * Has an empty body and is called only from the no-arg constructor.
   */
  private void jbInit() throws Exception {
  }
}
