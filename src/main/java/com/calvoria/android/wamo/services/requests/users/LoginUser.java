/*
 * Logs in by POSTing the given User to the authenticate path, serialized whole by the shared
 * object mapper, and expects a login response with a token. The relative path and the
 * response-body flag are inherited from AbstractAPIRequest.
 */
package com.calvoria.android.wamo.services.requests.users;

import com.fasterxml.jackson.core.type.TypeReference;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.APILoginResponseWithToken;
import com.calvoria.android.wamo.services.interfaces.IAPIRequest;
import com.calvoria.android.wamo.services.requests.base.AbstractAPIRequest;

import java.io.IOException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

public class LoginUser extends AbstractAPIRequest<APILoginResponseWithToken>
		implements IAPIRequest<APILoginResponseWithToken> {

	private static final long serialVersionUID = 1L;

	public LoginUser(User userToLogin) {
		super(userToLogin);
		super.apiPath = "/authenticate";
	}

	@Override
	public HttpRequestBase getHttpMethod() {
		return new HttpPost();
	}

	@Override
	public String getRequestData() throws IOException {
		// The user passed to the constructor is stored as loggedInUser, so whatever fields it
		// holds at send time are what gets posted.
		return getObjectMapper().writeValueAsString(loggedInUser);
	}

	@Override
	public TypeReference<APILoginResponseWithToken> getTypeReference() {
		return new TypeReference<APILoginResponseWithToken>() {
		};
	}
}
