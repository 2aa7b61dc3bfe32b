/*
 * Empty APIResponse subtype that adds only a serialization version id.
 */
package com.calvoria.android.wamo.services;

public class APILoginResponseWithToken extends APIResponse { 

	private static final long			serialVersionUID			= 1L;

}
