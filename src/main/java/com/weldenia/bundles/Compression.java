package com.weldenia.bundles;

import com.yahoo.platform.yui.compressor.CssCompressor;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

/**
 * Minifies bundle content.
 */
public final class Compression
{
    /**
     * Minify CSS with YUI's CssCompressor, with no line breaks. Keeps the comments that start with /*!.
     */
    public static String compressCSS(String css)
    {
        try
        {
            StringWriter out = new StringWriter();
            // -1 is the line-break position, meaning none are added. compress declares IOException
            // even though a StringWriter does not fail.
            new CssCompressor(new StringReader(css)).compress(out, -1);
            return out.toString();
        }
        catch (IOException ex) { throw new BundleException(ex); }
    }
}
