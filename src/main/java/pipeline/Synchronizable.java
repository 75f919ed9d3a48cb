package pipeline;

import java.sql.Timestamp;
import java.util.Date;
import java.util.concurrent.Semaphore;

import logmanager.BiQError;
import logmanager.BiQLogManager;
import logmanager.Info;
import logmanager.Status;
import logmanager.Warning;

/**
 * Base class that coordinates the synchronization between a caller and its
 * callee and provides additional functionality used by the log
 * infrastructure of the PIBE System. Also collects information about status
 * and errors occurred during execution.
 * 
 */
public class Synchronizable {
    /**
     * Starts with zero permits, so the first acquire blocks until some callee calls release; each
     * release lets exactly one acquire through, and extra releases accumulate as permits.
     */
    private Semaphore sem = new Semaphore(0);
    protected Synchronizable caller;

    /**
     * Stored and returned as is; nothing in this class reads it.
     */
    private boolean sentenced;
    /**
     * start time kept for the log system
     */
    protected Date startPoint;
    /**
     * reference to a logmanager used by the log infrastructure of the PIBE
     * System
     */
    protected BiQLogManager manager;
    /**
     * collects information about errors and wraps them into a business object
     * used by the log facility.
     */
    protected BiQError error;

    /**
     * collects information about warnings and wraps them into a business object
     * used by the log facility.
     */
    protected Warning warning;

    /**
     * collects information about the status and wraps them into a business
     * object used by the log facility.
     */
    protected Status status;

    /**
     * collects information and wraps them into a business object used by the
     * log facility.
     */
    protected Info info;

    /**
     * Creates an initial synchronizable with all log infrastructure needed by
     * the PIBE framework.
     */
    public Synchronizable() {
	super();
	this.caller = null;
	this.error = new BiQError();
	this.status = new Status();
	this.manager = new BiQLogManager();
	this.info = new Info();
	this.warning = new Warning();
    }

    /**
     * Creates a synchronizable with all log infrastructure needed by the PIBE
     * framework and stores a reference to the object which creates this
     * synchronizable.
     * 
     * @param caller
     *            object which created this synchronizable
     */
    public Synchronizable(Synchronizable caller) {
	super();
	this.caller = caller;
	this.error = new BiQError();
	this.status = new Status();
	this.manager = new BiQLogManager();
	this.info = new Info();
	this.warning = new Warning();
    }

    /**
     * Caller blocks by waiting for callee.
     * 
     * */
    public void acquire() {
	try {
	    sem.acquire();
	} catch (InterruptedException e) {
	    // The interrupt is recorded as an event and acquire returns; the thread's interrupt flag is
	    // set again so that the caller can tell an interrupt from a real release.
	    collectEventInfo("Unexpected Interuption", "Synchronizable", e);
	    Thread.currentThread().interrupt();
	}
    }

    /**
     * Callee unblocks caller.
     * 
     * */
    public void release() {
	sem.release();
    }

    /**
     * This method is called when an error or warning occurred. It collects
     * information to create an log entry. See also
     * {@link #collectStatusInfo(String, String)}
     * 
     * @param message
     *            to be logged.
     * @param source
     *            object which causes the message.
     * @param e
     *            exception which occurred.
     */
    public void collectEventInfo(String message, String source, Exception e) {
	// One timestamp is shared so the error and warning objects record the same instant for the
	// same event.
	Timestamp currentTimestamp = new Timestamp(System.currentTimeMillis());
	error.setMessage(message);
	error.setSource(source);
	error.setTimestamp(currentTimestamp);
	// The same message, source and exception go to both the error and the warning object; each
	// call overwrites the previous values, so only the latest event is kept.
	error.convertException(e);

	warning.setMessage(message);
	warning.setSource(source);
	warning.setTimestamp(currentTimestamp);
	warning.convertException(e);
    }

    /**
     * This method is called when an status changed or an important info has to
     * be logged. It collects information to create an log entry. See also
     * {@link #collectEventInfo(String, String, Exception)}.
     * 
     * @param message
     *            to be logged.
     * @param source
     *            object which causes the message.
     */
    public void collectStatusInfo(String message, String source) {
	// As with events, status and info share one timestamp and hold only the most recent message.
	Timestamp currentTimestamp = new Timestamp(System.currentTimeMillis());
	status.setMessage(message);
	status.setSource(source);
	status.setTimestamp(currentTimestamp);

	info.setMessage(message);
	info.setSource(source);
	info.setTimestamp(currentTimestamp);
    }

    /**
     * This method releases the calling object. Should be invoked as last
     * statement at the end of an run method to make sure that processes/threads
     * are not orphaned.
     */
    public void terminate() {
	// A synchronizable created without a caller has nobody waiting on it, so terminate does
	// nothing; otherwise it releases the caller's semaphore, not this object's own.
	if (caller != null) {
	    caller.release();
	}
    }

    public boolean isSentenced() {
	return this.sentenced;
    }

    public void setSentenced(boolean sentenced) {
	this.sentenced = sentenced;
    }
}
