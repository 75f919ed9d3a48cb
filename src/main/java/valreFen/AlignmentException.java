package valreFen;

/**
 * Thrown when an alignment cannot be done, for example for a letter the cost matrix lacks.
 */
public class AlignmentException extends Exception {

	/**
	 * The fixed id keeps serialized instances readable when the class is recompiled.
	 */
	private static final long serialVersionUID = 1L;

	public AlignmentException(String message) {
		super(message);
	}
}
