/*
 * Declares item operations: add, update, delete, report, rate, copy to lists, recommend and buy,
 * plus paged reads of ratings and recommended items. Every method takes a User first and declares
 * ServiceException.
 */
package com.calvoria.android.wamo.services.interfaces;

import com.calvoria.android.wamo.entities.Item;
import com.calvoria.android.wamo.entities.RecommendedItem;
import com.calvoria.android.wamo.entities.RecommendedItemList;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.enums.Rating;
import com.calvoria.android.wamo.services.exceptions.base.ServiceException;

import java.util.concurrent.atomic.AtomicInteger;

public interface IItemService {
	public void addItem(User user, Item item) throws ServiceException;
	public void reportItem(User user, Item selectedItem) throws ServiceException;
	public void deleteItem(User user, Item item) throws ServiceException;
	public Item getItem(User user, int id) throws ServiceException;
	public void updateItem(User user, Item item) throws ServiceException;
	public void addItemOffline(User user, Item item) throws ServiceException;
	public void rateItem(User user, Item item, Rating rating) throws ServiceException;
	void copyItemToMyLists(User user, Item item, Integer[] listIds) throws ServiceException;
	void deleteRecommendItem(User user, RecommendedItem item) throws ServiceException;
	/**
	 * Paged read: page picks the page, and itemCount is a mutable AtomicInteger passed in beside
	 * the returned array, so a count can travel back through it.
	 */
	public User[] getItemRatings(User user, Item selectedItem, Rating rating, int page, AtomicInteger itemCount) throws ServiceException;
	public void recommendItem(User user, int itemId, User[] recipients) throws ServiceException;
	public RecommendedItem[] getRecommendItems(User user, int page, AtomicInteger itemCount) throws ServiceException;
	public void deleteRecommendList(User user, RecommendedItemList list) throws ServiceException;
	void buyItem(User user, int itemId) throws ServiceException;
}
