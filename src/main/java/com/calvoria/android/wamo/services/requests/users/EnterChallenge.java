/*
 * Enters a challenge by POSTing an empty body to that challenge's entries path. The path uses the
 * challenge id rather than the logged-in user's id, and no response body is read.
 */
package com.calvoria.android.wamo.services.requests.users;

import com.fasterxml.jackson.core.type.TypeReference;
import com.calvoria.android.wamo.entities.Challenge;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.interfaces.IAPIRequest;
import com.calvoria.android.wamo.services.requests.base.AbstractAPIRequest;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

public class EnterChallenge extends AbstractAPIRequest<Void> implements
		IAPIRequest<Void> {

	private static final long serialVersionUID = 1L;

	/**
	 * Only its id is read, in getRelativePath.
	 */
	private final Challenge challenge;

	public EnterChallenge(User loggedInUser, Challenge challenge) {
		super(loggedInUser);
		this.challenge = challenge;
		apiPath = "/challenges/%d/entries"; 
	}

	@Override
	public String getRelativePath() {
		// Challenge 3 gives /challenges/3/entries.
		return String.format(Locale.ENGLISH, apiPath, challenge.getId());
	}

	@Override
	public HttpRequestBase getHttpMethod() {
		return new HttpPost();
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

	@Override
	public boolean isResponseBodyContainsData() {
		return false;
	}

}
