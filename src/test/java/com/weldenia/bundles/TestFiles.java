package com.weldenia.bundles;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import static org.junit.Assert.assertTrue;

/**
 * Reads and writes the tests' files.
 */
final class TestFiles
{
    private TestFiles() {}

    /**
     * Write text as UTF-8 to a new file in a folder, and return the file.
     */
    static File write(File folder, String name, String content) throws IOException
    {
        File file = new File(folder, name);
        // Replaces a file that already exists.
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    }

    /**
     * Read a file as UTF-8.
     */
    static String read(File file) throws IOException { return new String(Files.readAllBytes(file.toPath()), "UTF-8"); }

    /**
     * Assert that file + ".gz" unzips to the file's bytes.
     */
    static void assertGzipOf(File file) throws IOException
    {
        // The same name + ".gz" path Bundle writes.
        InputStream in = new GZIPInputStream(new FileInputStream(file.getPath() + ".gz"));
        ByteArrayOutputStream unzipped = new ByteArrayOutputStream();
        try
        {
            byte[] buffer = new byte[8192];
            // read gives -1 at the end; the buffer is never empty, so 0 does not occur.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) unzipped.write(buffer, 0, n);
        }
        finally { in.close(); }
        // Bytes are compared, so a change in encoding or line endings also fails.
        assertTrue(Arrays.equals(Files.readAllBytes(file.toPath()), unzipped.toByteArray()));
    }
}
