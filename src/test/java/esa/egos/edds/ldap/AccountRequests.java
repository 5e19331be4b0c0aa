package esa.egos.edds.ldap;

import java.util.ArrayList;
import java.util.List;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jms.core.JmsTemplate;

import esa.egos.edds.ServerTestSupport;
import esa.egos.edds.messaging.JmsMessageSender;
import esa.egos.edds.model.AccountRequest;
import esa.egos.edds.model.AccountRequestMessagePart;
import esa.egos.edds.model.User;

/**
 * Sends account requests the way other components do (request-reply on the user management queue,
 * acting user "admin") and reads what the server leaves behind: the recorded request, the
 * notification topic and the FTP queues.
 */
final class AccountRequests {

    static final String QUEUE = "esa.egos.edds.request.usermanagement";
    static final String TOPIC = "esa.egos.edds.updates.usermanagement";

    private AccountRequests() {
    }

    static AccountRequestMessagePart request(String mission, AccountRequest accountRequest) {
        AccountRequestMessagePart part = new AccountRequestMessagePart();
        part.setMissionId(mission);
        User user = new User();
        user.setUserName("admin");
        part.setUser(user);
        part.setAccountRequest(accountRequest);
        return part;
    }

    /** The reply text: empty on success, else the error. */
    static String send(AccountRequestMessagePart part) throws Exception {
        // A reply that is not a TextMessage fails this cast, so a non-text reply shows up as a
        // ClassCastException in the test.
        Message reply = ServerTestSupport.bean(JmsMessageSender.class).sendReceive(false, false, QUEUE, part, null);
        return ((TextMessage) reply).getText();
    }

    /** State and sub type of the request recorded last. */
    static String lastRequest() throws Exception {
        // Takes the row with the highest id; on an empty request table queryForObject throws
        // instead of returning null. The text reads as state, one space, sub type, e.g.
        // "SERVER_COMPLETED Role".
        return new JdbcTemplate(ServerTestSupport.bean("dataSource", DataSource.class)).queryForObject(
                "SELECT current_state || ' ' || request_sub_type FROM request ORDER BY id DESC LIMIT 1", String.class);
    }

    /** Next message on an FTP queue whose header matches, or null. */
    static Message ftp(String queue, String selector) throws Exception {
        JmsTemplate template = new JmsTemplate(ServerTestSupport.bean("jmsConnectionFactory", ConnectionFactory.class));
        // Waits at most 2000 ms; receiveSelected then returns null, and a message it does return
        // is consumed from the queue.
        template.setReceiveTimeout(2000);
        return template.receiveSelected("esa.egos.edds.ftp." + queue, selector);
    }

    /** A subscriber to the notification topic, opened before a request is sent. */
    static final class Notifications implements AutoCloseable {
        private final Connection connection;
        private final MessageConsumer consumer;

        /**
         * The topic subscription exists only from here on, so anything published before
         * construction is not seen.
         */
        Notifications() throws Exception {
            connection = ServerTestSupport.bean("jmsConnectionFactory", ConnectionFactory.class).createConnection();
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            consumer = session.createConsumer(session.createTopic(TOPIC));
            // Without start the consumer receives nothing.
            connection.start();
        }

        List<Message> received() throws Exception {
            List<Message> messages = new ArrayList<>();
            // Waits up to 2 s for the first message, then stops at the first 300 ms gap; with no
            // messages the list is empty after about 2 s.
            for (Message m = consumer.receive(2000); m != null; m = consumer.receive(300)) {
                messages.add(m);
            }
            return messages;
        }

        @Override
        public void close() throws Exception {
            // Closing the connection also closes its session and consumer.
            connection.close();
        }
    }
}
