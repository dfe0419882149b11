package com.weldenia.bundles;

import com.google.javascript.jscomp.CommandLineRunner;
import com.google.javascript.jscomp.CompilationLevel;
import com.google.javascript.jscomp.CompilerOptions;
import com.google.javascript.jscomp.JSSourceFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

/**
 * Build Javascript files.
 * 
 * Uses the Google Closure compiler.
 * 
 * The default compilation level is SIMPLE.
 */
public class JavascriptsBundle extends Bundle 
{    
    /**
     * Null means no compiler run; compile() concatenates the sources instead.
     */
    protected CompilationLevel compilationLevel; // The Google Closure Compiler level
    protected File[] externs; // Files the compiler needs but should not be included in the output
    
    /**
     * One options object per bundle: level settings and defines accumulate in it until compile()
     * uses it.
     */
    protected final CompilerOptions options = new CompilerOptions(); // The Google Closure Compiler options
    /**
     * The compiled code replaces "%output%"; the default wrapper writes the code unwrapped.
     */
    protected String outputWrapper = "%output%"; // Where in the output file to insert the code
    
    /**
     * Create a JavascriptBundle with the Closure compiler enabled.
     * @param outputFile
     * @param sources
     */
    public JavascriptsBundle(File outputFile, File ... sources)
    {
        super(outputFile, sources, "text/javascript");
        // Goes through the setter so the default level's settings are applied to options.
        setCompilationLevel(CompilationLevel.SIMPLE_OPTIMIZATIONS);
    }

    /**
     * Enable or disable the Closure compiler.
     * @param compilationLevel one of: WHITESPACE_ONLY, SIMPLE_OPTIMIZATIONS or ADVANCED_OPTIMIZATIONS, or null to disable
     */
    public void setCompilationLevel(CompilationLevel compilationLevel)
    {
        this.compilationLevel = compilationLevel;
        // Applies the level's settings to the existing options; passing null leaves earlier level
        // settings in place.
        if (this.compilationLevel != null) this.compilationLevel.setOptionsForCompilationLevel(options);
    }

    /**
     * Set library files to use.
     */
    public void setExterns(File ... externs) { this.externs = externs; }

    /**
     * Set a custom output wrapper. It must contain '%output%'.
     * @param outputWrapper
     */
    public void setOutputWrapper(String outputWrapper)
    {
        if (!outputWrapper.contains("%output")) throw new IllegalArgumentException("Output wrapper must contain %output%");
        this.outputWrapper = outputWrapper;
    }

    /**
     * Set the value of a boolean variable. If the variable is found in the specified file, its value is replaced.
     */
    public void setDefineToBooleanLiteral(String variable, boolean value) { options.setDefineToBooleanLiteral(variable, value); }

    /**
     * Set the value of a double variable. If the variable is found in the specified file, its value is replaced.
     */
    public void setDefineToDoubleLiteral(String variable, double value) { options.setDefineToDoubleLiteral(variable, value); }
    
    /**
     * Set the value of a number (integer) variable. If the variable is found in the specified file, its value is replaced.
     */
    public void setDefineToNumberLiteral(String variable, int value) { options.setDefineToNumberLiteral(variable, value); }

    /**
     * Set the value of a string variable. If the variable is found in the specified file, its value is replaced.
     */
    public void setDefineToStringLiteral(String variable, String value) { options.setDefineToStringLiteral(variable, value); }

    @Override
    public void compile()
    {
        // Delete old files, paranoia
        outputFile.delete();
        outputFileGzip.delete();

        // Run Google Closure Compiler. If the compilation level wasn't set, the sources are concatenated
        if (compilationLevel == null) compile_concatenation(); // Concatenate files
        else compile_closureCompiler(); // Run Google Closure Compiler
        
        // Write the gzip'd version of the bundle
        complete();
    }

    /**
     * Actually run Google Closure Compiler on the files, using the specified CompilationLevel.
     */
    protected void compile_closureCompiler()
    {
        // Create the compiler
        com.google.javascript.jscomp.Compiler compiler = new com.google.javascript.jscomp.Compiler();
        // Static setting: it applies to every Compiler in the JVM, not only this one.
        com.google.javascript.jscomp.Compiler.setLoggingLevel(Level.SEVERE);
        
        // Get files to compile and compile them, throw an exception if the compiler found errors
        if (!compiler.compile(externsAsJSSourceFiles(), sourcesAsJSSourceFiles(), options).success) throw new BundleException("Closure Compiler errors: " + Arrays.toString(compiler.getErrors()));
        
        // E.g. "(function(){%output%})();" places the compiled code inside the function; the
        // default wrapper skips the replace.
        String output = outputWrapper.equals("%output%") ? compiler.toSource() : outputWrapper.replace("%output%", compiler.toSource());
        writeContent(output, outputFile);
    }
    
    /**
     * Don't compile the files, just concatenate them.
     */
    protected void compile_concatenation()
    {
        List<JSSourceFile> jsSourceFiles = sourcesAsJSSourceFiles();
        
        try
        {
            StringBuilder concatenated = new StringBuilder(50000);
            // getCode reads the file contents here; a read failure becomes a BundleException.
            for (JSSourceFile jsSourceFile : jsSourceFiles) concatenated.append(jsSourceFile.getCode());
            
            writeContent(concatenated.toString(), outputFile);
        }
        catch (IOException ex) { throw new BundleException(ex); }
    }

    /**
     * Get the Closure Compiler JSSourceFile files from the compile information.
     */
    protected List<JSSourceFile> sourcesAsJSSourceFiles()
    {
        List<JSSourceFile> jssf = new ArrayList<JSSourceFile>(4);
        
        // Add the copyright notice to the top of the file, if there is one
        if (copyrightNotice != null) jssf.add(JSSourceFile.fromCode("copyright", "/** @license " + copyrightNotice + " */"));
        
        // A compile debug file that describes how the file was compiled
        jssf.add(JSSourceFile.fromCode("debug", String.format("/** @preserve %s %s %s %s */", System.currentTimeMillis(), compilationLevel == null ? "OFF" : compilationLevel.name(), arrayToString(sources), arrayToString(externs))));
        
        // Add the sources to compile
        for (File source : getAllFilesAndDirectoryFiles(sources))
        {
            // Without a preprocessor the compiler reads the file itself; with one, the processed
            // text is named by the absolute path so errors still point at the source file.
            if (sourcePreProcessor == null) jssf.add(JSSourceFile.fromFile(source));
            else jssf.add(JSSourceFile.fromCode(source.getAbsolutePath(), sourcePreProcessor.execute(readFile(source))));
        }
        
        return jssf;
    }
    
    /**
     * Closure Compiler allows excluding files (externs) and define their names so they are not compiled.
     */
    protected List<JSSourceFile> externsAsJSSourceFiles()
    {
        List<JSSourceFile> jssf;
        // The compiler's default externs are always included; user externs are appended after
        // them.
        try { jssf = CommandLineRunner.getDefaultExterns(); }
        catch (IOException ex) { throw new BundleException(ex); }
        
        // Null externs means only the defaults are used.
        if (externs != null)
        {
            for (File extern : getAllFilesAndDirectoryFiles(externs)) jssf.add(JSSourceFile.fromFile(extern));
        }
        
        return jssf;
    }
}
