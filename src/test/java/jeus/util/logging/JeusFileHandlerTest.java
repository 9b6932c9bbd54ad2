/*
 * Checks that the logging file handler rotates files by size and by time. The size case builds a
 * domain logging model and applies it through JeusLoggerConfiguration. The time case constructs
 * the handler directly and publishes records itself.
 */
package jeus.util.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jeus.xml.binding.jeusDD.DomainType;
import jeus.xml.binding.jeusDD.FileHandlerType;
import jeus.xml.binding.jeusDD.HandlerType;
import jeus.xml.binding.jeusDD.ServerType;
import jeus.xml.binding.jeusDD.SystemLoggingType;

public class JeusFileHandlerTest {
    @TempDir
    Path logs;

    @Test
    void sizeRotationMovesFilesIntoTheRotationDirAndKeepsTheCount() throws Exception {
        FileHandlerType fileHandler = new FileHandlerType();
        fileHandler.setName("fh");
        fileHandler.setFileName("fh.log");
        fileHandler.setEnableRotation(true);
        // Sixty records of about fifty characters each fill more than two rotated files, yet only
        // two may remain in "old".
        fileHandler.setRotationCount(2);
        fileHandler.setRotationDir("old");
        // The checks below expect each rotated file to be from 1024 bytes up to under 1200, so a
        // valid size of 1 works out to about one kilobyte.
        fileHandler.setValidSize(1);
        SystemLoggingType systemLogging = new SystemLoggingType();
        systemLogging.setName("test.rotation");
        systemLogging.setHandler(new HandlerType());
        systemLogging.getHandler().getFileHandler().add(fileHandler);
        ServerType server = new ServerType();
        server.setName("s1");
        server.getSystemLogging().add(systemLogging);
        JeusLoggerConfiguration.apply(new DomainType(), server, logs.toFile());
        Logger logger = Logger.getLogger("test.rotation");
        // Records then reach only the configured handler, not the parent's handlers.
        logger.setUseParentHandlers(false);
        try {
            for (int i = 0; i < 60; i++) {
                logger.info("record " + i + " " + "x".repeat(40));
            }
        } finally {
            // Release runs in a finally block, so the handlers are closed even if logging fails,
            // before the files are inspected.
            JeusLoggerConfiguration.release();
        }
        String[] rotated = logs.resolve("old").toFile().list();
        assertEquals(2, rotated.length);
        for (String name : rotated) {
            long size = Files.size(logs.resolve("old").resolve(name));
            assertTrue(size >= 1024 && size < 1200, name + " " + size);
        }
        assertTrue(Files.readString(logs.resolve("fh.log")).contains("record 59 "));
        // No numbered file may stay next to fh.log; rotated files belong only in the rotation
        // directory.
        assertEquals(false, Files.exists(logs.resolve("fh.log.0")));
    }

    @Test
    void timeRotationRenewsTheFileAfterItsPeriodAndBufferIsWrittenOnRotation() throws Exception {
        File file = logs.resolve("t.log").toFile();
        // With a buffer of 65536, the first two records stay unwritten. The test then sleeps 250
        // ms to get past the value 200 before the next record.
        JeusFileHandler handler = new JeusFileHandler(file, true, 65536, logs.toFile(), 5, 0, 200, null, null);
        handler.publish(new LogRecord(Level.INFO, "first"));
        handler.publish(new LogRecord(Level.INFO, "second"));
        assertEquals(0, file.length());
        Thread.sleep(250);
        // This record comes after the period, so the file is rotated. The buffered first and
        // second records end up in the rotated file, and this one starts the new file.
        handler.publish(new LogRecord(Level.INFO, "third"));
        // Closing flushes the third record into t.log.
        handler.close();
        String[] rotated = logs.toFile().list((dir, name) -> name.startsWith("t.log."));
        assertEquals(1, rotated.length);
        String old = Files.readString(logs.resolve(rotated[0]));
        assertTrue(old.contains("first") && old.contains("second") && !old.contains("third"), old);
        assertTrue(Files.readString(file.toPath()).contains("third"));
    }
}
