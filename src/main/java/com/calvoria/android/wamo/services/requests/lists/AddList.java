/*
 * Creates a new list for the logged-in user by POSTing the list as JSON to that user's lists path,
 * with no response body expected. Afterwards getId scans the headers held by the request for the
 * created-resource header and pulls the new list's id from its value. The user id is only filled
 * into the path when getRelativePath runs.
 */
package com.calvoria.android.wamo.services.requests.lists;

import android.annotation.SuppressLint;

import com.fasterxml.jackson.core.type.TypeReference;
import com.calvoria.android.wamo.entities.ItemList;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.interfaces.IAPIRequest;
import com.calvoria.android.wamo.services.requests.base.AbstractAPIRequest;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

public class AddList extends AbstractAPIRequest<Void> 
		implements IAPIRequest<Void> {
	
	private static final long serialVersionUID = 1L;
	
	private ItemList list;
	
	public AddList(User loggedInUser, ItemList listToAdd) {
		
		super(loggedInUser);
		
		this.list = listToAdd;
		
		this.apiPath = "/users/%d/lists";
	}

	@SuppressLint("DefaultLocale")
	@Override
	public String getRelativePath() {
		// Locale.ENGLISH keeps the id in ASCII digits whatever the device locale; user 9 gives
		// "/users/9/lists".
		return String.format(Locale.ENGLISH, this.apiPath, this.loggedInUser.getId());
	}

	@Override
	public HttpRequestBase getHttpMethod() {
		return new HttpPost();
	}

	@Override
	public String getRequestData() throws IOException {
		String listAsJson = getObjectMapper().writeValueAsString(this.list);
		// Wraps the serialized list under a "list" key, so {"name":"a"} is sent as {"list":
		// {"name":"a"}}; Jackson serialization failures surface as the declared IOException.
		return String.format("{\"list\": %s}", listAsJson);
	}

	@Override
	public TypeReference<Void> getTypeReference() {
		return new TypeReference<Void>() {};
	}

	@Override
	public boolean isResponseBodyContainsData() {
		return false;
	}
	
	/**
	 * Returns the id of the created list, taken from the last path segment
	 * of the "Location" response header, or -1 if there is none.
	 */
	public int getId() {
		
		int id = -1;
		
		for (Header h : this.headers) {
			if (h.getName().equals(CREATED_RESPONSE_HEADER)) {
				String location = h.getValue();
				// Takes the text after the last '/', so ".../lists/42" gives "42"; with no '/' the
				// whole value is used, since lastIndexOf returns -1 and -1 + 1 is 0.
				String idText = location.substring(location.lastIndexOf('/') + 1);
				// Integer.decode throws NumberFormatException on non-numeric text, and if several
				// matching headers exist the last one wins.
				id = Integer.decode(idText);
			}
		}
		
		return id;
	}
}
