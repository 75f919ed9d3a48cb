/*
 * Abstract base for log events that carry a message, a timestamp and a source. The three-argument
 * constructor fills the protected fields, and subclasses supply the accessors and
 * convertException, which takes an Exception.
 */
package logmanager;

import java.sql.Timestamp;

public abstract class Events extends BiQLogManager{
	
	protected String message;
	protected Timestamp timestamp;
	protected String source;

	
	
	public Events(){
		
	}
	
	public Events(String message, Timestamp timestamp, String source){
		this.message = message;
		this.timestamp = timestamp;
		this.source = source;
	}

	public abstract void convertException(Exception e);

	
	public abstract String getMessage();
	public abstract void setMessage(String message);
	public abstract Timestamp getTimestamp();
	public abstract void setTimestamp(Timestamp timestamp);
	public abstract String getSource();
	public abstract void setSource(String source);

	
	
}
