/*
 * Trades a Facebook user id and access token for an API login response that holds a token, by
 * POSTing them as JSON to a fixed path. The user passed to the constructor plays no part in the
 * path or the body.
 */
package com.calvoria.android.wamo.services.requests.users;

import com.fasterxml.jackson.core.type.TypeReference;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.APILoginResponseWithToken;
import com.calvoria.android.wamo.services.interfaces.IAPIRequest;
import com.calvoria.android.wamo.services.requests.base.AbstractAPIRequest;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

public class FacebookLogin extends
		AbstractAPIRequest<APILoginResponseWithToken> implements
		IAPIRequest<APILoginResponseWithToken> {

	private static final long serialVersionUID = 1L;

	// attributes
	private String facebookUserId;
	private String facebookToken;

	// constructor
	public FacebookLogin(User loggedInUser, String facebookUserId,
			String facebookToken) {
		super(loggedInUser);
		this.facebookUserId = facebookUserId;
		this.facebookToken = facebookToken;
		apiPath = "/facebook_authenticate";
	}

	@Override
	public String getRelativePath() {
		// The path has no placeholders, so it is returned without formatting.
		return apiPath;
	}

	@Override
	public HttpRequestBase getHttpMethod() {
		return new HttpPost();
	}

	@Override
	public String getRequestData() {
		// %1s and %2s set minimum field widths, not argument indexes, so the id fills the first
		// slot and the token the second.
		return String
				.format("{\"facebook_token\":{\"id\":\"%1s\", \"token\":\"%2s\"}}",
						facebookUserId, facebookToken);
	}

	@Override
	public TypeReference<APILoginResponseWithToken> getTypeReference() {
		return new TypeReference<APILoginResponseWithToken>() {
		};
	}
}
