/*
 * Performs one request/reply exchange inside a session lent by JmsTemplate.execute. The request
 * goes out as an object message stamped with a fresh correlation id and a reply-to of the fixed
 * queue esa.egos.edds.requestreply. It then blocks on a consumer that selects only that id,
 * returning the reply, or null once replyTimeout milliseconds pass.
 */
package esa.egos.edds.messaging;

import java.io.Serializable;
import java.util.Map;
import java.util.UUID;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.springframework.jms.core.SessionCallback;
import org.springframework.jms.support.JmsUtils;
import org.springframework.jms.support.destination.DestinationResolver;

public final class ProducerConsumer implements SessionCallback<Message> {

	private final Serializable message;
	private final DestinationResolver destinationResolver;
	private final String destinationName;
	private final Map<String, ? extends Object> headerProperties;
    private final boolean persistent;
    private final int replyTimeout;
    private final boolean topic;
            
	public ProducerConsumer(final boolean topic, final Serializable message, final Map<String, ? extends Object> headerProperties, final String destinationName, final DestinationResolver destinationResolver, final boolean persistent, final int requestTimeout) {
		super();
        this.topic = topic;
		this.message = message;
		this.destinationName = destinationName;
		this.destinationResolver = destinationResolver;
		this.headerProperties = headerProperties;
        this.persistent = persistent;
        this.replyTimeout = requestTimeout;
	}

	public Message doInJms(final Session session) throws JMSException {
		MessageConsumer consumer = null;
		MessageProducer producer = null;
		try {
			final String correlationId = UUID.randomUUID().toString();
			// The topic flag decides whether the request destination resolves as a topic or a
			// queue; the reply destination is always a queue.
			final Destination requestQueue = destinationResolver.resolveDestinationName(session, destinationName, topic);
	        final Destination replyQueue = destinationResolver.resolveDestinationName(session, "esa.egos.edds.requestreply",false);
            // The selector lets many callers share one reply queue, each receiving only the reply
            // that echoes its own correlation id.
            consumer = session.createConsumer(replyQueue, "JMSCorrelationID='" + correlationId+ "'");
			final Message requestMessage = session.createObjectMessage(message);
        	requestMessage.setJMSCorrelationID(correlationId);
            requestMessage.setJMSReplyTo(replyQueue);
        	if(headerProperties != null){
                for (final String key: headerProperties.keySet()) {
                	requestMessage.setObjectProperty(key, headerProperties.get(key));
                }
            }
			producer = session.createProducer(requestQueue);
            // Requests are always sent non-persistent; the persistent flag only decides whether a
            // time-to-live is set.
            producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
            if (!persistent) {
                // The request expires after the same period the caller waits, so an unanswered
                // request does not outlive the wait.
                producer.setTimeToLive(replyTimeout);
            }
			producer.send(requestQueue, requestMessage);
            // In a transacted session the request is delivered only on commit, so without this the
            // receive below could only time out.
            if (session.getTransacted()) {
                session.commit();
            }
			return consumer.receive(replyTimeout);
		} finally {
            // Spring's close helpers accept null, which covers a failure before either object was
            // created.
            JmsUtils.closeMessageConsumer(consumer);
            JmsUtils.closeMessageProducer(producer);
		}
	}
}
