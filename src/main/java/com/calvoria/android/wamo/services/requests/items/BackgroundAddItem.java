/*
 * Wraps an AddItem request in a background task and prepares the success and failure texts from
 * the item's title. The constructor either leaves a ready request in the inherited request field
 * or throws ActionFailedException, so no task finishes construction without a request.
 */
package com.calvoria.android.wamo.services.requests.items;

import com.calvoria.android.wamo.entities.Item;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.enums.APIResponseCode;
import com.calvoria.android.wamo.services.APIErrorMessage;
import com.calvoria.android.wamo.services.ActionFailedException;
import com.calvoria.android.wamo.services.exceptions.APIException;
import com.calvoria.android.wamo.services.exceptions.base.ServiceException;
import com.calvoria.android.wamo.services.requests.base.BackgroundTask;

import java.io.IOException;

public class BackgroundAddItem extends BackgroundTask {

	private static final long serialVersionUID = 1L;
	private final String successfulMessage;
	private final String failedMessage;

	public BackgroundAddItem(User currentUser, Item item) throws ServiceException {
		super();
		// A null title becomes an empty string, so the texts never contain the word "null".
		String itemTitle = item.getTitle() == null ? "" : item.getTitle();
		successfulMessage = "Your item " + itemTitle + "\nis successfully added.";
		failedMessage = "Adding your item " + itemTitle + "\nhas failed.";
		try {
			request = new AddItem(currentUser, item);
		} catch (IOException e) {
			e.printStackTrace();
			throw new ActionFailedException(
					new APIException(APIResponseCode.UNPROCESSABLE_ENTITY, e,
							new APIErrorMessage(APIErrorMessage.ErrorSubject.JSON,
									APIErrorMessage.ErrorCause.COULD_NOT_DESERIALIZE, null)));
		}
	}

	@Override
	public String getSuccessfulMessage() {
		return successfulMessage;
	}

	@Override
	public String getFailedMessage() {
		return failedMessage;
	}
}
