/*
 * Declares list operations. These include paged reads of own, followed, group and other users'
 * lists, emotion-list items, the home stream, challenges, rewards and recommendations. They also
 * cover creating, updating, deleting, recommending, following and reporting lists. Paged reads
 * take a page number and an AtomicInteger itemCount, a mutable holder passed in beside the
 * returned array. Every method declares ServiceException, and most take a User as the first
 * argument.
 */
package com.calvoria.android.wamo.services.interfaces;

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
import com.calvoria.android.wamo.services.exceptions.base.ServiceException;

import java.util.concurrent.atomic.AtomicInteger;

public interface IListService {
	/**
	 * The overload without a current user shows the owner's lists to the owner; the second
	 * overload names the current user apart from the list owner.
	 */
	ItemListWithItemIds[] getLists(User user, int page, AtomicInteger itemCount) throws ServiceException;
	ItemListWithItemIds[] getLists(User listOwner, User currentUser, int page, AtomicInteger itemCount) throws ServiceException;
	/**
	 * Same owner, current user, page and count arguments as getLists, but it returns
	 * ItemListWithoutItems instead of ItemListWithItemIds.
	 */
	ItemListWithoutItems[] getListsWithoutItems(User listOwner, User currentUser, int page, AtomicInteger itemCount) throws ServiceException;
	Item[] getItemsOfEmotionList(User user, int listOwnerId, Rating rating, int page, AtomicInteger itemCount) throws ServiceException;
	/**
	 * The second overload inserts an EmotionListType before the paging arguments. The list owner
	 * is passed as an int id, while the caller is passed as a User.
	 */
	Item[] getItemsOfEmotionList(User user, int listOwnerId, Rating rating, EmotionListType emotionItemType, int page, AtomicInteger itemCount) throws ServiceException;
	/**
	 * The stream type comes last, after page and itemCount, unlike the other paged reads, which
	 * end with itemCount.
	 */
	Item[] getHomeStream(User user, int page, AtomicInteger itemCount, HomeActivity.StreamType type) throws ServiceException;
	ItemList getList(User user, int id) throws ServiceException;
	/**
	 * Variant taking the list owner's id ahead of the list id, for another user's list.
	 */
	ItemList getList(User user, int listOwnerId, int listId) throws ServiceException;
	Challenge[] getChallenges(User user, int page, AtomicInteger itemCount) throws ServiceException;
	/**
	 * Returns Challenge objects just as getChallenges does; getMyRewards below returns MyReward
	 * instead.
	 */
	Challenge[] getRewards(User user, int page, AtomicInteger itemCount) throws ServiceException;
	MyReward[] getMyRewards(User user, int page, AtomicInteger itemCount) throws ServiceException;
	void deleteMyReward(User user, MyReward reward) throws ServiceException;
	RecommendedItemList[] getRecommendItemLists(User user, int page, AtomicInteger itemCount) throws ServiceException;
	/**
	 * Returns an int, unlike updateList and deleteList, which return nothing.
	 */
	int createList(User user, ItemList list) throws ServiceException;
	void deleteList(User user, ItemList list) throws ServiceException;
	void recommendList(User user, int listId, int[] recipientIds) throws ServiceException;
	/**
	 * Overload of the line above: recipients are passed as User objects rather than raw int ids.
	 */
	void recommendList(User user, int listId, User[] recipients) throws ServiceException;
	void followList(User user, ItemList selectedList) throws ServiceException;
	/**
	 * Takes the RequiredFollowState first, before the user. followList and unfollowList take only
	 * the user and list, and optOutOfGroupList takes a plain list id.
	 */
	void modifyFollowState(RequiredFollowState followState, User user, ItemList selectedList) throws ServiceException;
	void optOutOfGroupList(User user, int listId) throws ServiceException;
	void unfollowList(User user, ItemList selectedList) throws ServiceException;
	void reportList(User user, ItemList selectedList) throws ServiceException;
	/**
	 * A paged read of users, filtered by the given RecommendedConnectionType.
	 */
	public User[] getRecommendedConnections(User user, RecommendedConnectionType connectionType, int page,
			AtomicInteger itemCount) throws ServiceException;
	public ItemListWithItemIds[] getFollowedLists(User user, int page, AtomicInteger itemCount) throws ServiceException;
	public ItemListWithItemIds[] getGroupLists(User user, int page, AtomicInteger itemCount) throws ServiceException;
	public void updateList(User user, ItemList list) throws ServiceException;
}
