package jeus.util.logging;

import static jeus.util.message.JeusMessage_Server.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import jeus.xml.binding.jeusDD.CommonHandlerType;
import jeus.xml.binding.jeusDD.DomainType;
import jeus.xml.binding.jeusDD.FileHandlerType;
import jeus.xml.binding.jeusDD.HandlerType;
import jeus.xml.binding.jeusDD.ServerType;
import jeus.xml.binding.jeusDD.SmtpHandlerType;
import jeus.xml.binding.jeusDD.SystemLoggingType;

/** The server's system logging: its log file and the loggers and handlers of its configuration. */
public class JeusLoggerConfiguration {
    private static final JeusLogger logger = JeusLogger.getLogger("jeus.server");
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
        install(JeusLogger.getLogger("jeus"), fileHandler(new File(logs, serverType.getName() + ".log"), true, 0, 1,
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
                String fileName = fileHandlerType.getFileName() != null ? fileHandlerType.getFileName() : fileHandlerType.getName() + ".log";
                File file = new File(fileName).isAbsolute() ? new File(fileName) : new File(logs, fileName);
                boolean rotation = Boolean.TRUE.equals(fileHandlerType.getEnableRotation());
                Handler handler = fileHandler(file, !Boolean.FALSE.equals(fileHandlerType.getAppend()),
                        rotation && fileHandlerType.getValidSize() != null ? fileHandlerType.getValidSize() * 1024 : 0,
                        rotation && fileHandlerType.getRotationCount() != null ? fileHandlerType.getRotationCount() : 1,
                        fileHandlerType.getPermission() != null ? fileHandlerType.getPermission() : domainType.getDomainLogPermission(),
                        fileHandlerType.getChown() != null ? fileHandlerType.getChown() : domainType.getDomainLogChown());
                if (fileHandlerType.getLevel() != null) {
                    handler.setLevel(Level.parse(fileHandlerType.getLevel().value()));
                }
                if (fileHandlerType.getEncoding() != null) {
                    handler.setEncoding(fileHandlerType.getEncoding());
                }
                if (fileHandlerType.getFilterClass() != null) {
                    handler.setFilter((Filter) Class.forName(fileHandlerType.getFilterClass()).getDeclaredConstructor().newInstance());
                }
                install(configured, handler);
            }
            for (SmtpHandlerType smtpHandlerType : systemLogging.getHandler().getSmtpHandler()) {
                Handler handler = new SmtpHandler(smtpHandlerType);
                if (smtpHandlerType.getLevel() != null) {
                    handler.setLevel(Level.parse(smtpHandlerType.getLevel().value()));
                }
                install(configured, handler);
            }
        }
    }

    private static void install(Logger target, Handler handler) {
        target.addHandler(handler);
        loggers.add(target);
        handlers.add(handler);
    }

    /** @param limit bytes at which the file rotates, 0 for none; count the files kept */
    private static Handler fileHandler(File file, boolean append, int limit, int count, String permission, String owner) throws IOException {
        file.getAbsoluteFile().getParentFile().mkdirs();
        FileHandler handler = new FileHandler(file.getPath(), limit, count, append);
        handler.setFormatter(new SimpleFormatter());
        Path written = count > 1 ? Path.of(file.getPath() + ".0") : file.toPath();
        try {
            if (permission != null) {
                Files.setPosixFilePermissions(written, PosixFilePermissions.fromString(permission));
            }
            if (owner != null) {
                Files.setOwner(written, written.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName(owner));
            }
        } catch (IOException | RuntimeException e) {
            logger.log(_5_LEVEL, _5, permission, owner, written, e.toString());
        }
        return handler;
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
