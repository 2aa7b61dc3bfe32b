/*
 * Four count queries. Each takes a user and a fromDate and returns an int count or throws
 * ServiceException.
 */
package com.calvoria.android.wamo.services.interfaces;

import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.exceptions.base.ServiceException;

import java.util.Date;

public interface INotificationCountService {
	public int getUnseenChallengesCount(final User user, Date fromDate) throws ServiceException;
	public int getUnseenMyRewardsCount(final User user, Date fromDate) throws ServiceException;
	public int getUnseenFollowersCount(final User user, Date fromDate) throws ServiceException;
	public int getUnseenRecommendedItemsCount(final User user, Date fromDate) throws ServiceException;
}
