/*
 * Shared base for the home stream requests: a paged HTTP GET with an empty body whose reply is
 * decoded as an Item array. Its constructor is package-private, so only classes in this package
 * can extend it, and each subclass sets apiPath after calling super.
 */
package com.calvoria.android.wamo.services.requests.lists;

import com.fasterxml.jackson.core.type.TypeReference;
import com.calvoria.android.wamo.entities.Item;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.requests.base.PageableAPIRequest;

import java.util.Date;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public abstract class GetHomeStream extends
		PageableAPIRequest<Item[]> {

	private static final long serialVersionUID = 1L;

	String eTag;
	Date updatedAt;

	GetHomeStream(User user) {
		super(user);
	}
	
	@Override
	public String getRelativePath() {
		
		// No placeholders are filled here, so apiPath must already be a complete path before
		// paging is added.
		return addPageToRelativePath(this.apiPath);
		
	}

	@Override
	public boolean isResponseBodyContainsData() {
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
	public TypeReference<Item[]> getTypeReference() {
		return new TypeReference<Item[]>() {
		};
	}

}
