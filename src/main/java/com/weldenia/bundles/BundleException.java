package com.weldenia.bundles;

/**
 * Thrown when any exception occurs during compiling.
 */
public class BundleException extends RuntimeException
{
    /**
     * Unchecked, so compile() callers need not declare it; IOException and InterruptedException
     * are wrapped in it.
     */
    public BundleException(String message, Throwable cause) { super(message, cause); }
    public BundleException(Throwable cause) { super(cause); }
    public BundleException(String message) { super(message); }
}
