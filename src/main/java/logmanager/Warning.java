package logmanager;

import java.sql.Timestamp;

/**
 * A problem the program works around; it is logged and shown as a popup.
 */
public class Warning extends Info {

	public Warning() {
	}

	/**
	 * Adds nothing to Info; the kind is given by the class alone.
	 */
	public Warning(String message, Timestamp timestamp, String source) {
		super(message, timestamp, source);
	}
}
