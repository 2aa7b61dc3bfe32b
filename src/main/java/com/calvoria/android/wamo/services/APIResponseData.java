/*
 * Plain holder for values taken from one API response: user id, ETag, authentication token, image,
 * title and raw body.
 */
package com.calvoria.android.wamo.services;

import android.graphics.Bitmap;

public class APIResponseData {
	
	private Integer userId;
	private String eTag;
	private String authenticationToken;
	private Bitmap image;
	private String title;
	private String responseBody;
	
	/**
	 * Writes the same field as seteTag, so either spelling may be used.
	 */
	public void setETag(String eTag) {
		this.eTag = eTag;
		
	}

	/**
	 * setAuthToken and setAuthenticationToken both write the single token field that getAuthToken
	 * reads.
	 */
	public void setAuthToken(String authenticationToken) {
		this.authenticationToken = authenticationToken;
	}
	
	public String getAuthToken() {
		return authenticationToken;
	}
	
	public void setAuthenticationToken(String authenticationToken) {
		this.authenticationToken = authenticationToken;
	}

	public String geteTag() {
		return eTag;
	}

	public void seteTag(String eTag) {
		this.eTag = eTag;
	}

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public Bitmap getImage() {
		return image;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getResponseBody() {
		return responseBody;
	}

	public void setResponseBody(String responseBody) {
		this.responseBody = responseBody;
	}
	

}
