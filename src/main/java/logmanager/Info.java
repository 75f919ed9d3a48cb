package logmanager;

import java.sql.Timestamp;

/**
 * An event that informs the user; the other event kinds extend it.
 */
public class Info extends Events {

	public Info() {
	}

	public Info(String message, Timestamp timestamp, String source) {
		super(message, timestamp, source);
	}

	/**
	 * Keeps the exception's text on a line of its own below the message.
	 */
	public void convertException(Exception e) {
		// A null exception leaves the message as it is.
		if (e != null) {
			// Appends the exception's toString (class and message), not its stack trace.
			message = message + "\n" + e;
		}
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Timestamp getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}
}
