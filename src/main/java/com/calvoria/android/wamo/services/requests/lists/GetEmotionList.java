/*
 * Fetches one page of items a user has rated a given way, decoded as an Item array. The path is
 * built from the owner id and a pluralized rating segment, passed through the base class for
 * paging, and then a form-encoded "mine" parameter taken from the emotion list type is appended.
 * The shorter constructor defaults that type to EmotionListType.ALL.
 */
package com.calvoria.android.wamo.services.requests.lists;

import com.fasterxml.jackson.core.type.TypeReference;
import com.calvoria.android.wamo.entities.Item;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.enums.EmotionListType;
import com.calvoria.android.wamo.enums.Rating;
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

public class GetEmotionList extends PageableAPIRequest<Item[]> {

	private static final long serialVersionUID = 1L;
	
	String eTag;
	Date updatedAt;

	private final int listOwnerId;
	private final Rating rating;
	private final EmotionListType emotionListType;
	
	public GetEmotionList(User loggedInUser, int listOwnerId, Rating rating) {
		this(loggedInUser, listOwnerId, rating, EmotionListType.ALL);
	}

	public GetEmotionList(User loggedInUser, int listOwnerId, Rating rating,
			EmotionListType emotionListType) {
		super(loggedInUser);
		this.listOwnerId = listOwnerId;
		this.rating = rating;
		// The %s takes the pluralized rating text rather than a number, and the owner id fills the
		// %d.
		this.apiPath = "/users/%d/lists/%s";
		this.emotionListType = emotionListType;
	}

	@Override
	public String getRelativePath() {
		
		// The rating name is lowercased in English and pluralized with "s". For
		// example, owner 9 and a rating whose toString() is "LIKE" give "/users/9/lists/likes",
		// plus paging.
		String relPath = addPageToRelativePath(
				String.format(Locale.ENGLISH, this.apiPath, this.listOwnerId, this.rating.toString().toLowerCase(Locale.ENGLISH) + "s"));
		
		//Set "mine" parameter
		List<NameValuePair> vars = new ArrayList<NameValuePair>();
		// URLEncodedUtils form-encodes the name and value as UTF-8, so any reserved characters in
		// the type string are escaped.
		vars.add(new BasicNameValuePair("mine", this.emotionListType.getType()));
	    // Joined with "&" rather than "?", so this expects the path returned by
	    // addPageToRelativePath to already hold a query string.
	    relPath += "&" + URLEncodedUtils.format(vars, "UTF-8");
	    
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
	public TypeReference<Item[]> getTypeReference() {
		return new TypeReference<Item[]>() {
		};
	}
}
