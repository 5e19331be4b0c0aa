/*
 * Holds an authorisation outcome, which defaults to not authorised, together with messages that
 * accumulate rather than replace one another.
 */
package esa.egos.edds.ldap.authorisation;

import java.util.ArrayList;
import java.util.List;

public class AuthorisationResponse {
	
	private boolean authorised = false;
	
	private final List<String> messages = new ArrayList<String>();

	public void setAuthorised(boolean authorised) {
		this.authorised = authorised;
	}
	
	public void setMessage(String message) {
		this.messages.add(message);
	}

	public boolean isAuthorised() {
		return authorised;
	}

	public List<String> getMessage() {
		return messages;
	}
	
	/**
	 * Joins the messages in the order they were added, separated by comma and space.
	 */
	public String getMessageAsString() {
		String messageAsString = "";

		for( String message : messages ) {
			if( messageAsString.isEmpty() ) {
				messageAsString = message;
			}
			else {
				messageAsString = messageAsString + ", " + message;
			}
		}
		
		return messageAsString;
	}
	
	

}
