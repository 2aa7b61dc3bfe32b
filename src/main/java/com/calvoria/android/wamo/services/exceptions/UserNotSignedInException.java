package com.calvoria.android.wamo.services.exceptions;

/**
 * As a LogoutFailedException subtype, it is also caught by handlers for that type.
 */
public class UserNotSignedInException extends LogoutFailedException
{
	private static final long serialVersionUID = 1L;
}
