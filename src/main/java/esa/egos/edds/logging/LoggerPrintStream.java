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
 * debug output, for example) end up in the log; when the last open one is closed, System.out is
 * the stream it was before the first one opened.
 */
public class LoggerPrintStream extends PrintStream {

    /** System.out as it was before the first of the open streams replaced it. */
    private static PrintStream originalOut;

    /**
     * Counts the streams opened and not yet closed. It is guarded by the class lock, as
     * originalOut is.
     */
    private static int openStreams;

    private boolean closed;

    public LoggerPrintStream(String loggerName, Level level) {
        // open() is evaluated before any constructor body runs, so originalOut is captured before
        // this stream replaces System.out.
        this(Logger.getLogger(loggerName), level, open());
    }

    private LoggerPrintStream(Logger logger, Level level, PrintStream originalOut) {
        super(new LineLogger(logger, level, originalOut), true);
        // The newest open stream becomes System.out. The stream saved by the first open is put
        // back only when the count returns to zero, whatever the closing order.
        System.setOut(this);
    }

    private static synchronized PrintStream open() {
        if (openStreams++ == 0) {
            originalOut = System.out;
        }
        return originalOut;
    }

    @Override
    public void close() {
        // Flushing and then logging the leftover bytes keeps a final line without a trailing
        // newline from being lost.
        flush();
        ((LineLogger) out).flushLine();
        // super.close() calls close() again through the stream's own writer: count this stream once
        synchronized (LoggerPrintStream.class) {
            if (!closed && --openStreams == 0) {
                System.setOut(originalOut);
            }
            closed = true;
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
            // Bytes printed by this thread while it is inside logger.log, such as by an appender
            // writing to System.out, go to the saved stream instead of coming back here.
            if (logging.get()) {
                fallback.write(b);
            } else if (b == '\n') {
                flushLine();
            } else {
                line.write(b);
            }
        }

        synchronized void flushLine() {
            // An empty line, two newlines in a row, logs nothing.
            if (line.size() > 0) {
                // Bytes are decoded only once a whole line is in, so a multi-byte character is
                // never split between two entries.
                String text = new String(line.toByteArray(), Charset.defaultCharset());
                line.reset();
                // This drops the CR of a CRLF line ending.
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
