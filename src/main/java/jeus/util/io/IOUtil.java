package jeus.util.io;

import java.io.Closeable;
import java.io.IOException;

public class IOUtil {
    public static void closeSilently(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
            // already closed or broken: nothing more to do
        }
    }
}
