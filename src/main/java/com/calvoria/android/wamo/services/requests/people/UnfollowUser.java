/*
 * Sends a DELETE that removes the logged-in user's follow of another user, who is given by id in
 * the path. No body is sent and none is read back.
 */
package com.calvoria.android.wamo.services.requests.people;

import com.fasterxml.jackson.core.type.TypeReference;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.requests.base.AbstractAPIRequest;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpRequestBase;

public class UnfollowUser extends AbstractAPIRequest<Void> {

	private static final long serialVersionUID = 1L;

	private int userIdToUnfollow;

	public UnfollowUser(User loggedInUser, int userIdToUnfollow) {
		super(loggedInUser);
		this.userIdToUnfollow = userIdToUnfollow;
		this.apiPath = "/users/%d/follows/%d";
	}

	@Override
	public boolean isResponseBodyContainsData() {
		return false;
	}

	@Override
	public String getRelativePath() {
		// Logged-in user 7 unfollowing user 42 gives /users/7/follows/42, which is the path
		// FollowUser POSTs to with the target id added.
		return String.format(Locale.ENGLISH, this.apiPath, loggedInUser.getId(),
				userIdToUnfollow);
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
	public TypeReference<Void> getTypeReference() {
		return new TypeReference<Void>() {
		};
	}

}
