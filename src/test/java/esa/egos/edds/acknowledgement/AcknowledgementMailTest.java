/*
 * Sends acknowledgement and subscription mail through the shared server context and checks what
 * reaches its in-process GreenMail SMTP server. It then tests MailSender directly, once switched
 * off and once over STARTTLS with login against a separate SubEthaSMTP server. All tests share the
 * GreenMail server, so each test gives its mails a fresh request id, and waitFor picks out only
 * mails whose headers contain that id. noRecipientsQueueNothing needs no server at all: it records
 * the helper's JmsMessageSender calls through a proxy.
 */
package esa.egos.edds.acknowledgement;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.Test;
import org.subethamail.smtp.auth.EasyAuthenticationHandlerFactory;
import org.subethamail.smtp.auth.LoginFailedException;
import org.subethamail.smtp.server.SMTPServer;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import esa.egos.edds.ServerTestSupport;
import esa.egos.edds.messaging.JmsMessageSender;
import esa.egos.edds.model.AckDelivery;
import esa.egos.edds.model.AcknowledgementPart;
import esa.egos.edds.model.EmailDelivery;
import esa.egos.edds.model.EmailList;

/** Acknowledgement and subscription mail through the server's routes to the SMTP stand-in. */
public class AcknowledgementMailTest {

    @Test
    public void acknowledgementForTwoRecipientsArrivesAsOneTextMail() throws Exception {
        String requestId = "ACK-" + UUID.randomUUID();
        ServerTestSupport.bean(AcknowledgementHelper.class).notify("admin", "M", "R",
                ack(requestId, "first@localhost", "second@localhost"));

        // GreenMail keeps one copy per recipient, so one mail to two addresses shows up twice; the
        // shared Message-ID checked below proves it was sent once.
        List<MimeMessage> arrived = waitFor(requestId, 2);
        assertEquals(2, arrived.size());
        MimeMessage mail = arrived.get(0);
        assertEquals("one mail for both", mail.getMessageID(), arrived.get(1).getMessageID());
        assertEquals("first@localhost, second@localhost", mail.getHeader("To", ","));
        assertEquals(AcknowledgementHelper.DEFAULT_SUBJECT + requestId, mail.getSubject());
        assertArrayEquals(new String[] { requestId }, mail.getHeader("Request-ID"));
        // The acknowledgement goes as a multipart mail whose text/plain part is the
        // acknowledgement's XML.
        String text = part(mail, "text/plain");
        assertTrue(text, text.startsWith("<AcknowledgementPart") && text.contains(requestId));
    }

    @Test
    public void htmlSubscriptionNotificationArrivesAsHtml() throws Exception {
        String requestId = "SUB-" + UUID.randomUUID();
        String html = "<html><body><p>New data for " + requestId + "</p></body></html>";
        ServerTestSupport.bean(AcknowledgementHelper.class).sendSubscriptionNotificationMail(
                "Subscription " + requestId, html, "M", null, requestId, Arrays.asList("sub@localhost"), "FILE");

        List<MimeMessage> arrived = waitFor(requestId, 1);
        assertEquals(1, arrived.size());
        assertArrayEquals(new String[] { requestId }, arrived.get(0).getHeader("Request-ID"));
        // The HTML body comes back unchanged in a text/html part.
        assertEquals(html, part(arrived.get(0), "text/html"));
    }

    @Test
    public void mailsSentAtOnceOnBothRoutesLeaveSystemOutAsItWas() throws Exception {
        // The stream in place before sending; the mail routes must leave System.out pointing at it
        // once they are done.
        PrintStream out = System.out;
        String requestId = "ONCE-" + UUID.randomUUID();
        for (int i = 0; i < 5; i++) {
            ServerTestSupport.bean(AcknowledgementHelper.class).notify("admin", "M", "R", ack(requestId, "ack@localhost"));
            ServerTestSupport.bean(AcknowledgementHelper.class).sendSubscriptionNotificationMail(
                    "Subscription " + requestId, "text", "M", null, requestId, Arrays.asList("sub@localhost"), "FILE");
        }
        // Five acknowledgements and five subscription mails, each to one address, give ten stored
        // copies.
        assertEquals(10, waitFor(requestId, 10).size());
        // Polls up to 50 × 100 ms, 5 s in all, for System.out to become the original stream again
        // before asserting.
        for (int i = 0; i < 50 && System.out != out; i++) {
            Thread.sleep(100);
        }
        assertSame(out, System.out);
    }

    @Test
    public void mailOffSendsNothingAndSaysSo() throws Exception {
        String requestId = "OFF-" + UUID.randomUUID();
        String port = String.valueOf(ServerTestSupport.mail().getSmtp().getPort());
        // The first argument false switches sending off; the second sender differs only in its
        // last three arguments, which must not change the outcome.
        MailSender off = new MailSender("false", "localhost", port, "edds@localhost", "false", "false", "");
        MailSender offWithSmtps = new MailSender("false", "localhost", port, "edds@localhost", "true", "true", "secret");
        List<String> logged = new ArrayList<>();
        org.apache.logging.log4j.core.Logger logger =
                (org.apache.logging.log4j.core.Logger) LogManager.getLogger(MailSender.class.getName());
        // Collects the formatted text of each MailSender log event; it is started before being
        // attached and removed in finally, so later tests do not write into this list.
        AbstractAppender capture = new AbstractAppender("capture", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                logged.add(event.getMessage().getFormattedMessage());
            }
        };
        capture.start();
        logger.addAppender(capture);
        try {
            off.postMail(new MailMessage(Arrays.asList("off@localhost"), "Off " + requestId, "text", requestId));
            offWithSmtps.postMail(new MailMessage(Arrays.asList("off@localhost"), "Off " + requestId, "text", requestId));
        } finally {
            logger.removeAppender(capture);
        }
        // One line per postMail call and none besides, and the text must name the property that
        // switches mail on.
        assertEquals(String.valueOf(logged), 2, logged.size());
        assertTrue(logged.get(0), logged.get(0).startsWith("E-mail not sent - service is disabled")
                && logged.get(0).contains("esa.egos.edds.acknowledgement.mail.enabled"));
        assertEquals("same line with SMTPS on", logged.get(0), logged.get(1));
        // With a count of 0, waitFor returns at its first look, so this checks only what has
        // arrived by then.
        assertEquals(0, waitFor(requestId, 0).size());
    }

    @Test
    public void noRecipientsQueueNothing() throws Exception {
        List<Object> sent = new ArrayList<>();
        // Every call on the proxy adds its argument array to sent, so sent counts the messages the
        // helper queues.
        JmsMessageSender recorder = (JmsMessageSender) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { JmsMessageSender.class }, (proxy, method, args) -> sent.add(args));
        AcknowledgementHelper helper = new AcknowledgementHelper(recorder, null);

        // An ack with no addresses, one with no ack delivery and a subscription with an empty list
        // must queue nothing, while a single address queues exactly one message.
        helper.notify("admin", "M", "R", ack("EMPTY-1"));
        helper.notify("admin", "M", "R", new AcknowledgementPart()); // no ack delivery: only logged
        helper.sendSubscriptionNotificationMail("s", "m", "M", "R", "EMPTY-2", Collections.emptyList(), "FILE");
        assertEquals(0, sent.size());

        helper.notify("admin", "M", "R", ack("ONE-1", "one@localhost"));
        assertEquals(1, sent.size());
    }

    @Test
    public void smtpsSendsOnlyOverStartTlsAndLogsIn() throws Exception {
        // keytool writes a fresh RSA key pair for CN localhost, with localhost as subject
        // alternative name, into a PKCS12 store in a temporary directory; exit code 0 means it
        // succeeded.
        Path store = Files.createTempDirectory("tls").resolve("localhost.p12");
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "san=dns:localhost", "-keystore", store.toString(),
                "-storepass", "changeit").inheritIO().start().waitFor());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(store.toFile(), "changeit".toCharArray()), "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        List<String> received = new CopyOnWriteArrayList<>();
        // Listens on a free port and requires both STARTTLS and login; the handler refuses every
        // user and password but the one pair, and received keeps the raw data of each accepted
        // mail.
        SMTPServer server = SMTPServer.port(0).hostName("localhost").enableTLS().requireTLS().startTlsSocketFactory(tls)
                .authenticationHandlerFactory(new EasyAuthenticationHandlerFactory((user, password, context) -> {
                    if (!"edds@localhost".equals(user) || !"secret".equals(password)) {
                        throw new LoginFailedException();
                    }
                })).requireAuth().messageHandler((context, from, to, data) -> received.add(new String(data))).build();
        server.start();
        // A JavaMail property that trusts the self-signed certificate of host localhost; it is
        // cleared in finally so it does not outlast this test.
        System.setProperty("mail.smtp.ssl.trust", "localhost");
        try {
            String port = String.valueOf(server.getPortAllocated());
            String plainPort = String.valueOf(ServerTestSupport.mail().getSmtp().getPort());
            // GreenMail would accept this login, so the plain-port send can fail only for want of
            // STARTTLS.
            ServerTestSupport.mail().setUser("edds@localhost", "edds@localhost", "secret");
            String good = "TLS-" + UUID.randomUUID();
            String bad = "TLS-" + UUID.randomUUID();
            String plain = "TLS-" + UUID.randomUUID();
            MailSender sender = new MailSender("true", "localhost", port, "edds@localhost", "true", "true", "secret");
            sender.postMail(new MailMessage(Arrays.asList("tls@localhost"), "TLS " + good, "text", good));
            // Same server and user with a wrong password, so the login fails and nothing may
            // arrive from this sender.
            new MailSender("true", "localhost", port, "edds@localhost", "true", "true", "wrong")
                    .postMail(new MailMessage(Arrays.asList("tls@localhost"), "TLS " + bad, "text", bad));
            new MailSender("true", "localhost", plainPort, "edds@localhost", "true", "true", "secret")
                    .postMail(new MailMessage(Arrays.asList("tls@localhost"), "TLS " + plain, "text", plain));
            assertEquals("wrong login refused", 1, received.size());
            assertTrue(received.get(0), received.get(0).contains(good));
            assertEquals("no STARTTLS, no mail", 0, waitFor(plain, 0).size());
            // The sender's text must not reveal the password.
            assertFalse(sender.toString(), sender.toString().contains("secret"));
        } finally {
            System.clearProperty("mail.smtp.ssl.trust");
            server.stop();
        }
    }

    /**
     * An acknowledgement holding only the request id and an email list; with no addresses given,
     * the list exists but is empty.
     */
    static AcknowledgementPart ack(String requestId, String... emails) {
        EmailList list = new EmailList();
        list.getEmailListElement().addAll(Arrays.asList(emails));
        EmailDelivery email = new EmailDelivery();
        email.setEmailList(list);
        AckDelivery delivery = new AckDelivery();
        delivery.setEmailDelivery(email);
        AcknowledgementPart ack = new AcknowledgementPart();
        ack.setRequestId(requestId);
        ack.setAckDelivery(delivery);
        return ack;
    }

    /** The mails the stand-in holds whose subject ends with the request id, waiting up to 10 s for count. */
    private static List<MimeMessage> waitFor(String requestId, int count) throws Exception {
        GreenMail mail = ServerTestSupport.mail();
        List<MimeMessage> found = Collections.emptyList();
        for (int i = 0; i < 100; i++) {
            // Matches any header text containing the request id, not the subject alone.
            found = Stream.of(mail.getReceivedMessages())
                    .filter(m -> GreenMailUtil.getHeaders(m).contains(requestId)).collect(Collectors.toList());
            if (found.size() >= count) {
                return found;
            }
            Thread.sleep(100);
        }
        // On timeout the mails found so far are returned, fewer than count, so the caller's size
        // check fails with the real number.
        return found;
    }

    private static String part(MimeMessage mail, String type) throws Exception {
        // A mail that is not multipart fails this cast with ClassCastException.
        Multipart parts = (Multipart) mail.getContent();
        for (int i = 0; i < parts.getCount(); i++) {
            if (parts.getBodyPart(i).isMimeType(type)) {
                return (String) parts.getBodyPart(i).getContent();
            }
        }
        // When no part has that type, the whole raw message goes into the failure text.
        throw new AssertionError("no " + type + " part in " + GreenMailUtil.getWholeMessage(mail));
    }
}
