package com.weldenia.bundles;

import java.io.File;

/**
 * Build stylesheets.
 */
public class StylesheetsBundle extends Bundle
{
    /**
     * Create a StylesheetsBundle.
     *
     * @param outputFile where the combined stylesheet goes, minified
     * @param sources files to combine
     */
    public StylesheetsBundle(File outputFile, File ... sources)
    {
        // The content type passed to Bundle for this bundle's output.
        super(outputFile, sources, "text/css");
    }
    
    @Override
    public void compile()
    {
        // Delete old files, paranoia
        outputFile.delete();
        outputFileGzip.delete();
        
        // Just compile the stylesheets into one file
        StringBuilder concatenated = new StringBuilder(15000);
        
        // Add the copyright info and list of sources to compile
        if (copyrightNotice != null) concatenated.append("/*! ").append(copyrightNotice).append(" */\n");
        // Records the configured sources and the build time in milliseconds.
        concatenated.append("/*! Compiled ").append(arrayToString(sources)).append(" at ").append(System.currentTimeMillis()).append(" */\n");
        
        // Add the sources to compile
        for (File source : getAllFilesAndDirectoryFiles(sources))
        {
            // Files are appended with no separator, in the order getAllFilesAndDirectoryFiles
            // returns them.
            if (sourcePreProcessor == null) concatenated.append(readFile(source));
            else concatenated.append(sourcePreProcessor.execute(readFile(source)));
        }        
        
        // Minify/compress and write the stylesheet
        writeContent(Compression.compressCSS(concatenated.toString()), outputFile);
        
        // Write the gzip'd version of the bundle
        complete();
    }
}
