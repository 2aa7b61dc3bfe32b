/*
 * Fetches from the API the count of unseen challenges, rewards, recommended items or new followers
 * for a user since a given time. Each public method runs the same steps: dataNotValid screens the
 * user and timestamp, and invalid input yields 0 without any network call. Otherwise the method
 * builds a Count request for its category and passes it to executeRequest. That helper runs the
 * request through the inherited handleRequest and returns the count from the response.
 */
package com.calvoria.android.wamo.services;

import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.entities.json.Count;
import com.calvoria.android.wamo.services.base.BaseService;
import com.calvoria.android.wamo.services.exceptions.base.ServiceException;
import com.calvoria.android.wamo.services.interfaces.IAPIRequest;
import com.calvoria.android.wamo.services.interfaces.INotificationCountService;
import com.calvoria.android.wamo.services.requests.counts.base.GetUnseenChallengesCount;
import com.calvoria.android.wamo.services.requests.counts.base.GetUnseenFollowersCount;
import com.calvoria.android.wamo.services.requests.counts.base.GetUnseenMyRewardsCount;
import com.calvoria.android.wamo.services.requests.counts.base.GetUnseenRecommendedItemsCount;

import java.util.Date;

public class NotificationCountService extends BaseService implements INotificationCountService {

    @Override
    public int getUnseenChallengesCount(User loggedInUser, Date lastSeen) throws ServiceException {
        int unseenCount;

        // Invalid input is answered with 0 rather than an exception, so callers get an empty count
        // instead of a failed request.
        if (dataNotValid(loggedInUser, lastSeen)) {
            unseenCount = 0;
        } else {
            IAPIRequest<Count> getNewChallengesCount = new GetUnseenChallengesCount(loggedInUser, lastSeen);
            unseenCount = executeRequest(getNewChallengesCount);
        }

        return unseenCount;
    }

    @Override
    public int getUnseenMyRewardsCount(User loggedInUser, Date lastSeen) throws ServiceException {
        int unseenCount;

        if (dataNotValid(loggedInUser, lastSeen)) {
            unseenCount = 0;
        } else {
            IAPIRequest<Count> getNewMyRewardsCount = new GetUnseenMyRewardsCount(loggedInUser, lastSeen);
            unseenCount = executeRequest(getNewMyRewardsCount);
        }

        return unseenCount;
    }

    @Override
    public int getUnseenRecommendedItemsCount(User loggedInUser, Date lastSeen) throws ServiceException {
        int unseenCount;

        if (dataNotValid(loggedInUser, lastSeen)) {
            unseenCount = 0;
        } else {
            IAPIRequest<Count> getNewRecommendedItemsCount = new GetUnseenRecommendedItemsCount(loggedInUser, lastSeen);
            unseenCount = executeRequest(getNewRecommendedItemsCount);
        }

        return unseenCount;
    }

    @Override
    public int getUnseenFollowersCount(User loggedInUser, Date lastSeen) throws ServiceException {
        int unseenCount;

        if (dataNotValid(loggedInUser, lastSeen)) {
            unseenCount = 0;
        } else {
            IAPIRequest<Count> getNewFollowersCount = new GetUnseenFollowersCount(loggedInUser, lastSeen);
            unseenCount = executeRequest(getNewFollowersCount);
        }

        return unseenCount;
    }

    /**
     * Input is invalid when the user is null, has a null id, has an id of zero or less (for
     * example 0 or -1), or when lastSeen is null.
     */
    private boolean dataNotValid(User loggedInUser, Date lastSeen) {
        return (loggedInUser == null || loggedInUser.getId() == null || loggedInUser.getId() <= 0 || lastSeen == null);
    }

    /**
     * getResponse is read only after handleRequest returns, so a failed request surfaces as a
     * ServiceException and no count is read.
     */
    private int executeRequest(IAPIRequest<Count> request) throws ServiceException {
        handleRequest(request);
        return request.getResponse().getCount();
    }

}
