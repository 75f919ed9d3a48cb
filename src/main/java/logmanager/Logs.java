/*
 * Contract for log outputs: store an event, then print it.
 */
package logmanager;

public interface Logs {
	public Events getEvent();
	public void setEvent(Events event);
	
	public void printLog();

	
}
