/*
 * Appends an event to the file named by the static dir. The entry is the timestamp and source,
 * then the whole message on an indented line, and an IOException is reported on standard error
 * instead of being thrown.
 */
package logmanager;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Timestamp;

public class FileLog implements Logs {

	private Events event;
	
	/**
	 * Because dir is static, setDir on any FileLog instance changes the target for all instances;
	 * while it is null, printLog writes nothing.
	 */
	static String dir;

	public Events getEvent() {
		return event;
	}

	public void setEvent(Events event) {
		this.event = event;
	}

	public void printLog() {
		String message = this.event.getMessage();
		String source = this.event.getSource();
		Timestamp timestamp = this.event.getTimestamp();

		String completeMessage = timestamp.toString() +"\t"+ source+ "\n"+"\t\t\t"+message;
		
		PrintWriter fileLog = null;
		
		if (dir != null){
			
			try{
				// The true flag makes FileWriter append; opening and closing on each call means
				// each entry is flushed before printLog returns.
				fileLog = new PrintWriter(new BufferedWriter(new FileWriter(dir, true)));
				fileLog.println(completeMessage);
				fileLog.close();
				
			}
			catch (IOException e){
				System.err.println("Can't write in file");
				e.printStackTrace();
			}
			
		}
		
	}
	
	public void setDir(String dir){
		FileLog.dir = dir;
	}
	
	public String getDir(){
		return dir;
	}

}
