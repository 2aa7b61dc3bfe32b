/*
 * Sends list, stream, challenge and reward calls to the server and keeps an ORMLite cache of lists
 * and their owners for offline reading. Most paged methods follow one pattern: build the request,
 * set the page, call handleRequest, copy the total into the caller's AtomicInteger and return the
 * response. getList, getHomeStream and getLists first check isInternetConnectionAvailable. When
 * offline, getList and getHomeStream read cached rows and getLists returns null. When online,
 * results are written to the cache on the shared multi-thread executor, so the caller gets fresh
 * data before the cache write finishes. Cached lists are matched by server id in api_id, then by
 * database id, then by the home_stream flag.
 */
package com.calvoria.android.wamo.services;

import com.google.inject.Inject;
import com.calvoria.android.wamo.DatabaseHelper;
import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.activities.HomeActivity;
import com.calvoria.android.wamo.entities.Challenge;
import com.calvoria.android.wamo.entities.Item;
import com.calvoria.android.wamo.entities.ItemList;
import com.calvoria.android.wamo.entities.ItemListWithItemIds;
import com.calvoria.android.wamo.entities.ItemListWithoutItems;
import com.calvoria.android.wamo.entities.MyReward;
import com.calvoria.android.wamo.entities.RecommendedItemList;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.enums.EmotionListType;
import com.calvoria.android.wamo.enums.Rating;
import com.calvoria.android.wamo.enums.RecommendedConnectionType;
import com.calvoria.android.wamo.enums.RequiredFollowState;
import com.calvoria.android.wamo.helpers.interfaces.IConnectivityHelper;
import com.calvoria.android.wamo.services.base.BaseService;
import com.calvoria.android.wamo.services.exceptions.UnauthorizedToViewAListException;
import com.calvoria.android.wamo.services.exceptions.base.ServiceException;
import com.calvoria.android.wamo.services.interfaces.IListService;
import com.calvoria.android.wamo.services.requests.base.PageableAPIRequest;
import com.calvoria.android.wamo.services.requests.challenges.GetChallenges;
import com.calvoria.android.wamo.services.requests.challenges.GetMyRewards;
import com.calvoria.android.wamo.services.requests.challenges.GetRewards;
import com.calvoria.android.wamo.services.requests.items.GetRecommendedItemLists;
import com.calvoria.android.wamo.services.requests.items.RecommendList;
import com.calvoria.android.wamo.services.requests.lists.AddList;
import com.calvoria.android.wamo.services.requests.lists.DeleteList;
import com.calvoria.android.wamo.services.requests.lists.DeleteMyReward;
import com.calvoria.android.wamo.services.requests.lists.FollowList;
import com.calvoria.android.wamo.services.requests.lists.GetEmotionList;
import com.calvoria.android.wamo.services.requests.lists.GetGroupLists;
import com.calvoria.android.wamo.services.requests.lists.GetList;
import com.calvoria.android.wamo.services.requests.lists.GetLists;
import com.calvoria.android.wamo.services.requests.lists.GetListsFollowedBy;
import com.calvoria.android.wamo.services.requests.lists.GetListsWithoutItems;
import com.calvoria.android.wamo.services.requests.lists.GetMyStream;
import com.calvoria.android.wamo.services.requests.lists.GetRecommendedConnections;
import com.calvoria.android.wamo.services.requests.lists.GetWamoStream;
import com.calvoria.android.wamo.services.requests.lists.OptOutOfGroupList;
import com.calvoria.android.wamo.services.requests.lists.ReportList;
import com.calvoria.android.wamo.services.requests.lists.UnfollowList;
import com.calvoria.android.wamo.services.requests.lists.UpdateList;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import roboguice.inject.ContextSingleton;

/**
 * One instance per Android Context, so both DAOs are created once per context.
 */
@ContextSingleton
public class ListService extends BaseService implements IListService {

	/**
	 * Both DAOs come from the application's DatabaseHelper in the constructors. If creating either
	 * one fails, construction throws SQLException.
	 */
	private final Dao<ItemList, Integer> listDao;
	private final Dao<User, Integer> userDao;

	@Inject
	public ListService() throws SQLException {
		// Needs WamoApplication.instance() to be available before any ListService is built.
		listDao = getDbHelper().getDao(ItemList.class);
		userDao = getDbHelper().getDao(User.class);
	}

	public ListService(IConnectivityHelper connectivityHelper)
			throws SQLException {
		listDao = getDbHelper().getDao(ItemList.class);
		userDao = getDbHelper().getDao(User.class);
		this.connectivityHelper = connectivityHelper;
	}

	private DatabaseHelper getDbHelper() {
		return WamoApplication.instance().getDbHelper();
	}

	@Override
	public ItemListWithItemIds[] getLists(User user, int page,
			AtomicInteger total) throws ServiceException {
		// The user is passed as both the list owner and the viewer.
		return getLists(user, user, page, total);
	}

	/**
	 * On page 0 or 1 it first deletes every cached list that belongs to the owner, so lists
	 * removed on the server do not remain. Later pages only add rows. The delete runs on the
	 * calling thread before the writes are queued. An owner that is null, or has a null or
	 * non-positive id, skips the delete.
	 */
	private void cacheLists(final User owner, final ItemList[] lists,
			final int page) {
		if (page <= 1) {
			if (owner != null && owner.getId() != null
					&& owner.getId() > 0) {
				try {
					DeleteBuilder<ItemList, Integer> deleteBuilder = listDao
							.deleteBuilder();
					// The owner column holds the cached user's row id, not the server id.
					QueryBuilder<User, Integer> ownerRow = userDao.queryBuilder();
					// This subquery selects the databaseId of each cached user row whose api_id
					// equals the owner's server id, so the delete matches the owner column.
					ownerRow.selectColumns("databaseId").where().eq("api_id", owner.getId());
					deleteBuilder.where().in("owner", ownerRow);
					deleteBuilder.delete();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		// All lists are written inside one callBatchTasks batch on the executor. Each is cached
		// with page 0, so its items are replaced rather than appended. An exception in the batch
		// is only printed.
		WamoApplication.getMultiThreadExecutor().execute(new Runnable() {

			@Override
			public void run() {
				try {
					listDao.callBatchTasks(new Callable<Void>() {

						@Override
						public Void call() throws Exception {
							for (ItemList itemList : lists) {
								cacheList(owner, itemList, 0);
							}
							return null;
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * Writes one list to the cache. The owner is first swapped for its cached User row, updated
	 * from the given owner, when such a row exists. Otherwise the given owner, possibly null, is
	 * used as it is. An existing row is then looked up by server id, then by database id, then,
	 * for the home stream, by the home_stream flag. Example: home stream page 2 finds the row
	 * saved for page 1 and appends its items to it.
	 */
	private void cacheList(User owner, ItemList list, int page) {
		try {
			if (owner != null && owner.getId() > 0) {
				List<User> userResult = userDao.queryBuilder().where()
						.eq("api_id", owner.getId()).query();
				if (!userResult.isEmpty()) {
					User cachedUser = userResult.get(0);
					cachedUser.updateFrom(owner);
					owner = cachedUser;
				}
			}
			// This sets the owner on the caller's list object as well as on the row about to be
			// written.
			list.setUser(owner);
			ItemList found = null;
			if (list.getId() != null && list.getId() > 0) {
				List<ItemList> result = listDao.queryBuilder().where()
						.eq("api_id", list.getId()).query();
				if (result.isEmpty()) {
					found = null;
				} else {
					found = result.get(0);
				}
			} else if (list.getDatabaseId() > 0) {
				found = listDao.queryForId(list.getDatabaseId());
			} else {
				if (list.isHomeStream()) {
					List<ItemList> result = listDao.queryBuilder().where()
							.eq("home_stream", true).query();
					if (result.isEmpty()) {
						found = null;
					} else {
						found = result.get(0);
					}
				}
			}

			if (found != null) {
				found.updateFrom(list);
				// page > 1 appends to the items already cached. Page 0 or 1 replaces them.
				// cacheLists and getList pass 0, and getHomeStream passes the real page.
				if (page > 1) {
					found.addItems(list.getItems());
				} else {
					found.setItems(list.getItems());
				}
			}
			// Updates the found row or inserts the given list. On insert, ORMLite stores the
			// generated id on the list, which the following lookup relies on.
			listDao.createOrUpdate(found != null ? found : list);
			if (found == null) {
				// A new row has its id only now, so its join rows, written before with no list id,
				// are written again for the stored row. The caller's copy, which it may be reading on
				// another thread, is left as it is.
				listDao.queryForId(list.getDatabaseId()).setItems(list.getItems());
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the first cached row with this server id, or null when none exists or the query
	 * throws. Only the offline path of getList uses it.
	 */
	private ItemList retrieveList(int listId) {
		ItemList list = null;
		try {
			List<ItemList> result = listDao.queryBuilder().where()
					.eq("api_id", listId).query();
			if (result.isEmpty()) {
				list = null;
			} else {
				list = result.get(0);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	@Override
	public int createList(User user, ItemList list) throws ServiceException {
		AddList addList = new AddList(user, list);
		handleRequest(addList);
		// Returns the id the server assigned, which the request holds once handleRequest succeeds.
		return addList.getId();
	}

	@Override
	public ItemList getList(final User currentUser, int listId)
			throws ServiceException {
		// When offline and the list is cached, the cached copy is returned with no request. When
		// offline and the list is not cached, the method falls through to the network request.
		if (!isInternetConnectionAvailable()) {
			ItemList list = retrieveList(listId);
			if (list != null) {
				return list;
			}
		}
		GetList getList = new GetList(currentUser, listId);
		try {
			handleRequest(getList);
		} catch (ActionFailedException e) {
			if (e.indicatesError(APIErrorMessage.ErrorSubject.CREDENTIALS,
					APIErrorMessage.ErrorCause.INVALID)) {
				throw new UnauthorizedToViewAListException();
			}

			throw e;
		}
		final ItemList freshList = getList.getResponse();
		// The result is returned right away; the cache write happens later on the executor.
		WamoApplication.getMultiThreadExecutor().execute(new Runnable() {
			@Override
			public void run() {
				// Only my own list is cached as mine; another's keeps the owner it has in the cache.
				cacheList(freshList.isOwnedBy(currentUser) ? currentUser : null, freshList, 0);
			}
		});

		return freshList;
	}

	@Override
	public void updateList(User user, ItemList list) throws ServiceException {
		if (list.hasChanges()) {
			UpdateList updateList = new UpdateList(user, list);
			handleRequest(updateList);
		}
	}

	/**
	 * When offline, total is not set: page 1 or lower returns the cached home stream items, and
	 * any later page returns an empty array. MY_STREAM and the other stream type are both cached
	 * in the same home_stream row, so offline reading shows whichever stream was fetched last.
	 */
	@Override
	public Item[] getHomeStream(User user, final int page,
			AtomicInteger total, HomeActivity.StreamType streamType)
			throws ServiceException {
		Item[] homeStreamItems;

		if (!isInternetConnectionAvailable()) {
			ItemList cachedHomeStream = null;
			try {
				List<ItemList> result = listDao.queryBuilder().where()
						.eq("home_stream", true).query();
				if (result.isEmpty()) {
					cachedHomeStream = null;
				} else {
					cachedHomeStream = result.get(0);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			if (page <= 1 && cachedHomeStream != null) {
				homeStreamItems = cachedHomeStream.getItems();
			} else {
				homeStreamItems = new Item[0];
			}
		} else {
			PageableAPIRequest<Item[]> getHomeStream;
			if (streamType == HomeActivity.StreamType.MY_STREAM) {
				getHomeStream = new GetMyStream(user);
			} else {
				getHomeStream = new GetWamoStream(user);
			}
			getHomeStream.setCurrentPage(page);
			handleRequest(getHomeStream);
			total.set(getHomeStream.getTotal());
			homeStreamItems = getHomeStream.getResponse();
			// The new ItemList has neither a server id nor a database id, so cacheList matches it
			// to the existing row by the home_stream flag.
			final ItemList listToCache = new ItemList().setHomeStream(true);
			listToCache.setItems(homeStreamItems);
			WamoApplication.getMultiThreadExecutor().execute(new Runnable() {

				@Override
				public void run() {
					cacheList(null, listToCache, page);
				}
			});
		}

		return homeStreamItems;
	}

	@Override
	public ItemListWithItemIds[] getLists(final User listOwner,
			User currentUser, final int page, AtomicInteger total)
			throws ServiceException {
		ItemListWithItemIds[] lists;
		// When offline, this returns null rather than an empty array and leaves total untouched,
		// so callers must handle null.
		if (!isInternetConnectionAvailable()) {
			lists = null;
		} else {
			PageableAPIRequest<ItemListWithItemIds[]> getLists = new GetLists(
					currentUser, listOwner);
			getLists.setCurrentPage(page);

			handleRequest(getLists);
			total.set(getLists.getTotal());

			lists = getLists.getResponse();

			// Caching runs after the response is read. On page 1 it also deletes the owner's old
			// cached lists on the calling thread before returning.
			cacheLists(listOwner, lists, page);
		}
		return lists;

	}

	/**
	 * Unlike getLists, this neither checks connectivity nor writes to the cache.
	 */
	@Override
	public ItemListWithoutItems[] getListsWithoutItems(final User listOwner,
			User currentUser, int page, AtomicInteger total)
			throws ServiceException {
		PageableAPIRequest<ItemListWithoutItems[]> getLists = new GetListsWithoutItems(
				currentUser, listOwner);
		getLists.setCurrentPage(page);
		handleRequest(getLists);
		total.set(getLists.getTotal());
		return getLists.getResponse();
	}

	@Override
	public Item[] getItemsOfEmotionList(User currentUser, int listOwnerId,
			Rating rating, final int page, AtomicInteger total)
			throws ServiceException {
		PageableAPIRequest<Item[]> getList = new GetEmotionList(currentUser,
				listOwnerId, rating);
		getList.setCurrentPage(page);

		handleRequest(getList);
		total.set(getList.getTotal());
		return getList.getResponse();
	}

	/**
	 * Same as the overload above, with the EmotionListType also passed to the request.
	 */
	@Override
	public Item[] getItemsOfEmotionList(User currentUser, int listOwnerId,
			Rating rating, EmotionListType emotionListType, final int page,
			AtomicInteger total) throws ServiceException {
		PageableAPIRequest<Item[]> getList = new GetEmotionList(currentUser,
				listOwnerId, rating, emotionListType);
		getList.setCurrentPage(page);

		handleRequest(getList);
		total.set(getList.getTotal());
		return getList.getResponse();
	}

	@Override
	public ItemListWithItemIds[] getFollowedLists(User user, int page,
			AtomicInteger total) throws ServiceException {
		PageableAPIRequest<ItemListWithItemIds[]> request = new GetListsFollowedBy(
				user);
		request.setCurrentPage(page);
		handleRequest(request);
		total.set(request.getTotal());

		// Each returned list is marked as followed, both the list and its owner, before it is
		// handed back. The loop and the return each call getResponse, so the flags stay set only
		// if it returns the same array both times.
		for (ItemList list : request.getResponse()) {
			list.setCurrentUserFollowsOwner(true);
			list.setCurrentUserFollowsList(true);
		}

		return request.getResponse();
	}

	@Override
	public ItemListWithItemIds[] getGroupLists(User user, int page,
			AtomicInteger total) throws ServiceException {
		PageableAPIRequest<ItemListWithItemIds[]> request = new GetGroupLists(
				user);
		request.setCurrentPage(page);
		handleRequest(request);
		total.set(request.getTotal());
		return request.getResponse();
	}

	@Override
	public void unfollowList(User user, ItemList list) throws ServiceException {
		UnfollowList request = new UnfollowList(user, list);
		handleRequest(request);
	}

	@Override
	public Challenge[] getChallenges(User user, int page, AtomicInteger total)
			throws ServiceException {
		PageableAPIRequest<Challenge[]> getChallenges = new GetChallenges(user);
		getChallenges.setCurrentPage(page);
		handleRequest(getChallenges);
		total.set(getChallenges.getTotal());
		return getChallenges.getResponse();
	}

	@Override
	public Challenge[] getRewards(User user, int page, AtomicInteger total)
			throws ServiceException {
		PageableAPIRequest<Challenge[]> getRewards = new GetRewards(user);
		getRewards.setCurrentPage(page);
		handleRequest(getRewards);
		total.set(getRewards.getTotal());
		return getRewards.getResponse();
	}

	@Override
	public MyReward[] getMyRewards(User user, int page, AtomicInteger total)
			throws ServiceException {
		PageableAPIRequest<MyReward[]> getMyRewards = new GetMyRewards(user);
		getMyRewards.setCurrentPage(page);
		handleRequest(getMyRewards);
		total.set(getMyRewards.getTotal());
		return getMyRewards.getResponse();
	}

	@Override
	public void deleteMyReward(User user, MyReward myReward)
			throws ServiceException {
		DeleteMyReward deleteMyReward = new DeleteMyReward(user, myReward);
		handleRequest(deleteMyReward);
	}

	@Override
	public void followList(User user, ItemList list) throws ServiceException {
		FollowList request = new FollowList(user, list);
		handleRequest(request);
	}

	@Override
	public void deleteList(User currentUser, ItemList list)
			throws ServiceException {
		DeleteList deleteList = new DeleteList(currentUser, list);
		handleRequest(deleteList);
	}

	@Override
	public void recommendList(User currentUser, int listId,
			User[] recommendees) throws ServiceException {

		RecommendList recommendList = new RecommendList(currentUser, listId,
				recommendees);

		handleRequest(recommendList);

	}

	/**
	 * This overload takes recommendees as raw user ids instead of User objects.
	 */
	@Override
	public void recommendList(User currentUser, int listId,
			int[] recommendeesIds) throws ServiceException {

		RecommendList recommendList = new RecommendList(currentUser, listId,
				recommendeesIds);

		handleRequest(recommendList);

	}

	@Override
	public RecommendedItemList[] getRecommendItemLists(User currentUser,
			int page, AtomicInteger total) throws ServiceException {

		PageableAPIRequest<RecommendedItemList[]> recommendedItemLists = new GetRecommendedItemLists(
				currentUser);
		recommendedItemLists.setCurrentPage(page);
		handleRequest(recommendedItemLists);
		total.set(recommendedItemLists.getTotal());
		return recommendedItemLists.getResponse();
	}

	@Override
	public void optOutOfGroupList(User currentUser, int listId)
			throws ServiceException {
		OptOutOfGroupList optOutOfGroupList = new OptOutOfGroupList(
				currentUser, listId);
		handleRequest(optOutOfGroupList);
	}

	/**
	 * Unlike the two-argument getList, there is no offline cache lookup and no caching. Only the
	 * CREDENTIALS / INVALID mapping is the same.
	 */
	@Override
	public ItemList getList(final User currentUser, int listOwnerId,
			int listId) throws ServiceException {
		GetList getList = new GetList(currentUser, listOwnerId, listId);

		try {
			handleRequest(getList);
		} catch (ActionFailedException e) {
			if (e.indicatesError(APIErrorMessage.ErrorSubject.CREDENTIALS,
					APIErrorMessage.ErrorCause.INVALID)) {
				throw new UnauthorizedToViewAListException();
			}

			throw e;
		}

		return getList.getResponse();
	}

	@Override
	public User[] getRecommendedConnections(final User user,
			RecommendedConnectionType connectionType, final int page,
			AtomicInteger total) throws ServiceException {
		PageableAPIRequest<User[]> getConnections = new GetRecommendedConnections(
				user, connectionType);
		getConnections.setCurrentPage(page);
		handleRequest(getConnections);
		total.set(getConnections.getTotal());
		return getConnections.getResponse();
	}

	@Override
	public void reportList(User user, ItemList itemList)
			throws ServiceException {
		// The report request takes the owner's id and the list's id rather than the ItemList
		// itself.
		ReportList reportList = new ReportList(user, itemList.getUserId(),
				itemList.getId());
		handleRequest(reportList);
	}

	@Override
	public void modifyFollowState(RequiredFollowState followState, User user,
			ItemList list) throws ServiceException {
		// Any followState other than FOLLOW, including null, leads to an unfollow.
		if (followState == RequiredFollowState.FOLLOW) {
			followList(user, list);
		} else {
			unfollowList(user, list);
		}
	}

}
