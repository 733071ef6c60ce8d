package pelbetor.ri.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class ExtFile {

    public static byte[] readFile(File file) throws IOException {
        // Reads the whole file into memory.
        return Files.readAllBytes(file.toPath());
    }

    public static void writeFile(File file, byte[] data) throws IOException {
        // Creates the file or truncates an existing one.
        Files.write(file.toPath(), data);
    }

    /**
     * The text after the last '.' of the name, or null when the name has none.
     */
    public static String getExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // ".profile" gives "profile", and "a." gives "".
        return dot < 0 ? null : name.substring(dot + 1);
    }
}
