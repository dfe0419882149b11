package com.weldenia.bundles;

import com.google.javascript.jscomp.JSSourceFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * Compiles Closure modules.
 *
 * Requires that the Closure Library files + closurebuilder.py exist on the filesystem. See the
 * Closure documentation on how to get these.
 *
 * The Closure Library builds upon Javascript files that use goog.provide and goog.require to sort out
 * their dependencies. The Closure Library files will detect these goog.* statements and rearrange
 * files so that goog.provide statements appear before goog.require.
 */
public final class ClosureBundle extends JavascriptsBundle
{
    private File closureLibraryDir; // Location where Closure Library has been cloned
    private String[] entryNamespaces; // The namespaces required

    /**
     * Static, so one value is shared by every ClosureBundle in the JVM.
     */
    private static String pythonExecutable; // The Python executable on Windows; not required in Linux/MacOS

    /**
     * Create a Closure bundle.
     * @param sources
     * @param outputFile
     */
    public ClosureBundle(File outputFile, File ... sources)
    {
        super(outputFile, sources);
        // Set after the superclass constructor has already applied the default compilation level
        // to these options.
        options.setDefineToBooleanLiteral("goog.global.CLOSURE_NO_DEPS", true); // Don't load the dependency file
    }

    /**
     * Set which folder contains the Closure Library source.
     * @param closureLibraryDir
     */
    public void setClosureLibraryDir(File closureLibraryDir) { this.closureLibraryDir = closureLibraryDir; }

    /**
     * Set only the namespaces required. The rest of the application, all namespaces required from here, will be included.
     * @param entryNamespaces
     */
    public void setEntryNamespaces(String ... entryNamespaces) { this.entryNamespaces = entryNamespaces; }

    /**
     * Set the path to Python if it is not on the 'path' environment variable.
     * @param pythonExecutable
     */
    public static void setPythonExecutable(String pythonExecutable) { ClosureBundle.pythonExecutable = pythonExecutable; }

    /**
     * Compile the Closure Library source as a command line script.
     *
     * Then, further compiles it with the Google Closure Compiler.
     */
    @Override
    public void compile()
    {
        // Delete old files, paranoia
        outputFile.delete();
        outputFileGzip.delete();

        // Must run first: closurebuilder writes outputFile, and the compiler step reads that file
        // as its only source and then overwrites it.
        compile_closureLibrary();

        // Run Google Closure Compiler on the output. If the compilation level wasn't set, this is skipped
        if (compilationLevel != null) compile_closureCompiler();

        // Write the gzip'd version of the bundle
        complete();
    }

    /**
     * Run the command that creates the combined script. If anything is wrong, or no Python executable, this
     * will fail
     */
    private void compile_closureLibrary()
    {
        // Get the closurebuilder command
        String command = closureBuilderCommand();

        try
        {
            // Run the command, read all it prints so that its pipe can't fill, and wait for it to finish
            Process pr = new ProcessBuilder(command.split(" ")).redirectErrorStream(true).start();
            // "\\A" matches only at the start of input, so next() returns the whole stream as one
            // token; an empty stream has no token, hence the hasNext check.
            Scanner printed = new Scanner(pr.getInputStream(), "UTF-8").useDelimiter("\\A");
            String output = printed.hasNext() ? printed.next() : "";

            // Get the exit value, throw an exception if something went wrong
            final int exitValue = pr.waitFor();
            // The merged stdout and stderr are appended so the failure shows what closurebuilder
            // printed.
            if (exitValue != 0) throw new BundleException("Exited with unexpected value " + exitValue + ". Command is " + command + "\n" + output);
        }
        catch (IOException ex) { throw new BundleException(ex); }
        catch (InterruptedException ex) { Thread.currentThread().interrupt(); throw new BundleException(ex); }
    }

    /**
     * Get the ClosureBuilder.py command line to run.
     */
    private String closureBuilderCommand()
    {
        // Initial capacity only; the builder grows as needed.
        StringBuilder command = new StringBuilder(100);

        // Any os.name containing "Windows" takes the Windows branch; every other OS, macOS
        // included, uses the Linux form.
        boolean isWindows = System.getProperty("os.name").contains("Windows");
        if (isWindows)
        {
            closureBuilderCommandOnWindows(command);
        }
        else
        {
            closureBuilderCommandOnLinux(command);
        }

        return command.toString();
    }

    /**
     * Build the command to run ClosureBuilder on a windows system.
     */
    private void closureBuilderCommandOnWindows(StringBuilder command)
    {
        // Python executable is required on Windows
        if (pythonExecutable == null) throw new BundleException("ClosureBundle on Windows requires Python executable to be set");

        // Build the command
        command.append(pythonExecutable).append(' ');
        // closureLibraryDir and entryNamespaces have no default and must be set before compile().
        command.append('"').append(closureLibraryDir.getAbsolutePath()).append("/closure/bin/build/closurebuilder.py").append('"').append(' '); // Python script

        // Set the roots of the closurebuilder
        for (int i = 0; i < sources.length; i++) command.append("--root=\"").append(sources[i].getAbsolutePath()).append("\" ");
        // The library's own roots let goog.* namespaces required by the sources resolve.
        command.append("--root=\"").append(closureLibraryDir.getAbsolutePath()).append("/closure/goog").append("\" ");
        command.append("--root=\"").append(closureLibraryDir.getAbsolutePath()).append("/third_party/closure").append("\" ");
        // One argument per namespace, e.g. ("app.main", "app.admin") gives "--namespace=app.main
        // --namespace=app.admin".
        for (int i = 0; i < entryNamespaces.length; i++) command.append("--namespace=").append(entryNamespaces[i]).append(' ');
        // Script mode writes the sources concatenated in dependency order, which the compiler step
        // then reads back.
        command.append("--output_mode=script ");
        command.append("--output_file=\"").append(outputFile).append("\"");
    }

    /**
     * Build the command to run ClosureBuilder on a Linux system.
     */
    private void closureBuilderCommandOnLinux(StringBuilder command)
    {
        // Python executable not required on Linux
        if (pythonExecutable != null) command.append(pythonExecutable).append(' ');

        // Build the command
        command.append(closureLibraryDir.getAbsolutePath()).append("/closure/bin/build/closurebuilder.py").append(' '); // Python script

        // Set the roots of the closurebuilder
        for (int i = 0; i < sources.length; i++) command.append("--root=").append(sources[i].getAbsolutePath()).append(' ');
        command.append("--root=").append(closureLibraryDir.getAbsolutePath()).append("/closure/goog ");
        command.append("--root=").append(closureLibraryDir.getAbsolutePath()).append("/third_party/closure ");
        for (int i = 0; i < entryNamespaces.length; i++) command.append("--namespace=").append(entryNamespaces[i]).append(' ');
        command.append("--output_mode=script ");
        // No trailing space: this is the last argument.
        command.append("--output_file=").append(outputFile);
    }
    
    /**
     * Uses the closurebuilder output as the only source to compile.
     */
    @Override
    protected List<JSSourceFile> sourcesAsJSSourceFiles()
    {
        List<JSSourceFile> jssf = new ArrayList<JSSourceFile>(4);

        // Add the copyright notice to the top of the file, if there is one
        if (copyrightNotice != null) jssf.add(JSSourceFile.fromCode("copyright", "/** @license " + copyrightNotice + " */"));

        // A compile debug file that describes how the file was compiled
        jssf.add(JSSourceFile.fromCode("debug", String.format("/** @preserve %s %s %s %s */", System.currentTimeMillis(), compilationLevel == null ? "OFF" : compilationLevel.name(), arrayToString(sources), arrayToString(externs))));

        // Add the source file
        jssf.add(JSSourceFile.fromFile(outputFile));

        return jssf;
    }
}
