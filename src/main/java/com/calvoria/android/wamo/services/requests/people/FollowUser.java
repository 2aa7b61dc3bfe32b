/*
 * POSTs a follow record from the logged-in user to another user, given by id, and ignores any
 * response body.
 */
package com.calvoria.android.wamo.services.requests.people;

import com.fasterxml.jackson.core.type.TypeReference;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.requests.base.AbstractAPIRequest;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

public class FollowUser extends AbstractAPIRequest<Void> {

	private static final long serialVersionUID = 1L;

	private final int userIdToFollow;

	public FollowUser(User loggedInUser, int userIdToFollow) {
		super(loggedInUser);
		this.userIdToFollow = userIdToFollow;
		apiPath = "/users/%d/follows";
	}

	@Override
	public boolean isResponseBodyContainsData() {
		return false;
	}

	@Override
	public String getRelativePath() {
		// Only the logged-in user's id goes into the path; the followed user's id travels in the
		// body.
		return String.format(Locale.ENGLISH, apiPath, loggedInUser.getId());
	}

	@Override
	public HttpRequestBase getHttpMethod() {
		return new HttpPost();
	}

	@Override
	public String getRequestData() throws IOException {
		// %s prints the int without quotes, as a JSON number, so 42 gives {"follow": {
		// "followed_user_id": 42 }}.
		return String.format("{\"follow\": { \"followed_user_id\": %s }}",
				userIdToFollow);
	}

	@Override
	public TypeReference<Void> getTypeReference() {
		return new TypeReference<Void>() {
		};
	}

}
