import com.weldenia.bundles.JavascriptsBundle;
import com.weldenia.bundles.StylesheetsBundle;

import java.io.File;

/**
 * Builds OUT_DIR/all.css from the stylesheets under CSS_DIR and OUT_DIR/all.js from the scripts under JS_DIR.
 * Usage: java -cp "target/classes:target/dependency/*" example/BuildBundles.java OUT_DIR CSS_DIR JS_DIR
 */
public class BuildBundles
{
    /**
     * Build both bundles and print the files written.
     */
    public static void main(String[] args)
    {
        // args are OUT_DIR, CSS_DIR and JS_DIR in that order; fewer than three throws
        // ArrayIndexOutOfBoundsException.
        File outDir = new File(args[0]);
        // Made before either bundle is built; an existing folder is left as it is.
        outDir.mkdirs();

        StylesheetsBundle css = new StylesheetsBundle(new File(outDir, "all.css"), new File(args[1]));
        css.setCopyrightNotice("(c) Weldenia");
        css.compile();

        JavascriptsBundle js = new JavascriptsBundle(new File(outDir, "all.js"), new File(args[2]));
        js.setCopyrightNotice("(c) Weldenia");
        js.compile();

        // Each gzip copy sits beside its file as name + ".gz", the path Bundle builds.
        for (String name : new String[] { "all.css", "all.css.gz", "all.js", "all.js.gz" }) System.out.println(new File(outDir, name).getPath());
    }
}
