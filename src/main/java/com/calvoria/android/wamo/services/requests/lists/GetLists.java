/*
 * Fetches one page of a given user's lists, decoded as an ItemListWithItemIds array. The owner's
 * id fills the path, the base class adds paging, and a form-encoded "type=simple" parameter is
 * appended. The finished path is also written to the debug log on every call.
 */
package com.calvoria.android.wamo.services.requests.lists;

import android.util.Log;

import com.fasterxml.jackson.core.type.TypeReference;
import com.calvoria.android.wamo.entities.ItemListWithItemIds;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.requests.base.PageableAPIRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class GetLists extends
		PageableAPIRequest<ItemListWithItemIds[]> {

	private static final long serialVersionUID = 1L;

	String eTag;
	Date updatedAt;

	private final User listOwner;

	public GetLists(User loggedInUser, User listOwner) {
		super(loggedInUser);

		// The owner may be a different user from the logged-in user handed to the base class.
		this.listOwner = listOwner;
		this.apiPath = "/users/%d/lists";
	}

	/**
	 * Returns the relative path for a call to get the lists,
	 * requesting the "simple" type.
	 */
	@Override
	public String getRelativePath() {
		String relPath = addPageToRelativePath(
				String.format(Locale.ENGLISH, this.apiPath, listOwner.getId()));
		
		//Set "type" parameter
		List<NameValuePair> vars = new ArrayList<NameValuePair>();
	    vars.add(new BasicNameValuePair("type", "simple"));
	    // Joined with "&", so this expects the paged path to already carry a query string; for
	    // owner 9 the result ends in "&type=simple".
	    relPath += "&" + URLEncodedUtils.format(vars, "UTF-8");
		
		// Runs on every call to this method, at debug level under the "PERFORMANCE" tag.
		Log.d("PERFORMANCE", "thePath:" + relPath);
	    
	    return relPath;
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
	public TypeReference<ItemListWithItemIds[]> getTypeReference() {
		return new TypeReference<ItemListWithItemIds[]>() {
		};
	}

}
