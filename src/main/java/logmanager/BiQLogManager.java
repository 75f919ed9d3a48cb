/*
 * Routes each log event to three outputs (console, file and popup), which are built once in the
 * constructor and kept in outputLogs in that order. handleEvent passes the event straight to
 * sendToLogs. For each output, sendToLogs sets the event and then asks the output to print it, so
 * an output always prints the event it was just given. The class also keeps a getter and a setter
 * for one event of each kind: setters take the concrete subclass, while getters return it as
 * Events.
 */
package logmanager;

import java.util.ArrayList;

public class BiQLogManager {

	protected ArrayList<Events> events = new ArrayList<Events>();
	protected ArrayList<Logs> outputLogs;


	protected Info info;
	protected Status status;
	protected Warning warning;
	protected BiQError error;

	private ConsoleLog console;
	private FileLog file;
	private PopupLog popUp;

	public BiQLogManager(){
		events.add(info);
		events.add(status);
		events.add(warning);
		events.add(error);

		this.console = new ConsoleLog();
		this.file = new FileLog();
		this.popUp = new PopupLog();
		
	
		// List order decides output order: console first, then file, then popup.
		this.outputLogs = new ArrayList<Logs>();
		outputLogs.add(console);
		outputLogs.add(file);
		outputLogs.add(popUp);
		
	}


	public Events getError() {
		return error;
	}


	public void setError(BiQError error) {
		this.error = error;
	}


	public Events getInfo() {
		return info;
	}


	public void setInfo(Info info) {
		this.info = info;
	}


	public Events getStatus() {
		return status;
	}


	public void setStatus(Status status) {
		this.status = status;
	}


	public Events getWarning() {
		return warning;
	}


	public void setWarning(Warning warning) {
		this.warning = warning;
	}


	public void handleEvent(Events event){
		sendToLogs(event);

	}
	
	// Popups are only shown for errors and warnings; all other logs receive every event.
	public void sendToLogs(Events event){
		for (int i=0; i< this.outputLogs.size(); i++){
			
			// Outputs and events are matched by their exact runtime class-name string, so a
			// subclass of PopupLog, BiQError or Warning would take the other branch.
			if(this.outputLogs.get(i).getClass().getName().equals("logmanager.PopupLog")){
				if (event.getClass().getName().equals("logmanager.BiQError") || event.getClass().getName().equals("logmanager.Warning")){
					// setEvent has to come before printLog, because printLog reads only the stored
					// event.
					this.outputLogs.get(i).setEvent(event);
					this.outputLogs.get(i).printLog();
				}				
			}else{
				this.outputLogs.get(i).setEvent(event);
				this.outputLogs.get(i).printLog();
			}

		}

	}

}
