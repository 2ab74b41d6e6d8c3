package com.zentatec.ngx;

/**
 * Throws {@link RuntimeException} when developer key is not set
 * 
 */
public class SKDeveloperKeyException extends RuntimeException {
	/**
	 * message of the exception
	 */
	private static final String MESSAGE = "Developer key was not set.";
	
	/**
	 * Instantiates a new sK developer key exception.
	 */
	public SKDeveloperKeyException() {
		super(MESSAGE);
	}

	/**
	 * Always returns the fixed text, the same one handed to the superclass.
	 */
	@Override
	public String getMessage() {
		return MESSAGE;
	}
}
