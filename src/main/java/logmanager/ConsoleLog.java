/*
 * Passes an event's timestamp and source to this instance's own MainFrame.writeReport, followed by
 * the first line of its message on an indented line.
 */
package logmanager;

import frontend.MainFrame;

import java.sql.Timestamp;

public class ConsoleLog implements Logs {
 
	private Events event;
	private MainFrame window = new MainFrame();
	
	public Events getEvent() {
		return event;
	}

	public void setEvent(Events event) {
		this.event = event;
	}

	public void printLog() {		
		
		String message = this.event.getMessage();
		String consoleMessage[] = message.split("\n");
		
		String source = this.event.getSource();
		Timestamp timestamp = this.event.getTimestamp();

		// Layout is timestamp, tab, source, newline, three tabs, first message line; lines after
		// the first are dropped here, unlike in FileLog.
		String completeMessage = timestamp.toString() +"\t"+ source+ "\n"+"\t\t\t"+consoleMessage[0];

		window.writeReport(completeMessage);
		
	}
	
}
