/*
 * Abstract base type whose subclasses turn one input string into an output string.
 */
package com.weldenia.bundles;

public abstract class PostProcessor {
	
	/**
	 * Each subclass defines the transformation, including how it handles null input.
	 */
	public abstract String execute(String input);
	
}
