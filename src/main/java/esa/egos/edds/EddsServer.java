package esa.egos.edds;

import org.apache.camel.CamelContext;
import org.apache.log4j.Logger;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts the server: loads the Spring context, which starts the routes and the scheduler, and
 * runs until the process is stopped.
 */
public class EddsServer {

    /**
     * Read from the classpath. Building the context from it starts every bean. A bad file fails at
     * construction, before the shutdown hook is registered.
     */
    public static final String CONTEXT_FILE = "edds-server.xml";

    private static final Logger logger = Logger.getLogger(EddsServer.class);

    public static void main(String[] args) throws InterruptedException, SchedulerException {
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(CONTEXT_FILE);
        // closes the context, and so stops routes, scheduler and broker, when the JVM stops
        context.registerShutdownHook();

        // getBean by type needs exactly one bean of that type in the context, or it throws.
        CamelContext camelContext = context.getBean(CamelContext.class);
        Scheduler scheduler = context.getBean(Scheduler.class);
        logger.info("Server up: " + camelContext.getRoutes().size() + " routes "
                + camelContext.getStatus() + ", scheduler " + scheduler.getSchedulerName()
                + (scheduler.isStarted() ? " started" : " not started"));

        // Waits on its own thread, so it never returns. This keeps main alive until the process is
        // stopped.
        Thread.currentThread().join();
    }
}
