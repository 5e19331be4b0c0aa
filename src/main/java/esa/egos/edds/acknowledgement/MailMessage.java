package esa.egos.edds.acknowledgement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A mail to send: recipients, subject, text and the request it is about. It travels on a queue to
 * the mail sender.
 */
public class MailMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The message travels on a queue, so every field must be serializable; ArrayList and String
     * are.
     */
    private final List<String> recipients;

    private final String subject;

    private final String message;

    private final String requestId;

    /**
     * The recipients are copied, so the message does not depend on the caller's list.
     */
    public MailMessage(List<String> recipients, String subject, String message, String requestId) {
        // A null list fails here with a NullPointerException.
        this.recipients = new ArrayList<String>(recipients);
        this.subject = subject;
        this.message = message;
        this.requestId = requestId;
    }

    public List<String> getRecipients() {
        return recipients;
    }

    public String getSubject() {
        return subject;
    }

    public String getMessage() {
        return message;
    }

    public String getRequestId() {
        return requestId;
    }
}
