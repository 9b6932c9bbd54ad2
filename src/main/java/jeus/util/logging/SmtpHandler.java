/*
 * Mails log output through JavaMail. The constructor builds one Session from the configured host
 * and port, publish mails each loggable record formatted by SimpleFormatter, and the public send
 * mails a notification if its level passes. Both end in the private send, which builds a message
 * from the configured from and to addresses and reports failures to the ErrorManager instead of
 * throwing.
 */
package jeus.util.logging;

import java.util.Properties;
import java.util.logging.ErrorManager;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import jeus.xml.binding.jeusDD.SmtpHandlerType;

/** A log handler that mails: each record it takes, and the notifications of JeusLogger.sendEmailNotification. */
public class SmtpHandler extends Handler {
    /**
     * Milliseconds, used for both connecting to and reading from the SMTP server.
     */
    private static final int TIMEOUT = 10000;

    private final Session session;
    private final SmtpHandlerType type;

    public SmtpHandler(SmtpHandlerType type) {
        this.type = type;
        Properties properties = new Properties();
        properties.put("mail.smtp.host", type.getHost());
        // Port 25 when none is configured.
        properties.put("mail.smtp.port", String.valueOf(type.getPort() == null ? 25 : type.getPort()));
        properties.put("mail.smtp.connectiontimeout", String.valueOf(TIMEOUT));
        properties.put("mail.smtp.timeout", String.valueOf(TIMEOUT));
        session = Session.getInstance(properties);
        setFormatter(new SimpleFormatter());
    }

    @Override
    public void publish(LogRecord record) {
        if (isLoggable(record)) {
            // Subject example: level SEVERE on logger jeus.server gives "SEVERE jeus.server".
            send(record.getLevel() + " " + record.getLoggerName(), getFormatter().format(record));
        }
    }

    /** Mails subject and body if level is at least this handler's level. */
    public void send(Level level, String subject, String body) {
        // A Handler's default level is ALL, so with no level set every notification passes.
        if (level.intValue() >= getLevel().intValue()) {
            send(subject, body);
        }
    }

    private void send(String subject, String body) {
        try {
            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(type.getFrom()));
            // parse accepts a comma-separated list, so one to value can name several recipients.
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(type.getTo()));
            message.setSubject(subject);
            message.setText(body, getEncoding());
            Transport.send(message);
        } catch (MessagingException e) {
            reportError(e.toString(), e, ErrorManager.WRITE_FAILURE);
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
