package com.weldenia.bundles;

/**
 * Process files before adding them to bundles. Used to minify and/or preconfigure the files.
 * 
 * This class assumes that the file passed to it is a <b>textfile</b>.
 * Extend the Bundle classes to preprocess other types.
 */
public abstract class FileProcessor
{
    /**
     * Process a text file.
     * @param fileContent the file to process
     * @return the result
     */
    abstract public String execute(String fileContent);
}
