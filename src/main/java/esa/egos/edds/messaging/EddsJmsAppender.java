/*
 * Publishes Log4j 2 log events to an ActiveMQ topic as JMS object messages. The plugin factory
 * method turns configuration attributes into an appender that holds a connection factory and a
 * topic name. Nothing connects until the first append, which builds the connection, session and
 * producer once and reuses them for later events. append and stop are synchronized on the appender
 * because both read and replace these shared JMS objects, and stop closes the session before the
 * connection and then drops all three references.
 */
package esa.egos.edds.messaging;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.Topic;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.status.StatusLogger;

@Plugin(name ="EddsJmsAppender", category = "Core", elementType = "appender", printObject = true)
public class EddsJmsAppender extends AbstractAppender {

    private String providerURL;
    private String topicBindingName;
    private String userName;
    private String password;

    private boolean locationInfo;

    private Connection jmsConnection;
    private Session jmsSession;
    private MessageProducer jmsProducer;

    /**
     * Must be set before the first append, since createConnection opens the connection from it.
     */
    private ActiveMQConnectionFactory factory;
    
    public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Becomes true only after the whole setup in createConnection succeeds, so a failed attempt is
	 * retried on the next append.
	 */
	private boolean connectionCreated = false;
    

    protected EddsJmsAppender(final String name, final Filter filter, final Layout<? extends Serializable> layout, final boolean ignoreExceptions) {
        super(name, filter, layout, ignoreExceptions);
    }

    @PluginFactory
    public static EddsJmsAppender createAppender(
            @PluginAttribute("name") final String name,
            @PluginAttribute("providerURL") final String providerURL,
            @PluginAttribute("userName") String userName,
            @PluginAttribute("password") String password,
            @PluginAttribute("topicBindingName") final String topicBindingName) {

        // No filter or layout is attached, and ignoreExceptions is false; append catches and logs
        // its own failures either way.
        EddsJmsAppender eddsCustomJmsAppender = new EddsJmsAppender(name, null, null, false);

        // A missing URL is only reported on the status logger; the appender is still built and
        // returned.
        if (providerURL != null) {
            eddsCustomJmsAppender.setProviderURL(providerURL);
        } else {
            StatusLogger.getLogger().error("No provider URL set!");
        }

        if (userName != null) {
            if (password != null) {
                eddsCustomJmsAppender.setUserName(userName);
                eddsCustomJmsAppender.setPassword(password);
                ActiveMQConnectionFactory amqcf = new ActiveMQConnectionFactory(userName, password,
                        providerURL);
                amqcf.setTrustAllPackages(true);
                eddsCustomJmsAppender.setFactory(amqcf);
            } else {
                // Only an error is logged on this branch, and no factory is assigned.
                StatusLogger.getLogger().error("You have set a username but no password. This is likely to cause problems.");
            }
        } else {
            ActiveMQConnectionFactory amqcf = new ActiveMQConnectionFactory(providerURL);
            amqcf.setTrustAllPackages(true);
            eddsCustomJmsAppender.setFactory(amqcf);
        }

        if (topicBindingName != null) {
            eddsCustomJmsAppender.setTopicBindingName(topicBindingName);
        } else {
            StatusLogger.getLogger().error("Topic binding name not set");
        }

        return eddsCustomJmsAppender;
    }

    /**
     * Builds the connection, a non-transacted auto-acknowledge session and a producer on the named
     * topic, then starts the connection; it does nothing once an earlier call has completed.
     */
    private void createConnection() throws JMSException {
        if (!connectionCreated) {
            StatusLogger.getLogger().debug("Creating connection");
            jmsConnection = factory.createConnection();
            try {
                StatusLogger.getLogger().debug("Creating session");
                jmsSession = jmsConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
                StatusLogger.getLogger().debug("Creating topic: [" + topicBindingName + "]");
                Topic loggerTopic = jmsSession.createTopic(topicBindingName);
                StatusLogger.getLogger().debug("Creating producer");
                jmsProducer = jmsSession.createProducer(loggerTopic);
                // With non-persistent delivery the broker does not store log messages durably, so
                // they can be lost if it fails.
                jmsProducer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
                StatusLogger.getLogger().debug("Starting connection");
                jmsConnection.start();
            } catch (JMSException e) {
                // Closing the connection also closes any session and producer already made from
                // it, so a partial setup leaves nothing open before the error is rethrown to
                // append.
                jmsConnection.close();
                throw e;
            }
            connectionCreated = true;
        }
    }

    /**
     * @return the factory
     */
    public ActiveMQConnectionFactory getFactory() {
        return factory;
    }

    /**
     * @param factory the factory to set
     */
    public void setFactory(ActiveMQConnectionFactory factory) {
        // Every factory passed in is switched to trust all packages, which lets object messages on
        // its connections deserialize payload classes from any package.
        factory.setTrustAllPackages(true);
    	this.factory = factory;
    }

    public String getProviderURL() {
        return providerURL;
    }

    public void setProviderURL(String providerURL) {
        this.providerURL = providerURL;
    }

    public String getTopicBindingName() {
        return topicBindingName;
    }

    public void setTopicBindingName(String topicBindingName) {
        this.topicBindingName = topicBindingName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public boolean isLocationInfo() {
        return locationInfo;
    }

    public void setLocationInfo(boolean locationInfo) {
        this.locationInfo = locationInfo;
    }

    /**
     * Sends each event as a serialized object message through the lazily built producer. Any
     * failure, including one during setup, is logged to the status logger and the event is dropped
     * rather than thrown to the caller.
     */
    @Override
    public synchronized void append(LogEvent event) {

        try {
            createConnection();
            // Location capture is switched off on the event before it is serialized into the
            // message.
            event.setIncludeLocation(false);
            ObjectMessage message = jmsSession.createObjectMessage(event);
            jmsProducer.send(message);
        } catch (Exception ex) {
            StatusLogger.getLogger().error("Could not publish message in JMSAppender [" + getName() + "].", ex);
        }
    }

    /**
     * The timeout is not used; the method delegates to stop and always reports success.
     */
    @Override
    public boolean stop(final long timeout, final TimeUnit timeUnit) {
        stop();
        return true;
    }

    public synchronized void stop() {
        // Repeated calls return here, so resources are closed only once.
        if (isStopped()) {
            return;
        }

        StatusLogger.getLogger().debug("Closing appender [" + getName() + "].");
        setStopped();

        try {
            // The finally closes the connection even when closing the session throws; the one
            // outer catch then logs whichever exception escapes.
            try {
                if (jmsSession != null) {
                    jmsSession.close();
                }
            } finally {
                if (jmsConnection != null) {
                    jmsConnection.close();
                }
            }
        } catch (Exception e) {
            StatusLogger.getLogger().error("Error while closing JMSAppender [" + getName() + "].", e);
        }
        jmsProducer = null;
        jmsSession = null;
        jmsConnection = null;
    }
}
