/*
 * Registers a new account by POSTing the given User to /users, wrapped under a "user" key, and
 * reads back a login response with a token. It returns an empty header map in place of the
 * inherited one.
 */
package com.calvoria.android.wamo.services.requests.users;

import com.fasterxml.jackson.core.type.TypeReference;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.APILoginResponseWithToken;
import com.calvoria.android.wamo.services.interfaces.IAPIRequest;
import com.calvoria.android.wamo.services.requests.base.AbstractAPIRequest;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

public class SignUpUser extends AbstractAPIRequest<APILoginResponseWithToken>
		implements IAPIRequest<APILoginResponseWithToken> {

	private static final long serialVersionUID = 1L;

	public SignUpUser(User userToSignup) {
		super(userToSignup);
		super.apiPath = "/users";
	}

	@Override
	public Map<String, String> getHeaders() {
		// A fresh empty map on each call, so this request adds no headers of its own.
		return new HashMap<String, String>();
	}

	@Override
	public String getRelativePath() {
		return apiPath;
	}

	@Override
	public boolean isResponseBodyContainsData() {
		return true;
	}

	@Override
	public HttpRequestBase getHttpMethod() {
		return new HttpPost();
	}

	@Override
	public String getRequestData() throws IOException {
		// A User that serializes to {"name":"x"} is sent as {"user":{"name":"x"}}. A serialization
		// failure surfaces as IOException.
		return "{\"user\":" + getObjectMapper().writeValueAsString(loggedInUser)
				+ "}";
	}

	@Override
	public TypeReference<APILoginResponseWithToken> getTypeReference() {
		return new TypeReference<APILoginResponseWithToken>() {
		};
	}
}
