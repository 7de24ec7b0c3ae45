/*
 * Moves and copies files through streams. moveFile tries a rename and otherwise copies through
 * copyToFile, then deletes the source; copyToFile opens the output and hands both streams to copy,
 * which closes them.
 */
package app.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * The target keeps the source's name inside dstDir and is returned whether it was renamed or
     * copied.
     */
    public static File moveFile(File src, File dstDir) throws IOException {
        File dst = new File(dstDir, src.getName());
        if(!src.renameTo(dst)) {
            copyToFile(new FileInputStream(src), dst);
            src.delete();
        }
        return dst;
    }

    /**
     * Once the output is open, copy owns both streams. If opening fails, input is closed here, any
     * close error is attached as suppressed, and the original exception propagates.
     */
    public static void copyToFile(InputStream input, File destination) throws IOException {
        OutputStream output;
        try {
            output = new FileOutputStream(destination);
        } catch (IOException e) {
            try {
                input.close();
            } catch (IOException closeError) {
                e.addSuppressed(closeError);
            }
            throw e;
        }
        copy(input, output);
    }
    
    public static void copy(InputStream input, OutputStream output) throws IOException {
        // try-with-resources closes both streams even when a read or write throws; each chunk of
        // up to 1024 bytes is written as soon as it is read.
        try (InputStream in = input; OutputStream out = output) {
            byte[] buf = new byte[1024];
            int bytesRead;
            while ((bytesRead = in.read(buf)) != -1) {
                out.write(buf, 0, bytesRead);
            }
            out.flush();
        }
    }
}
