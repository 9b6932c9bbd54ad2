package jeus.util.logging;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import jeus.xml.binding.jeusDD.CommonHandlerType;
import jeus.xml.binding.jeusDD.DomainType;
import jeus.xml.binding.jeusDD.FileHandlerType;
import jeus.xml.binding.jeusDD.HandlerType;
import jeus.xml.binding.jeusDD.ServerType;
import jeus.xml.binding.jeusDD.SmtpHandlerType;
import jeus.xml.binding.jeusDD.SystemLoggingType;

/** The server's system logging: its log file and the loggers and handlers of its configuration. */
public class JeusLoggerConfiguration {
    /** The configured loggers with the handlers installed on them, held until release(). */
    private static final List<Logger> loggers = new ArrayList<>();
    private static final List<Handler> handlers = new ArrayList<>();

    public static List<CommonHandlerType> getLoggerHandlers(HandlerType handlerType) {
        List<CommonHandlerType> all = new ArrayList<>(handlerType.getFileHandler());
        all.addAll(handlerType.getSmtpHandler());
        all.addAll(handlerType.getSocketHandler());
        all.addAll(handlerType.getUserHandler());
        return all;
    }

    /**
     * Installs the server log file (logs/<server>.log) on the jeus logger, then each configured
     * logger's level, file handlers and SMTP handlers. Log files get the handler's, else the domain's,
     * permission and owner.
     */
    public static synchronized void apply(DomainType domainType, ServerType serverType, File logs) throws Exception {
        logs.mkdirs();
        install(JeusLogger.getLogger("jeus"), new JeusFileHandler(new File(logs, serverType.getName() + ".log"), true, 0, null, 0, 0, 0,
                domainType.getDomainLogPermission(), domainType.getDomainLogChown()));
        for (SystemLoggingType systemLogging : serverType.getSystemLogging()) {
            Logger configured = JeusLogger.getLogger(systemLogging.getName());
            loggers.add(configured);
            if (systemLogging.getLevel() != null) {
                configured.setLevel(Level.parse(systemLogging.getLevel().value()));
            }
            if (systemLogging.getHandler() == null) {
                continue;
            }
            for (FileHandlerType fileHandlerType : systemLogging.getHandler().getFileHandler()) {
                install(configured, configure(fileHandler(fileHandlerType, domainType, logs), fileHandlerType));
            }
            for (SmtpHandlerType smtpHandlerType : systemLogging.getHandler().getSmtpHandler()) {
                install(configured, configure(new SmtpHandler(smtpHandlerType), smtpHandlerType));
            }
        }
    }

    /** Applies the level, filter class and encoding of a handler's configuration. */
    private static Handler configure(Handler handler, CommonHandlerType handlerType) throws Exception {
        if (handlerType.getLevel() != null) {
            handler.setLevel(Level.parse(handlerType.getLevel().value()));
        }
        if (handlerType.getEncoding() != null) {
            handler.setEncoding(handlerType.getEncoding());
        }
        if (handlerType.getFilterClass() != null) {
            handler.setFilter((Filter) Class.forName(handlerType.getFilterClass()).getDeclaredConstructor().newInstance());
        }
        return handler;
    }

    /**
     * A file handler's file and rotation folder are relative to the logs folder. With rotation the file
     * rotates after valid-day days, else valid-hour hours, else at valid-size kilobytes.
     */
    private static Handler fileHandler(FileHandlerType type, DomainType domainType, File logs) throws IOException {
        File file = resolve(logs, type.getFileName() != null ? type.getFileName() : type.getName() + ".log");
        boolean rotation = Boolean.TRUE.equals(type.getEnableRotation());
        long hours = type.getValidDay() != null ? type.getValidDay() * 24L : type.getValidHour() != null ? type.getValidHour() : 0;
        return new JeusFileHandler(file, !Boolean.FALSE.equals(type.getAppend()),
                type.getBufferSize() != null ? type.getBufferSize() : 0,
                rotation ? (type.getRotationDir() != null ? resolve(logs, type.getRotationDir()) : logs) : null,
                type.getRotationCount() != null ? type.getRotationCount() : Integer.MAX_VALUE,
                hours == 0 && type.getValidSize() != null ? type.getValidSize() * 1024L : 0, hours * 3600000,
                type.getPermission() != null ? type.getPermission() : domainType.getDomainLogPermission(),
                type.getChown() != null ? type.getChown() : domainType.getDomainLogChown());
    }

    private static File resolve(File logs, String name) {
        return new File(name).isAbsolute() ? new File(name) : new File(logs, name);
    }

    private static void install(Logger target, Handler handler) {
        target.addHandler(handler);
        loggers.add(target);
        handlers.add(handler);
    }

    /** Removes and closes the installed handlers. */
    public static synchronized void release() {
        for (Logger target : loggers) {
            for (Handler handler : handlers) {
                target.removeHandler(handler);
            }
        }
        handlers.forEach(Handler::close);
        handlers.clear();
        loggers.clear();
    }
}
