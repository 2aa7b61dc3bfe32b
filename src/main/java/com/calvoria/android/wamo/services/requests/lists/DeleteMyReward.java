/*
 * Deletes a reward with an HTTP DELETE and an empty body, addressed only by the reward's own id
 * rather than under a user path, and expects no response data.
 */
package com.calvoria.android.wamo.services.requests.lists;

import android.annotation.SuppressLint;

import com.fasterxml.jackson.core.type.TypeReference;
import com.calvoria.android.wamo.entities.MyReward;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.interfaces.IAPIRequest;
import com.calvoria.android.wamo.services.requests.base.AbstractAPIRequest;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpRequestBase;

public class DeleteMyReward extends AbstractAPIRequest<Void> 
		implements IAPIRequest<Void> {

	private static final long serialVersionUID = 1L;
	
	private final MyReward myRewardToDelete;
	
	public DeleteMyReward(User loggedInUser, MyReward myRewardToDelete) {
		super(loggedInUser);
		this.myRewardToDelete = myRewardToDelete;
		this.apiPath = "/prizes/%d";
	}

	@SuppressLint("DefaultLocale")
	@Override
	public String getRelativePath() {
		// The logged-in user's id is not part of this path, so reward 7 gives "/prizes/7"
		// regardless of who is signed in.
		return String.format(Locale.ENGLISH, this.apiPath, this.myRewardToDelete.getId());
	}

	@Override
	public HttpRequestBase getHttpMethod() {
		return new HttpDelete();
	}

	@Override
	public String getRequestData() throws IOException {
		// Nothing beyond the path identifies the reward, so no body is sent.
		return "";
	}

	@Override
	public TypeReference<Void> getTypeReference() {
		return new TypeReference<Void>() {};
	}

	@Override
	public boolean isResponseBodyContainsData() {
		return false;
	}

}
