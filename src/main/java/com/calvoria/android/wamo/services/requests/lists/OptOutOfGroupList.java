/*
 * Opts the logged-in user out of a group list by sending an HTTP DELETE with an empty body to that
 * list's recommend path, expecting no response data.
 */
package com.calvoria.android.wamo.services.requests.lists;

import com.fasterxml.jackson.core.type.TypeReference;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.interfaces.IAPIRequest;
import com.calvoria.android.wamo.services.requests.base.AbstractAPIRequest;

import java.io.IOException;
import java.io.Serializable;
import java.util.Locale;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpRequestBase;

public class OptOutOfGroupList extends AbstractAPIRequest<Void> implements
		IAPIRequest<Void>, Serializable {

	private static final long serialVersionUID = 1L;

	protected String relativePath;

	public OptOutOfGroupList(User loggedInUser, int listId) {
		super(loggedInUser);

		this.apiPath = "/users/%d/lists/%d/recommend";

		// Formatted once and stored, so getRelativePath returns this value unchanged and later
		// edits to apiPath have no effect; user 9 and list 42 give "/users/9/lists/42/recommend".
		this.relativePath = String.format(Locale.ENGLISH, this.apiPath, loggedInUser.getId(),
				listId);
	}

	@Override
	public String getRelativePath() {
		return this.relativePath;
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
	public TypeReference<Void> getTypeReference() {
		return new TypeReference<Void>() {
		};
	}
}
