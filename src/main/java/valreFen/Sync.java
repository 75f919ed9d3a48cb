package valreFen;

/**
 * Synchronizes an alignment thread with the threads waiting for it: the first of the aligner
 * (doneSuccess) and a cancel request (doneCancel) releases the waiters.
 */
public class Sync {

	private boolean done = false;
	private boolean cancelled = false;

	public synchronized void doneSuccess() {
		done = true;
		notifyAll();
	}

	/**
	 * Sets done as well, so a cancel releases the waiters even if the aligner never finishes.
	 */
	public synchronized void doneCancel() {
		cancelled = true;
		done = true;
		notifyAll();
	}

	public synchronized boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Returns at once if either done method already ran; the loop re-checks done after every
	 * wakeup.
	 */
	public synchronized void waitForFirstThreadToTerminate() throws InterruptedException {
		while (!done) {
			wait();
		}
	}
}
