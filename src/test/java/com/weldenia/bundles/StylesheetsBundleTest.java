package com.weldenia.bundles;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Builds a stylesheet bundle.
 */
public class StylesheetsBundleTest
{
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void folderIsJoinedPreProcessedAndMinifiedUnderCopyrightNotice() throws IOException
    {
        File folder = temp.newFolder("css");
        TestFiles.write(folder, "b.css", "h1  {  font-weight : bold ; }\n");
        // a.css is written after b.css, yet must come first in the output.
        TestFiles.write(folder, "a.css", "/* a comment */\nbody {\n    color: $main;\n    margin: 0px 0px;\n}\n");
        File output = new File(temp.getRoot(), "app.css");
        StylesheetsBundle bundle = new StylesheetsBundle(output, folder);
        bundle.setCopyrightNotice("(c) Weldenia");
        bundle.setSourcePreProcessor(new FileProcessor()
        {
            @Override
            public String execute(String fileContent) { return fileContent.replace("$main", "#ff0000"); }
        });
        bundle.compile();

        String css = TestFiles.read(output);
        assertTrue(css.startsWith("/*! (c) Weldenia */"));
        assertFalse(css.contains("a comment"));
        assertFalse(css.contains("\n"));
        // Minifying turns #ff0000 into red and "0px 0px" into 0.
        assertTrue(css.endsWith("body{color:red;margin:0}h1{font-weight:bold}"));
        TestFiles.assertGzipOf(output);
    }
}
