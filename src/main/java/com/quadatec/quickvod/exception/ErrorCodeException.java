/*
 * Checked exception carrying only an error description as its message.
 */
package com.quadatec.quickvod.exception;

public class ErrorCodeException extends Exception {

	public ErrorCodeException(String errorInfo) {
		super(errorInfo);
	}
	
}
