package com.calvoria.android.wamo.services.requests.users;

import android.graphics.Bitmap;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.entities.json.BitmapSerializer;
import com.calvoria.android.wamo.services.helpers.HttpPatch;
import com.calvoria.android.wamo.services.interfaces.IAPIRequest;
import com.calvoria.android.wamo.services.requests.base.AbstractAPIRequest;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * A {@link IAPIRequest} for update the current logged in user.
 */
public class UpdateUser extends AbstractAPIRequest<Void> implements IAPIRequest<Void>
{
	private static final long	serialVersionUID	= 1L;

	/**
	 * Constructor.
	 * 
	 * @param loggedInUser an existing {@link User} object.
	 */
	public UpdateUser(User loggedInUser)
	{
		super(loggedInUser);
		
		// The %d is filled with the logged-in user's id in getRelativePath, so the id must be an
		// integral number; an id of 42 gives "/users/42".
		apiPath = "/users/%d";
	}

	/**
	 * Gets the relative API path for this request.
	 * @return a {@link String} representing the relative API path for this request. Uses the ID of the logged in user. Cannot be null.
	 */
	@Override
	public String getRelativePath()
	{
		return String.format(Locale.ENGLISH, apiPath, loggedInUser.getId());
	}

	/**
	 * Gets the HTTP method for this request.
	 * @return an instance of {@link HttpPatch}.
	 */
	@Override
	public HttpRequestBase getHttpMethod()
	{
		return new HttpPatch();
	}

	/**
	 * Gets the data that this request needs to include in its body in the form of a JSON string.
	 * @return a {@link String} representation of the stored {@link User} called: logged in user.
	 * @throws IOException if the user fields cannot be serialized.
	 */
	@Override
	public String getRequestData() throws IOException
	{
		// The fields are wrapped under a "user" key, producing a body such as {"user":
		// {"username": "...", "opted_in": false}}.
		return String.format("{\"user\": %s}", getObjectMapper().writeValueAsString(new UpdateableUserFields(loggedInUser)));
	}

	/**
	 * Gets a {@link TypeReference} which can be used in converting the service response into an appropriate data type.
	 */
	@Override
	public TypeReference<Void> getTypeReference()
	{
		return new TypeReference<Void>() {
		};
	}

	/**
	 * Returns a value indicating whether the response will contain data or not. In cases where we just require a success
	 * message, this method should return false. It will subsequently prevent the response body from the service being converted
	 * into a given DTO.
	 * 
	 * @return true if the service response contains data; otherwise false.
	 */
	@Override
	public boolean isResponseBodyContainsData()
	{
		// False, so the body of the PATCH response is never converted; callers get no data back.
		return false;
	}
	
	/**
	 * An inline class that represents the user fields that can be updated on the server.
	 */
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	public class UpdateableUserFields
	{
		/**
		 * NON_NULL leaves null fields out of the JSON. County is never null and optedIn is a
		 * primitive, so those two are always sent.
		 */
		@JsonProperty("username")
		private String		userName;
		@JsonProperty
		private String		email;
		@JsonProperty("first_name")
		private String		firstName;
		@JsonProperty("last_name")
		private String		lastName;
		@JsonProperty("county")
		private String		county;
		@JsonProperty("bio")
		private String		bio;
		@JsonProperty("gender")
		private String		gender;
		@JsonProperty("dob")
		private String		dob;
		@JsonProperty("opted_in")
		private boolean	optedIn;
		@JsonProperty("image")
		@JsonSerialize(using = BitmapSerializer.class)
		private Bitmap		profilePhoto;
		
		
		/**
		 * Default constructor.
		 * 
		 * @param user
		 *            an existing {@link User} instance.
		 */
		public UpdateableUserFields(User user)
		{
			map(user);
		}
		
		/**
		 * Maps this entity from a given user instance.
		 * 
		 * @param user
		 *            an existing {@link User} instance.
		 */
		private void map(User user)
		{
			firstName = user.getFirstName();
			lastName = user.getLastName();
			email = user.getEmail();
			userName = user.getUserName();
			bio = user.getBio();
			gender = user.getGender();
			optedIn = user.isOptedIn();
			
			// County is the only field forced to a non-null value. It is always sent, as an empty
			// string when the user has none.
			if (user.getCounty() != null)
				county = user.getCounty();
			else
				county = "";
			
			// Without a date of birth, dob stays null and is left out of the request. The year,
			// month and day come from the default time zone. The 12:00 and Z are literal text, so
			// 5 March 2001 becomes "2001-03-05T12:00Z".
			if (user.getDOB() != null)
			{
				// Date only, sent with a fixed time of 12:00 UTC
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'12:00'Z'", Locale.UK);
				
				dob = df.format(user.getDOB().getTime());
			}
			
			// When there is no photo, the field stays null, so no "image" key is sent.
			if (user.getProfilePhoto() != null)
				profilePhoto = user.getProfilePhoto();
		}
	}
}
