/*
 * Sends messages through one shared Spring JmsTemplate. Each one-way send first rewrites the
 * template's settings (queue or topic, persistence, time-to-live) and then converts and sends.
 * Non-persistent one-way messages expire after replyTimeout milliseconds, while persistent ones
 * use the JMS default of no expiry. sendReceive leaves the template settings alone and runs a
 * ProducerConsumer callback inside a template session, turning a missing reply into
 * TimeoutException.
 */
package esa.egos.edds.messaging;

import java.io.Serializable;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessagePostProcessor;
import org.springframework.stereotype.Component;

@Component
public class JmsMessageSenderImpl implements JmsMessageSender {

	private static final Logger logger = Logger.getLogger(JmsMessageSenderImpl.class);
	
	@Qualifier("jmsTemplate")
	private final JmsTemplate jmsTemplate;
    /**
     * Milliseconds, read from esa.egos.edds.jms.receive.timeout; a non-numeric value makes
     * Integer.parseInt throw, and the bean cannot be built.
     */
    private final int replyTimeout;
    /** timeout to reply for each request repetition [ms] */
    private static int timeoutPerRequest = 3000;

    @Autowired
    public JmsMessageSenderImpl(JmsTemplate jmsTemplate, @Value("${esa.egos.edds.jms.receive.timeout}") String timeout) {
        this.jmsTemplate = jmsTemplate;
        this.replyTimeout = Integer.parseInt(timeout);
    }

    // The sends set the shared template's settings and then send, so one send at a time.
    public synchronized void send(final boolean topic, final boolean persistent, final String destinationName, final Object message, final Map<String, ? extends Object> headerProperties) {
    	// Without explicit QoS the template ignores its delivery mode, priority and time-to-live
    	// settings.
    	jmsTemplate.setExplicitQosEnabled(true);
    	jmsTemplate.setPubSubDomain(topic);
    	jmsTemplate.setDeliveryPersistent(persistent);
        if (!persistent) {
            jmsTemplate.setTimeToLive(replyTimeout);
        }else {
            // Message.DEFAULT_TIME_TO_LIVE is 0, which means the message never expires.
            jmsTemplate.setTimeToLive(Message.DEFAULT_TIME_TO_LIVE);
        }
        jmsTemplate.convertAndSend(destinationName , message, new MessagePostProcessor() {
            public Message postProcessMessage(Message message) throws JMSException {
                // Each header entry becomes a message property; a null map sends the converted
                // body alone.
                if (headerProperties != null) {
                    for (final String key : headerProperties.keySet()) {
                        message.setObjectProperty(key, headerProperties.get(key));
                    }
                }
                return message;
            }
        });
    }

    public synchronized void send(final boolean topic, final boolean persistent, final String destinationName, final Object message, final Map<String, ? extends Object> headerProperties, final int priority) {
        jmsTemplate.setExplicitQosEnabled(true);
        jmsTemplate.setPubSubDomain(topic);
        if (!persistent) {
            jmsTemplate.setTimeToLive(replyTimeout);
        }else {
            jmsTemplate.setTimeToLive(Message.DEFAULT_TIME_TO_LIVE);
        }
        jmsTemplate.setDeliveryPersistent(persistent);
        // the producer stamps the template's priority on the message at send time
        jmsTemplate.setPriority(priority);
        jmsTemplate.convertAndSend(destinationName , message, new MessagePostProcessor() {
            public Message postProcessMessage(Message message) throws JMSException {
                if (headerProperties != null) {
                    for (final String key : headerProperties.keySet()) {
                        message.setObjectProperty(key, headerProperties.get(key));
                    }
                    // PriorityId is added only when header properties are given.
                    message.setIntProperty("PriorityId", priority);
                }
                message.setJMSPriority(priority);
                return message;
            }
        });
        // Restores the default priority of 4 so that later sends on the shared template do not
        // inherit this one.
        jmsTemplate.setPriority(Message.DEFAULT_PRIORITY);
    }

    /**
     * Not synchronized, because it changes no template settings: the callback builds its own
     * producer.
     */
    public Message sendReceive(final boolean topic, final boolean persistent, final String destinationName, final Serializable message, final Map<String, ? extends Object> headerProperties) throws TimeoutException {
        int updatedReplyTimeout = replyTimeout;
        // If RequestRepetitions is present it must be a Long, and it replaces the configured
        // timeout entirely. For example, 5 repetitions give 3000 × 5 = 15000 ms even when
        // replyTimeout is larger, and 0 gives a timeout of 0, which MessageConsumer.receive treats
        // as waiting without limit.
        if(headerProperties!= null && !headerProperties.isEmpty() && headerProperties.containsKey("RequestRepetitions")) {
            Long requestsRepetitions = (Long) headerProperties.get("RequestRepetitions");
            updatedReplyTimeout = getWaitingTimeForRepetitiveRequest(requestsRepetitions.intValue());
        }
        logger.info("Calling the constructor of ProducerConsumer with updated timeout of: " + updatedReplyTimeout);
        // The second argument starts the connection, which the consumer inside the callback needs
        // in order to receive the reply.
        Message reply = jmsTemplate.execute(new ProducerConsumer(topic,message, headerProperties, destinationName, jmsTemplate.getDestinationResolver(), persistent, updatedReplyTimeout), true);
        if(reply == null) {
            // ProducerConsumer returns null when no reply arrives within the timeout.
            throw new TimeoutException("Timeout reached while waiting a reply for "+ message);
        }
        return reply;
    }

    public synchronized void send(final boolean topic, final boolean persistent, final String destinationName, final Object data) {
    	jmsTemplate.setExplicitQosEnabled(true);
    	jmsTemplate.setPubSubDomain(topic);
    	jmsTemplate.setDeliveryPersistent(persistent);
        if (!persistent) {
            jmsTemplate.setTimeToLive(replyTimeout);
        }else {
            jmsTemplate.setTimeToLive(Message.DEFAULT_TIME_TO_LIVE);
        }
        // No post processor is given, so this send carries no header properties.
        jmsTemplate.convertAndSend(destinationName , data);
    }

    /**
     * Calculates the timeout reply per request repetitions
     */
    private static int getWaitingTimeForRepetitiveRequest(final int repetitions) {
        return timeoutPerRequest * repetitions;
    }
}
