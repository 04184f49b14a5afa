package message.common;

import message.client.HttpConnect;

/**
 * Starts the client's web-service calls and logs their replies.
 */
public class ApplicationBean implements HttpConnect.WebServiceListener {

	private static ApplicationBean instance = new ApplicationBean();

	public static ApplicationBean getInstance() {
		return instance;
	}

	/**
	 * Runs on its own HttpConnect thread, so the caller does not wait for the reply.
	 */
	public void sendPing() {
		new HttpConnect(HttpConnect.urlPing, null, this).start();
	}

	public void processHttpData(int iAction, String sData) {
		Util.logMessage("ApplicationBean", HttpConnect.saActions[iAction] + " succeeded: " + sData);
	}

	public void processError(int iAction, String sError) {
		Util.logMessage("ApplicationBean", HttpConnect.saActions[iAction] + " failed: " + sError);
	}
}
