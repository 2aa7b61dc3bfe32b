/*
 * Sends item-related calls to the server and hands their results back to the caller. Most public
 * methods build a request object from the current user and their arguments, pass it to
 * handleRequest from BaseService, and then read the response or the total from that same object.
 * Paged reads take a page number, return only that page and write the server's overall count into
 * the caller's AtomicInteger. addItem copies the server response back into the caller's Item.
 * addItemOffline sends nothing itself: it gives a BackgroundAddItem task to BackgroundApiService
 * through an Intent.
 */
package com.calvoria.android.wamo.services;

import android.content.Context;
import android.content.Intent;

import com.google.inject.Inject;
import com.calvoria.android.wamo.entities.Item;
import com.calvoria.android.wamo.entities.RecommendedItem;
import com.calvoria.android.wamo.entities.RecommendedItemList;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.enums.APIResponseCode;
import com.calvoria.android.wamo.enums.Rating;
import com.calvoria.android.wamo.helpers.interfaces.IConnectivityHelper;
import com.calvoria.android.wamo.services.base.BaseService;
import com.calvoria.android.wamo.services.exceptions.APIException;
import com.calvoria.android.wamo.services.exceptions.UnauthorizedToViewAnItemException;
import com.calvoria.android.wamo.services.exceptions.base.ServiceException;
import com.calvoria.android.wamo.services.interfaces.IItemService;
import com.calvoria.android.wamo.services.requests.base.PageableAPIRequest;
import com.calvoria.android.wamo.services.requests.items.AddItem;
import com.calvoria.android.wamo.services.requests.items.BackgroundAddItem;
import com.calvoria.android.wamo.services.requests.items.BuyItem;
import com.calvoria.android.wamo.services.requests.items.CopyItemToMyLists;
import com.calvoria.android.wamo.services.requests.items.DeleteItem;
import com.calvoria.android.wamo.services.requests.items.DeleteRecommendedItem;
import com.calvoria.android.wamo.services.requests.items.GetEmotionUserList;
import com.calvoria.android.wamo.services.requests.items.GetItem;
import com.calvoria.android.wamo.services.requests.items.GetRecommendedItems;
import com.calvoria.android.wamo.services.requests.items.RateItem;
import com.calvoria.android.wamo.services.requests.items.RecommendItem;
import com.calvoria.android.wamo.services.requests.items.ReportItem;
import com.calvoria.android.wamo.services.requests.items.UpdateItem;
import com.calvoria.android.wamo.services.requests.lists.DeleteRecommendedList;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import roboguice.inject.ContextSingleton;

/**
 * RoboGuice keeps one instance per Android Context, so the injected context below is the one this
 * instance was created for.
 */
@ContextSingleton
public class ItemService extends BaseService implements IItemService {

	/**
	 * Only addItemOffline uses this. It is set by injection, so an instance made through the
	 * second constructor has it only if something injects it.
	 */
	@Inject
	private Context context;

	@Inject
	public ItemService() {
	}

	/**
	 * Sets the connectivityHelper inherited from BaseService directly, so a helper can be supplied
	 * without injection.
	 */
	public ItemService(IConnectivityHelper connectivityHelper) {
		this.connectivityHelper = connectivityHelper;
	}

	@Override
	public void addItem(User currentUser, Item item) throws ServiceException {
		// An IOException raised while building the request or applying its response is turned into
		// an ActionFailedException by handleJsonProcessingException.
		try {
			AddItem addItem = new AddItem(currentUser, item);
			handleRequest(addItem);
			// The caller's Item takes the fields from the server's response, so the same object is
			// current after the call.
			item.updateFrom(addItem.getResponse());
		} catch (IOException e) {
			handleJsonProcessingException(e);
		}
	}

	@Override
	public void addItemOffline(User currentUser, Item item)
			throws ServiceException {
		// The extras carry the NEW_TASK command and the task object, which putExtra needs to be
		// Serializable or Parcelable. The method returns once the service is started, so the item
		// is never updated from a response here.
		Intent serviceIntent = new Intent(context, BackgroundApiService.class)
				.putExtra("command",
						BackgroundApiService.Commands.NEW_TASK)
				.putExtra("task",
						new BackgroundAddItem(currentUser, item));
		context.startService(serviceIntent);
	}

	/**
	 * Never returns normally. It wraps the failure in an APIException with UNPROCESSABLE_ENTITY
	 * and a JSON / COULD_NOT_DESERIALIZE message, so callers handle a local parse failure the same
	 * way as a server error.
	 */
	private void handleJsonProcessingException(Exception e)
			throws ActionFailedException {
		e.printStackTrace();

		throw new ActionFailedException(new APIException(
				APIResponseCode.UNPROCESSABLE_ENTITY, e, new APIErrorMessage(
						APIErrorMessage.ErrorSubject.JSON,
						APIErrorMessage.ErrorCause.COULD_NOT_DESERIALIZE, null)));
	}

	@Override
	public Item getItem(User currentUser, int itemId) throws ServiceException {
		GetItem getItem = new GetItem(currentUser, itemId);

		try {
			handleRequest(getItem);
		} catch (ActionFailedException e) {
			// Only a CREDENTIALS / INVALID error becomes UnauthorizedToViewAnItemException; any
			// other failure is rethrown unchanged.
			if (e.indicatesError(APIErrorMessage.ErrorSubject.CREDENTIALS,
					APIErrorMessage.ErrorCause.INVALID)) {
				throw new UnauthorizedToViewAnItemException();
			}

			throw e;
		}
		return getItem.getResponse();
	}

	@Override
	public void updateItem(User currentUser, Item item) throws ServiceException {
		// If the item has no changes, no request is sent and the method returns without error.
		if (item.hasChanges()) {
			UpdateItem updateItem = new UpdateItem(currentUser, item);
			handleRequest(updateItem);
		}
	}

	@Override
	public void rateItem(User currentUser, Item item, Rating rating)
			throws ServiceException {
		RateItem rateItem = new RateItem(currentUser, item, rating);
		handleRequest(rateItem);
	}

	@Override
	public User[] getItemRatings(User currentUser, Item item, Rating rating,
			int page, AtomicInteger total) throws ServiceException {
		PageableAPIRequest<User[]> getRatings = new GetEmotionUserList(
				currentUser, item, rating);
		getRatings.setCurrentPage(page);

		handleRequest(getRatings);
		// total is an output parameter, set from the request only after handleRequest has
		// succeeded.
		total.set(getRatings.getTotal());

		return getRatings.getResponse();
	}

	@Override
	public void copyItemToMyLists(User currentUser, Item item,
			Integer[] listIds) throws ServiceException {
		CopyItemToMyLists copyItem = new CopyItemToMyLists(currentUser, item,
				listIds);
		handleRequest(copyItem);

	}

	@Override
	public void deleteItem(User currentUser, Item item) throws ServiceException {
		DeleteItem deleteItem = new DeleteItem(currentUser, item);
		handleRequest(deleteItem);
	}

	@Override
	public void recommendItem(User currentUser, int itemId,
			User[] recommendees) throws ServiceException {
		RecommendItem recommendItem = new RecommendItem(currentUser, itemId,
				recommendees);
		handleRequest(recommendItem);
	}

	@Override
	public RecommendedItem[] getRecommendItems(User currentUser, int page,
			AtomicInteger total) throws ServiceException {

		PageableAPIRequest<RecommendedItem[]> recommendedItems = new GetRecommendedItems(
				currentUser);
		recommendedItems.setCurrentPage(page);
		handleRequest(recommendedItems);
		total.set(recommendedItems.getTotal());
		return recommendedItems.getResponse();
	}

	@Override
	public void deleteRecommendItem(User currentUser,
			RecommendedItem recommendedItem) throws ServiceException {
		DeleteRecommendedItem deleteRecommendedItem = new DeleteRecommendedItem(
				currentUser, recommendedItem);
		handleRequest(deleteRecommendedItem);
	}

	@Override
	public void deleteRecommendList(User currentUser,
			RecommendedItemList recommendedList) throws ServiceException {

		DeleteRecommendedList deleteRecommendedList = new DeleteRecommendedList(
				currentUser, recommendedList);
		handleRequest(deleteRecommendedList);

	}

	@Override
	public void buyItem(User currentUser, int itemId) throws ServiceException {
		BuyItem buyItem = new BuyItem(currentUser, itemId);
		handleRequest(buyItem);
	}

	@Override
	public void reportItem(User user, Item item) throws ServiceException {
		// The report request takes the owner's id and the item's id rather than the Item itself.
		ReportItem reportItem = new ReportItem(user, item.getUserId(),
				item.getId());
		handleRequest(reportItem);
	}

}
