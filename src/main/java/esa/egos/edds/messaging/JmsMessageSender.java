/*
 * Declares how callers publish over JMS. One-way sends are addressed by destination name, with a
 * queue-or-topic flag, a persistence flag, optional header properties and an optional priority. A
 * request/reply call blocks until a reply Message arrives or throws TimeoutException.
 */
package esa.egos.edds.messaging;

import java.io.Serializable;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;

public interface JmsMessageSender   {
	public void send(final boolean topic, final boolean persistent, final String destinationName, final Object message,
                     final Map<String, ? extends Object> headerProperties);
	public void send(final boolean topic, final boolean persistent, final String destinationName, final Object message,
                     final Map<String, ? extends Object> headerProperties, final int priority);
	public Message sendReceive(final boolean topic, final boolean persistent, final String destinationName, final Serializable message,
                           final Map<String, ? extends Object> headerProperties)
            throws TimeoutException, JMSException;
	public void send(final boolean topic, final boolean persistent, final String destinationName, final Object message);
}
