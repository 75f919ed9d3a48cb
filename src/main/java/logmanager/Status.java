package logmanager;

import java.sql.Timestamp;

/**
 * A change of state of a running task; it is logged, never shown as a popup.
 */
public class Status extends Info {

	public Status() {
	}

	/**
	 * Adds nothing to Info; the kind is given by the class alone.
	 */
	public Status(String message, Timestamp timestamp, String source) {
		super(message, timestamp, source);
	}
}
