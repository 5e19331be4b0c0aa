package esa.egos.edds.logging;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * A PrintStream that writes each line it receives to a logger at a fixed level. While it is open
 * it stands in for System.out, so libraries printing their diagnostics there (the mail session
 * debug output, for example) end up in the log; close() puts the previous System.out back.
 */
public class LoggerPrintStream extends PrintStream {

    private final PrintStream previousOut;

    public LoggerPrintStream(String loggerName, Level level) {
        this(Logger.getLogger(loggerName), level, System.out);
    }

    private LoggerPrintStream(Logger logger, Level level, PrintStream previousOut) {
        super(new LineLogger(logger, level, previousOut), true);
        this.previousOut = previousOut;
        System.setOut(this);
    }

    @Override
    public void close() {
        flush();
        ((LineLogger) out).flushLine();
        // only restore when nobody replaced the stream in the meantime
        if (System.out == this) {
            System.setOut(previousOut);
        }
        super.close();
    }

    /**
     * Collects bytes and logs them one line at a time.
     */
    private static final class LineLogger extends OutputStream {

        private final Logger logger;

        private final Level level;

        /** Where output goes that the logging itself prints, so it cannot loop back here. */
        private final PrintStream fallback;

        private final ThreadLocal<Boolean> logging = ThreadLocal.withInitial(() -> Boolean.FALSE);

        private final ByteArrayOutputStream line = new ByteArrayOutputStream();

        LineLogger(Logger logger, Level level, PrintStream fallback) {
            this.logger = logger;
            this.level = level;
            this.fallback = fallback;
        }

        @Override
        public synchronized void write(int b) {
            if (logging.get()) {
                fallback.write(b);
            } else if (b == '\n') {
                flushLine();
            } else {
                line.write(b);
            }
        }

        synchronized void flushLine() {
            if (line.size() > 0) {
                String text = new String(line.toByteArray(), Charset.defaultCharset());
                line.reset();
                if (text.endsWith("\r")) {
                    text = text.substring(0, text.length() - 1);
                }
                logging.set(Boolean.TRUE);
                try {
                    logger.log(level, text);
                } finally {
                    logging.set(Boolean.FALSE);
                }
            }
        }
    }
}
