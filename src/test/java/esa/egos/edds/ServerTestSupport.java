/*
 * context() builds the shared fixtures once, and the order matters: both directories start first
 * so their ports can go into system properties, the SMTP server likewise, then the schema is
 * applied, and only then is the Spring context created. bean, mail and resetDirectory each call
 * context() first, so they never see the fields unset.
 */
package esa.egos.edds;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.io.FileSystemResource;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ScriptUtils;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryDirectoryServerSnapshot;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * The server's own context for the tests, started once per test JVM: the stand-in directories
 * (stubs/ldap) in-process on free ports, an embedded broker without TCP connector, and the real
 * PostgreSQL (settings of edds.properties, -D overrides them) with the schema freshly applied, and
 * mail switched on to an in-process SMTP stand-in (GreenMail) on a free port.
 */
public final class ServerTestSupport {

    /**
     * Static state shared by every test in the JVM and written only inside the synchronized
     * context().
     */
    private static ClassPathXmlApplicationContext context;
    private static InMemoryDirectoryServer directory;
    private static InMemoryDirectoryServerSnapshot directorySnapshot;
    private static GreenMail mail;

    private ServerTestSupport() {
    }

    public static synchronized ClassPathXmlApplicationContext context() throws Exception {
        if (context == null) {
            directory = startDirectory("dc=edds,dc=local", "stubs/ldap/directory.ldif");
            // Taken right after the LDIF import and before any test runs, so resetDirectory always
            // returns to the imported entries; the central directory gets no snapshot.
            directorySnapshot = directory.createSnapshot();
            InMemoryDirectoryServer central = startDirectory("dc=central,dc=local", "stubs/ldap/central.ldif");
            // The directories listen on port 0, so their real ports are known only now and reach
            // the context through these properties.
            System.setProperty("esa.egos.edds.ldap.url", "ldap://localhost:" + directory.getListenPort());
            System.setProperty("esa.egos.edds.ldap.central.url", "ldap://localhost:" + central.getListenPort());
            // An in-JVM broker named edds-test that keeps nothing on disk and registers no JMX
            // beans.
            System.setProperty("esa.egos.edds.jms.broker.url", "vm://edds-test?broker.persistent=false&broker.useJmx=false");
            mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
            mail.start();
            System.setProperty("esa.egos.edds.acknowledgement.mail.enabled", "true");
            System.setProperty("esa.egos.edds.acknowledgement.mail.smtp.port", String.valueOf(mail.getSmtp().getPort()));
            // Run before the context exists, so the tables are in place before any of its beans is
            // created.
            applySchema();
            context = new ClassPathXmlApplicationContext(EddsServer.CONTEXT_FILE);
            // Nothing else closes the context; this hook closes it when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(context::close));
        }
        return context;
    }

    public static <T> T bean(Class<T> type) throws Exception {
        return context().getBean(type);
    }

    public static <T> T bean(String name, Class<T> type) throws Exception {
        return context().getBean(name, type);
    }

    /** The SMTP stand-in the context's mail goes to. */
    public static GreenMail mail() throws Exception {
        context();
        return mail;
    }

    /** Puts the directory back as the LDIF has it. */
    public static void resetDirectory() throws Exception {
        context();
        directory.restoreSnapshot(directorySnapshot);
    }

    private static InMemoryDirectoryServer startDirectory(String baseDn, String ldif) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(baseDn);
        // A null schema turns off schema checks, so LDIF entries load with whatever attributes
        // they carry.
        config.setSchema(null);
        config.addAdditionalBindCredentials("cn=Directory Manager", "secret");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        // true clears the base entries first; the LDIF path is read from the file system.
        server.importFromLDIF(true, ldif);
        server.startListening();
        return server;
    }

    private static void applySchema() throws Exception {
        java.util.Properties settings = new java.util.Properties();
        settings.load(ServerTestSupport.class.getResourceAsStream("/edds.properties"));
        // Added after the file is loaded, so any -D system property replaces the file's value of
        // the same key.
        settings.putAll(System.getProperties());
        DriverManagerDataSource dataSource = new DriverManagerDataSource(settings.getProperty("esa.egos.edds.db.url"),
                settings.getProperty("esa.egos.edds.db.username"), settings.getProperty("esa.egos.edds.db.password"));
        try (java.sql.Connection connection = dataSource.getConnection()) {
            ScriptUtils.executeSqlScript(connection, new FileSystemResource("src/main/resources/db/schema.sql"));
        }
    }
}
