/*
 * Handles the client side of request bookkeeping over JMS. State, acknowledgement and deletion
 * updates go out as one-way persistent messages to queues. The getters make blocking request/reply
 * calls with non-persistent requests and cast each reply to the message type and payload they
 * expect. A reply of another type fails with ClassCastException, which the getters do not wrap;
 * only JMSException becomes EddsException. getNumberOfOngoingRequests is this class's
 * implementation of OngoingRequestsRetriever.
 */
package esa.egos.edds.messaging;

import esa.egos.edds.RequestId;
import esa.egos.edds.acknowledgement.UpdateAckRequest;
import esa.egos.edds.common.EddsException;
import esa.egos.edds.common.Utility;
import esa.egos.edds.db.OngoingRequestsRetriever;
import esa.egos.edds.model.AcknowledgementPart;
import esa.egos.edds.model.RequestMessagePart;
import esa.egos.edds.model.State;
import esa.egos.edds.model.StreamRequestMessagePart;
import esa.egos.edds.types.RequestInfoRec;

import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

import org.apache.activemq.command.ActiveMQBytesMessage;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class RequestHelper implements OngoingRequestsRetriever {

    private final JmsMessageSender messageSender;
    private static final Logger logger = Logger.getLogger(RequestHelper.class);

    @Autowired
    public RequestHelper(JmsMessageSender messageSender) {
        this.messageSender = messageSender;
    }

    public void sendRequestUpdate(String requestId, State state) {
        Map<String, String> headers = new HashMap<>();
        headers.put("RequestId", requestId);
        // The state travels as the enum constant name in the State header, and the body is an
        // empty string.
        headers.put("State", state.toString());
        messageSender.send(false, true, "esa.egos.edds.update.state", "", headers);
    }

    public void sendRequestUpdate(String requestId, State state, Throwable exception) {
        // The throwable is converted with Utility.stackTraceToString and sent as the message body.
        sendRequestUpdate(requestId, state, Utility.stackTraceToString(exception));
    }

    public void sendRequestUpdate(String requestId, State state, String error) {
        Map<String, String> headers = new HashMap<>();
        headers.put("RequestId", requestId);
        headers.put("State", state.toString());
        // Same headers as the state-only form, with the error text as the body.
        messageSender.send(false, true, "esa.egos.edds.update.state", error, headers);
    }

    public void sendRequestUpdate(RequestId requestId, State state) {
        sendRequestUpdate(requestId.toString(), state);
    }

    public void sendRequestDeletionRequest(String requestId) {
        // Only the id string is sent, as the body, with no headers.
        messageSender.send(false,true,"esa.egos.edds.request.db.delete",requestId,null);
    }

    public void sendRequestAckUpdate(String requestId, UpdateAckRequest request) {
        Map<String, String> headers = new HashMap<>();
        headers.put("RequestId",requestId);
        // The UpdateAckRequest itself is the body, converted by the template, and the id rides in
        // the RequestId header.
        messageSender.send(false,true,"esa.egos.edds.update.ack",request,headers);

    }

    public State getState(RequestId requestId) throws EddsException {
        logger.debug("Sending request for current state");
        try {
            // Unlike the other getters, this one sends the id as its string form rather than the
            // RequestId object.
            final Message replyMessage = messageSender.sendReceive(false, false, "esa.egos.edds.retrieve.state", requestId.toString(), null);
            final String stateStr = ((TextMessage) replyMessage).getText();
            // The reply text must be exactly a State constant name, or valueOf throws
            // IllegalArgumentException.
            return State.valueOf(stateStr);
        } catch (JMSException e) {
            throw new EddsException("Wrong message type received",e);
        }
    }

    public AcknowledgementPart getAcknowledgement(RequestId requestId) throws EddsException {
        logger.debug("Sending acknowledgement request");
        try {
            final Message replyMessage = messageSender.sendReceive(false, false, "esa.egos.edds.retrieve.acknowledgement", requestId, null);
            // The reply must be an object message whose payload is an AcknowledgementPart.
            return (AcknowledgementPart) ((ObjectMessage) replyMessage).getObject();
        } catch (JMSException e) {
            throw new EddsException("Wrong message type received",e);
        }
    }

    public RequestInfoRec getRequestInfo(RequestId requestId) throws EddsException {
        logger.debug("Sending request for request information");
        try {
            final Message replyMessage = messageSender.sendReceive(false, false, "esa.egos.edds.retrieve.requestinfo", requestId, null);
            // The reply must be an ActiveMQ bytes message, and its raw content bytes go straight
            // to RequestInfoRec.
            return new RequestInfoRec(((ActiveMQBytesMessage)replyMessage).getContent().getData());
        } catch (JMSException e) {
            throw new EddsException("An error occurred trying to delete the temporary queue for the response",e);
        }
    }

    public RequestMessagePart getRequestMessagePart(RequestId requestId) throws EddsException {
        logger.debug("Sending request for request message part");
        try {
            final Message replyMessage = messageSender.sendReceive(false, false, "esa.egos.edds.retrieve.batch.request", requestId, null);
            return (RequestMessagePart) ((ObjectMessage) replyMessage).getObject();
        } catch (JMSException e) {
            throw new EddsException("Wrong message type received",e);
        }
    }

    public StreamRequestMessagePart getStreamRequestMessagePart(RequestId requestId) throws EddsException {
        logger.debug("Sending request for request message part");
        try {
            // Stream requests use their own destination and payload type but follow the same
            // exchange as batch requests.
            final Message replyMessage = messageSender.sendReceive(false, false, "esa.egos.edds.retrieve.stream.request", requestId, null);
            return (StreamRequestMessagePart) ((ObjectMessage) replyMessage).getObject();
        } catch (JMSException e) {
            throw new EddsException("Wrong message type received",e);
        }
    }

	@Override
	public Integer getNumberOfOngoingRequests(String missionName, String userName, String role) throws EddsException {
		logger.debug("Sending request for number of ongoing requests");
		// All three filters travel as headers under the same keys the FTP messages use, with an
		// empty body.
		Map<String, String> headers = new HashMap<>();
        headers.put("MISSION_NAME", missionName);
        headers.put("UserName", userName);
        headers.put("RoleName", role);
		try {
			final Message replyMessage = messageSender.sendReceive(false, false, "esa.egos.edds.retrieve.ongoingrequests", "", headers);
            // The reply payload must be an Integer.
            return (Integer) ((ObjectMessage) replyMessage).getObject();
        } catch (JMSException e) {
            throw new EddsException("Wrong message type received",e);
        }
	}
}
