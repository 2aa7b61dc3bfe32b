/*
 * Ends the given user's session by sending a DELETE with no body to the sign-out path and ignoring
 * any response body.
 */
package com.calvoria.android.wamo.services.requests.users;

import com.fasterxml.jackson.core.type.TypeReference;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.requests.base.AbstractAPIRequest;

import java.io.IOException;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpRequestBase;

public class LogoutUser extends AbstractAPIRequest<Void> {

	private static final long serialVersionUID = 1L;

	public LogoutUser(User userToLogout) {
		super(userToLogout);
		super.apiPath = "/sign_out";
	}

	@Override
	public HttpRequestBase getHttpMethod() {
		return new HttpDelete();
	}

	@Override
	public String getRequestData() throws IOException {
		return "";
	}

	@Override
	public boolean isResponseBodyContainsData() {
		return false;
	}

	@Override
	public String getRelativePath() {
		// Returned unformatted because the path has no placeholders.
		return apiPath;
	}

	@Override
	public TypeReference<Void> getTypeReference() {
		return new TypeReference<Void>() {};
	}

}
