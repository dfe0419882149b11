package com.weldenia.bundles;

import com.google.javascript.jscomp.CompilationLevel;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Builds script bundles with and without the Closure Compiler.
 */
public class JavascriptsBundleTest
{
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private static final String SCRIPT_A = "function greet(name) {\n    var message = 'Hello, ' + name;\n    return message;\n}\n";
    /**
     * VERSION is the token the pre-processor test replaces, and the minified tests expect it to
     * stay unchanged.
     */
    private static final String SCRIPT_B = "window.onload = function () { alert(greet('VERSION')); };\n";

    /**
     * A folder of two scripts, written out of name order, as a file system may list them.
     */
    private File scriptsFolder() throws IOException
    {
        File folder = temp.newFolder("js");
        TestFiles.write(folder, "util.js", SCRIPT_B);
        TestFiles.write(folder, "app.js", SCRIPT_A);
        return folder;
    }

    @Test
    public void defaultLevelMinifiesFolderInNameOrderUnderCopyrightNotice() throws IOException
    {
        File output = new File(temp.getRoot(), "app.js");
        JavascriptsBundle bundle = new JavascriptsBundle(output, scriptsFolder());
        bundle.setCopyrightNotice("(c) Weldenia");
        bundle.compile();

        String js = TestFiles.read(output);
        // The compiler writes the notice as a block comment whose text starts on a new line.
        assertTrue(js.startsWith("/*\n (c) Weldenia */"));
        // The local variable message is inlined away, so its name vanishes from the output.
        assertFalse(js.contains("message"));
        assertTrue(js.contains("function greet(a){return\"Hello, \"+a}"));
        // app.js comes first because folder contents are sorted by name, although util.js was
        // written first.
        assertTrue(js.indexOf("function greet") < js.indexOf("window.onload=function(){alert(greet(\"VERSION\"))}"));
        TestFiles.assertGzipOf(output);
    }

    @Test
    public void withoutLevelJoinsPreProcessedFiles() throws IOException
    {
        File output = new File(temp.getRoot(), "app.js");
        JavascriptsBundle bundle = new JavascriptsBundle(output, scriptsFolder());
        bundle.setCompilationLevel(null);
        bundle.setSourcePreProcessor(new FileProcessor()
        {
            @Override
            public String execute(String fileContent) { return fileContent.replace("VERSION", "1.0"); }
        });
        bundle.compile();

        String js = TestFiles.read(output);
        // Without compilation the files are joined with nothing between them, so the output ends
        // with SCRIPT_A, then the processed SCRIPT_B.
        assertTrue(js.endsWith(SCRIPT_A + SCRIPT_B.replace("VERSION", "1.0")));
    }

    @Test
    public void definesTakeTheirNewValues() throws IOException
    {
        File source = TestFiles.write(temp.getRoot(), "defines.js",
            "/** @define {boolean} */ var DEBUG = true;\n/** @define {string} */ var NAME = 'old';\nwindow.x = [DEBUG, NAME];\n");
        File output = new File(temp.getRoot(), "app.js");
        JavascriptsBundle bundle = new JavascriptsBundle(output, source);
        bundle.setDefineToBooleanLiteral("DEBUG", false);
        bundle.setDefineToStringLiteral("NAME", "new");
        bundle.compile();

        String js = TestFiles.read(output);
        // !1 is the compiler's short form of false.
        assertTrue(js.contains("DEBUG=!1"));
        assertTrue(js.contains("NAME=\"new\""));
    }

    @Test
    public void advancedLevelKeepsExternNamesAndLeavesExternsOut() throws IOException
    {
        File extern = TestFiles.write(temp.getRoot(), "lib.js", "var externalLib = {};\nexternalLib.doThing = function(value) {};\n");
        File source = TestFiles.write(temp.getRoot(), "main.js", "var counter = {total: 41};\nexternalLib.doThing(counter.total + 1);\n");
        File output = new File(temp.getRoot(), "app.js");
        JavascriptsBundle bundle = new JavascriptsBundle(output, source);
        bundle.setCompilationLevel(CompilationLevel.ADVANCED_OPTIMIZATIONS);
        // Names in the extern file are kept in the output, but its definitions are not emitted.
        bundle.setExterns(extern);
        bundle.compile();

        String js = TestFiles.read(output);
        assertTrue(js.contains("externalLib.doThing("));
        assertFalse(js.contains("externalLib.doThing=function"));
        // The counter object is folded away, leaving no trace of its name.
        assertFalse(js.contains("counter"));
    }

    @Test
    public void outputSitsInsideWrapper() throws IOException
    {
        File output = new File(temp.getRoot(), "app.js");
        JavascriptsBundle bundle = new JavascriptsBundle(output, scriptsFolder());
        // %output% marks where the compiled code goes inside the wrapper.
        bundle.setOutputWrapper("(function(){%output%})();");
        bundle.compile();

        String js = TestFiles.read(output);
        assertTrue(js.startsWith("(function(){"));
        assertTrue(js.endsWith("})();"));
        assertTrue(js.contains("function greet(a)"));
    }

    @Test
    public void scriptWithParseErrorFails() throws IOException
    {
        File source = TestFiles.write(temp.getRoot(), "broken.js", "function broken( {\n");
        JavascriptsBundle bundle = new JavascriptsBundle(new File(temp.getRoot(), "app.js"), source);
        try
        {
            bundle.compile();
            fail();
        }
        catch (BundleException ex) { assertTrue(ex.getMessage().contains("broken.js line 1")); }
    }

    @Test(expected = IllegalArgumentException.class)
    public void wrapperWithoutOutputIsRefused()
    {
        // A wrapper with no %output% placeholder is refused at once with IllegalArgumentException.
        new JavascriptsBundle(new File(temp.getRoot(), "app.js")).setOutputWrapper("(function(){})();");
    }
}
