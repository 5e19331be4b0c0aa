/*
 * Holds the outcome of an authorisation check: an authorised flag that starts false, plus ordered
 * message and mission lists that grow with each call, because setMessage and setMission append
 * rather than replace.
 */
package esa.egos.edds.ldap.authorisation;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a class for storing important information about an authorisation
 * response from the Ldap.
 */
public class LogAuthorisationResponse {

    private boolean authorised;
    private final List<String> messages;
    private final List<String> missions;

    public LogAuthorisationResponse() {
        authorised = false;
        messages = new ArrayList<>();
        missions = new ArrayList<>();
    }

    public void setAuthorised(boolean authorised) {
        this.authorised = authorised;
    }

    public void setMessage(String message) {
        this.messages.add(message);
    }

    public void setMission(String mission) {
        this.missions.add(mission);
    }

    public boolean isAuthorised() {
        return authorised;
    }

    public List<String> getMessage() {
        return messages;
    }

    public List<String> getMissions() {
        return missions;
    }

    /**
     * Joins the messages in insertion order with a comma and a space, so ["denied", "no role"]
     * gives "denied, no role"; with no messages the result is an empty string.
     */
    public String getMessageAsString() {
        String messageAsString = "";
        for (String message : messages) {
            if (messageAsString.isEmpty()) {
                messageAsString = message;
            } else {
                messageAsString += ", " + message;
            }
        }

        return messageAsString;
    }

}
