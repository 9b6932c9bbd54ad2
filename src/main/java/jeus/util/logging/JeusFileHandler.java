package jeus.util.logging;

import static jeus.util.message.JeusMessage_Server.*;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.logging.ErrorManager;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * Writes records to one log file, through a buffer when it has a size. With a rotation folder the file
 * rotates when it reaches its size or age: it moves into that folder under its name and the time of
 * rotation, and only the newest rotated files are kept there. Each file it opens gets the permission and owner.
 */
public class JeusFileHandler extends Handler {
    private static final JeusLogger logger = JeusLogger.getLogger("jeus.server");

    private final File file;
    private final int bufferSize;
    private final File rotationDir;
    private final int rotationCount;
    private final long limit;
    private final long period;
    private final String permission;
    private final String owner;
    private OutputStream out;
    private long written;
    private long openedAt;

    /**
     * @param bufferSize bytes held before they are written, 0 for none
     * @param rotationDir folder of the rotated files, null when the file never rotates
     * @param rotationCount rotated files kept
     * @param limit bytes at which the file rotates, 0 for none
     * @param period milliseconds after which the file rotates, 0 for none
     */
    public JeusFileHandler(File file, boolean append, int bufferSize, File rotationDir, int rotationCount, long limit,
            long period, String permission, String owner) throws IOException {
        this.file = file;
        this.bufferSize = bufferSize;
        this.rotationDir = rotationDir;
        this.rotationCount = rotationCount;
        this.limit = limit;
        this.period = period;
        this.permission = permission;
        this.owner = owner;
        setFormatter(new SimpleFormatter());
        open(append);
    }

    private void open(boolean append) throws IOException {
        file.getAbsoluteFile().getParentFile().mkdirs();
        FileOutputStream stream = new FileOutputStream(file, append);
        out = bufferSize > 0 ? new BufferedOutputStream(stream, bufferSize) : stream;
        written = file.length();
        openedAt = System.currentTimeMillis();
        Path path = file.toPath();
        try {
            if (permission != null) {
                Files.setPosixFilePermissions(path, PosixFilePermissions.fromString(permission));
            }
            if (owner != null) {
                Files.setOwner(path, path.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName(owner));
            }
        } catch (IOException | RuntimeException e) {
            logger.log(_5_LEVEL, _5, permission, owner, path, e.toString());
        }
    }

    @Override
    public synchronized void publish(LogRecord record) {
        if (out == null || !isLoggable(record)) {
            return;
        }
        try {
            if (rotationDir != null && (limit > 0 && written >= limit || period > 0 && System.currentTimeMillis() - openedAt >= period)) {
                rotate();
            }
            String text = getFormatter().format(record);
            byte[] bytes = getEncoding() == null ? text.getBytes() : text.getBytes(getEncoding());
            out.write(bytes);
            written += bytes.length;
        } catch (IOException e) {
            reportError(null, e, ErrorManager.WRITE_FAILURE);
        }
    }

    private void rotate() throws IOException {
        out.close();
        rotationDir.mkdirs();
        String name = file.getName() + "." + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date());
        Path target = rotationDir.toPath().resolve(name);
        for (int n = 1; Files.exists(target); n++) {
            target = rotationDir.toPath().resolve(name + "-" + n);
        }
        Files.move(file.toPath(), target);
        File[] rotated = rotationDir.listFiles((dir, each) -> each.startsWith(file.getName() + "."));
        Arrays.sort(rotated);
        for (int i = 0; i < rotated.length - rotationCount; i++) {
            rotated[i].delete();
        }
        open(false);
    }

    @Override
    public synchronized void flush() {
        try {
            if (out != null) {
                out.flush();
            }
        } catch (IOException e) {
            reportError(null, e, ErrorManager.FLUSH_FAILURE);
        }
    }

    @Override
    public synchronized void close() {
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
            reportError(null, e, ErrorManager.CLOSE_FAILURE);
        }
        out = null;
    }
}
