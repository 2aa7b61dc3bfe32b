/*
 * PATCHes the logged-in user's password. The three password strings are held in an inner object
 * that Jackson serializes under the server's snake_case keys, and no response body is read.
 */
package com.calvoria.android.wamo.services.requests.users;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.helpers.HttpPatch;
import com.calvoria.android.wamo.services.interfaces.IAPIRequest;
import com.calvoria.android.wamo.services.requests.base.AbstractAPIRequest;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.client.methods.HttpRequestBase;

public class ChangePassword extends AbstractAPIRequest<Void> implements
		IAPIRequest<Void> {

	private static final long serialVersionUID = 1L;

	/**
	 * Null fields are left out of the JSON, so a null confirmation sends only the other two keys.
	 * As a non-static inner class, each instance belongs to its enclosing ChangePassword.
	 */
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	public class ChangePasswordFields {
		@JsonProperty("existing_password")
		private String currentPassword;
		@JsonProperty("password")
		private String newPassword;
		@JsonProperty("password_confirmation")
		private String confirmPassword;
	}

	/**
	 * Filled once in the constructor and serialized as it stands by getRequestData.
	 */
	private final ChangePasswordFields data;

	public ChangePassword(User loggedInUser, String currentPassword,
			String newPassword, String confirmPassword) {
		super(loggedInUser);

		this.apiPath = "/users/%d/change_password";
		this.data = new ChangePasswordFields();
		this.data.currentPassword = currentPassword;
		this.data.newPassword = newPassword;
		this.data.confirmPassword = confirmPassword;
	}

	@Override
	public String getRelativePath() {
		// Only the logged-in user's id fills the path, so user 7 gives /users/7/change_password.
		return String.format(Locale.ENGLISH, apiPath, loggedInUser.getId());
	}

	@Override
	public HttpRequestBase getHttpMethod() {
		return new HttpPatch();
	}

	@Override
	public String getRequestData() throws IOException {
		// Produces, for example,
		// {"existing_password":"a","password":"b","password_confirmation":"b"}. Jackson reaches
		// the private fields through their @JsonProperty annotations.
		return getObjectMapper().writeValueAsString(data);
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
