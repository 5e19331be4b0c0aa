/*
 * Checks that a priority given to the JMS message sender reaches the message as both its JMS
 * priority and a PriorityId property. A later send on the overload without a priority must carry
 * the JMS default priority, not the earlier value.
 */
package esa.egos.edds.messaging;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.UUID;

import javax.jms.ConnectionFactory;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.junit.Test;
import org.springframework.jms.core.JmsTemplate;

import esa.egos.edds.ServerTestSupport;

public class JmsMessageSenderImplTest {

    @Test
    public void givenPriorityReachesTheMessageAndLaterSendsHaveTheDefault() throws Exception {
        JmsMessageSender sender = ServerTestSupport.bean(JmsMessageSender.class);
        JmsTemplate reader = new JmsTemplate(ServerTestSupport.bean("jmsConnectionFactory", ConnectionFactory.class));
        reader.setReceiveTimeout(5000);
        // A queue unique to this run holds no leftover messages, so each receive gets exactly what
        // was just sent.
        String queue = "test.priority." + UUID.randomUUID();

        sender.send(false, true, queue, "high", Collections.singletonMap("RequestId", "P-1"), 7);
        Message high = reader.receive(queue);
        assertEquals("high", ((TextMessage) high).getText());
        assertEquals(7, high.getJMSPriority());
        assertEquals(7, high.getIntProperty("PriorityId"));

        sender.send(false, true, queue, "plain");
        // Message.DEFAULT_PRIORITY is 4, so an earlier priority of 7 carried over would fail here.
        assertEquals(Message.DEFAULT_PRIORITY, reader.receive(queue).getJMSPriority());
    }
}
