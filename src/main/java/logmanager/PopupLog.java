/*
 * Shows the first line of an event's message in a popup through this instance's own MainFrame.
 * Before display, a newline is inserted after each period or comma that is followed by a space.
 */
package logmanager;

import frontend.MainFrame;

public class PopupLog implements Logs {
	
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
		String userMessage[] = message.split("\n");
		
		// The bound is reread each pass, so the loop covers the grown string. Example: "Bad file,
		// retry." gets a newline at index 9, giving "Bad file,\n retry."; the final period has no
		// following space and is left alone.
		for (int i=0; i<userMessage[0].length();i++){
			if (i < userMessage[0].length()-2 && ( userMessage[0].substring(i, i+1).equals(".") || 
				userMessage[0].substring(i, i+1).equals(",") ) && userMessage[0].substring(i+1, i+2).equals(" ")){
				userMessage[0] = new StringBuilder(userMessage[0]).insert(i+1, "\n").toString();
			}
		}				
		
		window.throwPopup(userMessage[0]);				
	}
	


}
