package dtv.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/** File helpers. */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Opens a UTF-8 writer on a file.
     *
     * @param argFile the file
     * @param argAppend true to append to the file, false to replace it
     * @return the writer
     * @throws IOException if the file cannot be opened
     */
    public static Writer getFileWriter(File argFile, boolean argAppend) throws IOException {
        return new FileWriter(argFile, StandardCharsets.UTF_8, argAppend);
    }
}
