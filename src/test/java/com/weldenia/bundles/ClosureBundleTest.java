/*
 * Tests ClosureBundle by running closurebuilder on a temporary folder where main.js requires
 * util.js and goog.string. setUp writes those two scripts, points the bundle at the Closure
 * Library under node_modules and resets the python executable. The tests check the compiled
 * output, dependency order when no compilation level is set, the error for an unknown namespace, a
 * python that floods stderr, and a python that cannot start.
 */
package com.weldenia.bundles;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Runs closurebuilder.py of the Closure Library in node_modules (npm ci), with python3.
 */
public class ClosureBundleTest
{
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File output;
    private ClosureBundle bundle;

    @Before
    public void setUp() throws IOException
    {
        File root = temp.newFolder("root");
        TestFiles.write(root, "main.js", "goog.provide('app.main');\ngoog.require('app.util');\ngoog.require('goog.string');\n"
            + "app.main.run = function(text) { return goog.string.trim(text) + app.util.twice(2); };\n");
        TestFiles.write(root, "util.js", "goog.provide('app.util');\napp.util.twice = function(x) { return x * 2; };\n");
        output = new File(temp.getRoot(), "app.js");
        // setPythonExecutable is called on the class, so it is shared state; two tests replace it
        // with their own path, and resetting it here keeps later tests from inheriting that path.
        ClosureBundle.setPythonExecutable("python3");
        bundle = new ClosureBundle(output, root);
        bundle.setClosureLibraryDir(new File("node_modules/google-closure-library"));
    }

    @Test
    public void entryNamespaceIsBuiltWithItsDependencies() throws IOException
    {
        bundle.setEntryNamespaces("app.main");
        bundle.compile();

        String js = TestFiles.read(output);
        // The missing spaces around = show that the default level minified the sources, not just
        // joined them.
        assertTrue(js.contains("app.util.twice=function"));
        assertTrue(js.contains("app.main.run=function"));
        assertTrue(js.contains("goog.string.trim="));
        TestFiles.assertGzipOf(output);

        // A null level skips compilation, so the raw sources can be checked for order.
        bundle.setCompilationLevel(null);
        bundle.compile();

        String script = TestFiles.read(output);
        int util = script.indexOf("goog.provide('app.util');");
        // util >= 0 proves app.util was included, and its lower index proves a dependency comes
        // before the file that requires it.
        assertTrue(util >= 0 && util < script.indexOf("goog.provide('app.main');"));
        TestFiles.assertGzipOf(output);
    }

    @Test
    public void unknownEntryNamespaceFailsWithClosurebuildersError()
    {
        bundle.setEntryNamespaces("app.missing");
        try
        {
            bundle.compile();
            fail();
        }
        catch (BundleException ex) { assertTrue(ex.getMessage().contains("Namespace \"app.missing\" never provided")); }
    }

    @Test(timeout = 30000)
    public void pythonThatPrintsMuchIsWaitedFor() throws IOException
    {
        File python = TestFiles.write(temp.getRoot(), "python", "#!/bin/sh\nyes | head -c 200000 >&2\nexec python3 \"$@\"\n");
        python.setExecutable(true);
        ClosureBundle.setPythonExecutable(python.getPath());
        bundle.setEntryNamespaces("app.main");
        bundle.compile();

        assertTrue(TestFiles.read(output).contains("app.main.run=function"));
    }

    @Test
    public void pythonThatCannotStartFails()
    {
        bundle.setEntryNamespaces("app.main");
        // The path names a file that was never created, so the process cannot start.
        ClosureBundle.setPythonExecutable(new File(temp.getRoot(), "no-python").getPath());
        try
        {
            bundle.compile();
            fail();
        }
        catch (BundleException expected) {}
        // A failed build must leave no output file behind.
        assertFalse(output.exists());
    }
}
