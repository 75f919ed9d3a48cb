package logmanager;

import java.sql.Timestamp;

/**
 * An error; it is logged and shown as a popup.
 */
public class BiQError extends Info {

	public BiQError() {
	}

	/**
	 * Adds nothing to Info; the kind is given by the class alone.
	 */
	public BiQError(String message, Timestamp timestamp, String source) {
		super(message, timestamp, source);
	}
}
