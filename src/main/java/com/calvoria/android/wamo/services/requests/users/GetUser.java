/*
 * Fetches one user by id with a GET and reads the response body as a User. The target id is fixed
 * into the path when the request is built, so 12 gives /users/12.
 */
package com.calvoria.android.wamo.services.requests.users;

import com.fasterxml.jackson.core.type.TypeReference;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.interfaces.IAPIRequest;
import com.calvoria.android.wamo.services.requests.base.AbstractAPIRequest;

import java.util.Locale;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public class GetUser extends AbstractAPIRequest<User> implements IAPIRequest<User> {

	private static final long serialVersionUID = 1L;
	
	public GetUser(User loggedInUser, int userIdToGet) {
		super(loggedInUser);
		apiPath = String.format(Locale.ENGLISH, "/users/%d", userIdToGet);
	}

	@Override
	public String getRelativePath() {
		return apiPath;
	}

	@Override
	public boolean isResponseBodyContainsData() {
		// True, so the body is parsed into a User through getTypeReference.
		return true;
	}

	@Override
	public HttpRequestBase getHttpMethod() {
		return new HttpGet();
	}

	@Override
	public String getRequestData() {
		return "";
	}

	@Override
	public TypeReference<User> getTypeReference() {
		return new TypeReference<User>() {
		};
	}

}
