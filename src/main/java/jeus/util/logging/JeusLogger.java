/*
 * A Logger subclass registered with the LogManager by name, whose log method turns a message id
 * and its arguments into text through JeusMessageBundles and records the calling class and method.
 * sendEmailNotification routes a notice to this logger's own SmtpHandlers and falls back to an
 * ordinary log record.
 */
package jeus.util.logging;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import jeus.util.message.JeusMessageBundles;

/** A logger that logs message ids of the message classes, formatted with their arguments. */
public class JeusLogger extends Logger {

    protected JeusLogger(String name) {
        // There is no resource bundle, because texts are already resolved before records are
        // built.
        super(name, null);
    }

    /**
     * Synchronized so that the lookup and the registration happen as one step for concurrent
     * callers.
     */
    public static synchronized JeusLogger getLogger(String name) {
        LogManager manager = LogManager.getLogManager();
        Logger logger = manager.getLogger(name);
        if (logger instanceof JeusLogger) {
            return (JeusLogger) logger;
        }
        JeusLogger created = new JeusLogger(name);
        manager.addLogger(created);
        return created;
    }

    public static JeusLogger getLogger(Class<?> type) {
        return getLogger(type.getName());
    }

    public void severe(String message, Throwable thrown) {
        log(Level.SEVERE, message, thrown);
    }

    /** A trailing Throwable among the arguments is logged as the thrown exception too. */
    public void log(Level level, int id, Object... args) {
        // Checked first, so a disabled level costs no bundle loading or formatting.
        if (!isLoggable(level)) {
            return;
        }
        LogRecord record = new LogRecord(level, JeusMessageBundles.getMessage(id, args));
        record.setLoggerName(getName());
        // Skips this class's frames, so the source is the code that called log.
        StackWalker.getInstance().walk(frames -> frames
                .dropWhile(frame -> frame.getClassName().equals(JeusLogger.class.getName())).findFirst())
                .ifPresent(frame -> {
                    record.setSourceClassName(frame.getClassName());
                    record.setSourceMethodName(frame.getMethodName());
                });
        if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
            record.setThrown((Throwable) args[args.length - 1]);
        }
        log(record);
    }

    /** Mails subject and body through this logger's SMTP handlers; logs them when it has none. */
    public void sendEmailNotification(Level level, String subject, String body) {
        boolean sent = false;
        for (Handler handler : getHandlers()) {
            if (handler instanceof SmtpHandler) {
                ((SmtpHandler) handler).send(level, subject, body);
                // Set for any SmtpHandler found, even when its level drops the mail, so the
                // fallback log then does not happen.
                sent = true;
            }
        }
        if (!sent) {
            log(level, subject + ": " + body);
        }
    }
}
