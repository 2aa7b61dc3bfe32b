/*
 * Shared base for paged GET requests that return an array of users. Each subclass only sets
 * apiPath in its constructor; this class appends the page to that path, sends an empty body and
 * reads the response as User[].
 */
package com.calvoria.android.wamo.services.requests.people;

import com.fasterxml.jackson.core.type.TypeReference;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.requests.base.PageableAPIRequest;

import java.io.IOException;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public abstract class AbstractPeopleRequest extends PageableAPIRequest<User[]> {

	private static final long serialVersionUID = 1L;

	public AbstractPeopleRequest(User loggedInUser) {
		super(loggedInUser);
	}

	@Override
	public String getRelativePath() {
		// apiPath must already be set by the subclass constructor before this runs, since the page
		// is appended to whatever it holds.
		return addPageToRelativePath(apiPath);
	}

	@Override
	public HttpRequestBase getHttpMethod() {
		return new HttpGet();
	}

	@Override
	public String getRequestData() throws IOException {
		return "";
	}

	@Override
	public TypeReference<User[]> getTypeReference() {
		return new TypeReference<User[]>() {
		};
	}

}
