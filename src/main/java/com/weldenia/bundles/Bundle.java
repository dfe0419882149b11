package com.weldenia.bundles;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * A bundle joins many source files, and folders of them, into one output file, and writes its gzip'd
 * copy beside it (outputFile + ".gz").
 */
public abstract class Bundle
{
    protected final File outputFile; // The combined file
    protected final File outputFileGzip; // The gzip'd copy of the combined file
    protected final File[] sources; // Files and folders to combine
    protected String copyrightNotice; // Put on top of the output, null for none
    protected FileProcessor sourcePreProcessor; // Run on each source before it is added, null for none

    private final String contentType; // The MIME type of the output

    /**
     * Create a bundle.
     * @param outputFile where the combined file goes
     * @param sources files and folders to combine
     * @param contentType the MIME type of the output
     */
    public Bundle(File outputFile, File[] sources, String contentType)
    {
        this.outputFile = outputFile;
        // e.g. out/all.css gives out/all.css.gz.
        this.outputFileGzip = new File(outputFile.getPath() + ".gz");
        this.sources = sources;
        this.contentType = contentType;
    }

    /**
     * Set the copyright notice put on top of the output.
     */
    public void setCopyrightNotice(String copyrightNotice) { this.copyrightNotice = copyrightNotice; }

    /**
     * Set the processor run on each source file before it is added.
     */
    public void setSourcePreProcessor(FileProcessor sourcePreProcessor) { this.sourcePreProcessor = sourcePreProcessor; }

    /**
     * Get the MIME type of the output.
     */
    public String getContentType() { return contentType; }

    /**
     * Build the output file and its gzip'd copy.
     */
    public abstract void compile();

    /**
     * Write the gzip'd copy of the output file as it stands on disk.
     */
    protected void complete()
    {
        // Reads the output back from disk, so it must run only after the output file is fully
        // written.
        try
        {
            // Closing the stream in finally writes the gzip trailer; without the close the .gz is
            // truncated and cannot be read back.
            GZIPOutputStream gzip = new GZIPOutputStream(new FileOutputStream(outputFileGzip));
            try { Files.copy(outputFile.toPath(), gzip); }
            finally { gzip.close(); }
        }
        catch (IOException ex) { throw new BundleException(ex); }
    }

    /**
     * Read a text file as UTF-8.
     */
    protected String readFile(File file)
    {
        // Always UTF-8, whatever the platform default charset is.
        try { return new String(Files.readAllBytes(file.toPath()), "UTF-8"); }
        catch (IOException ex) { throw new BundleException(ex); }
    }

    /**
     * Write text to a file as UTF-8.
     */
    protected void writeContent(String content, File file)
    {
        // Replaces any existing file; the parent folder must already exist.
        try { Files.write(file.toPath(), content.getBytes("UTF-8")); }
        catch (IOException ex) { throw new BundleException(ex); }
    }

    /**
     * The names of the files, for comments in the output. Takes null.
     */
    protected String arrayToString(File[] files)
    {
        // Null gives "", so callers need no check of their own.
        if (files == null) return "";

        StringBuilder names = new StringBuilder();
        // Names only, no folders: [css/a.css, css/b.css] gives "a.css, b.css".
        for (int i = 0; i < files.length; i++) names.append(i == 0 ? "" : ", ").append(files[i].getName());
        return names.toString();
    }

    /**
     * The files as given, each folder replaced by the files under it, recursively and in name order.
     */
    protected List<File> getAllFilesAndDirectoryFiles(File[] files)
    {
        List<File> all = new ArrayList<File>();
        // Given files keep their order; a folder's files are put in its place.
        for (File file : files)
        {
            if (file.isDirectory())
            {
                File[] children = file.listFiles();
                // listFiles promises no order; sorting makes the output the same on every file
                // system.
                Arrays.sort(children);
                all.addAll(getAllFilesAndDirectoryFiles(children));
            }
            else all.add(file);
        }
        return all;
    }
}
