/*
 * Checked exception that carries only a message string, with no wrapped cause.
 */
package com.calvoria.android.wamo.activities.exceptions;

public class ValidationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ValidationException(String message){
		super(message);
	}
}
