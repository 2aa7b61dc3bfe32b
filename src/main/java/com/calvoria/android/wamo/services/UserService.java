/*
 * Handles user accounts against the API: sign-up, login, Facebook login, logout, password reset,
 * fetching users with a local database cache, people search, follow lists, profile updates and
 * challenge entry. Most methods build an IAPIRequest, run it through the inherited handleRequest
 * and then read getResponse, and some turn generic failures into specific exceptions. Facebook
 * login runs in order: initiateFaceBookLogin starts the SDK login, and completeFacebookLogin
 * stores the token in facebookToken on a background thread. It then issues a Graph "me" request
 * whose callback logs into the API with that token and builds a User. getUser reads from userDao
 * when offline and writes fetched users back asynchronously while holding a lock on userDao.
 */
package com.calvoria.android.wamo.services;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.inject.Inject;
import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.activities.base.FacebookLoginActivity;
import com.calvoria.android.wamo.entities.Challenge;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.helpers.interfaces.IConnectivityHelper;
import com.calvoria.android.wamo.services.base.BaseService;
import com.calvoria.android.wamo.services.exceptions.APIConnectionFailedException;
import com.calvoria.android.wamo.services.exceptions.EmailAddressNotFoundException;
import com.calvoria.android.wamo.services.exceptions.LoginFailedException;
import com.calvoria.android.wamo.services.exceptions.LogoutFailedException;
import com.calvoria.android.wamo.services.exceptions.NoInternetException;
import com.calvoria.android.wamo.services.exceptions.PinInvalidException;
import com.calvoria.android.wamo.services.exceptions.UserNotSignedInException;
import com.calvoria.android.wamo.services.exceptions.base.ServiceException;
import com.calvoria.android.wamo.services.interfaces.IAPIRequest;
import com.calvoria.android.wamo.services.interfaces.IUserService;
import com.calvoria.android.wamo.services.requests.base.PageableAPIRequest;
import com.calvoria.android.wamo.services.requests.people.FollowUser;
import com.calvoria.android.wamo.services.requests.people.GetPeopleFollowedByUser;
import com.calvoria.android.wamo.services.requests.people.GetPeopleFollowingUser;
import com.calvoria.android.wamo.services.requests.people.GetPeopleMutuallyFollowingUser;
import com.calvoria.android.wamo.services.requests.people.SearchPeople;
import com.calvoria.android.wamo.services.requests.people.UnfollowUser;
import com.calvoria.android.wamo.services.requests.users.ChangePassword;
import com.calvoria.android.wamo.services.requests.users.EnterChallenge;
import com.calvoria.android.wamo.services.requests.users.FacebookLogin;
import com.calvoria.android.wamo.services.requests.users.GetUser;
import com.calvoria.android.wamo.services.requests.users.LoginUser;
import com.calvoria.android.wamo.services.requests.users.LogoutUser;
import com.calvoria.android.wamo.services.requests.users.PasswordChange;
import com.calvoria.android.wamo.services.requests.users.PasswordResetToken;
import com.calvoria.android.wamo.services.requests.users.SignUpUser;
import com.calvoria.android.wamo.services.requests.users.UpdateUser;
import com.j256.ormlite.dao.Dao;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.ContextSingleton;
import roboguice.inject.InjectResource;

/**
 * Roboguice keeps one instance per context, so facebookToken is shared by every caller within that
 * context.
 */
@ContextSingleton
public class UserService extends BaseService implements IUserService {

    private static final String TAG = UserService.class.getName();
    @InjectResource(R.array.facebook_basic_permission_list)
    private String[] facebookPermissionList;
    @InjectResource(R.string.facebook_profile_photo_url)
    private String facebookProfilePhotoUrl;
    /**
     * Written in completeFacebookLogin just before the Graph request, read in
     * loginToWamoUsingFacebookCredentials from that request's callback, and cleared by
     * signOutUser.
     */
    private AccessToken facebookToken;
    /**
     * Local user table keyed by Integer, used as the offline cache in getUser and cacheUser and as
     * the lock object for writes.
     */
    private final Dao<User, Integer> userDao;

    @Inject
    public UserService() throws SQLException {
        userDao = WamoApplication.instance().getDbHelper().getDao(User.class);
    }

    /**
     * Assigns the inherited connectivityHelper directly, so a caller can supply its own helper
     * instead of relying on injection.
     */
    public UserService(IConnectivityHelper connectivityHelper) throws SQLException {
        userDao = WamoApplication.instance().getDbHelper().getDao(User.class);
        this.connectivityHelper = connectivityHelper;
    }

    @Override
    public void signUpUser(User user) throws ServiceException {
        // On success the passed user object is changed in place and gains the token and id
        // returned by the API.
        IAPIRequest<APILoginResponseWithToken> signUpRequest = new SignUpUser(user);
        handleRequest(signUpRequest);
        APILoginResponseWithToken response = signUpRequest.getResponse();
        user.setAuthToken(response.getAuthenticationToken());
        user.setId(response.getUserId());
    }

    @Override
    public void loginUser(User user) throws ServiceException {
        IAPIRequest<APILoginResponseWithToken> loginRequest = new LoginUser(user);
        try {
            handleRequest(loginRequest);
        } catch (ActionFailedException e) {
            // Only a CREDENTIALS/INVALID error becomes LoginFailedException; any other
            // ActionFailedException is rethrown unchanged, and other ServiceExceptions propagate
            // without being caught.
            if (e.indicatesError(APIErrorMessage.ErrorSubject.CREDENTIALS, APIErrorMessage.ErrorCause.INVALID)) {
                throw new LoginFailedException();
            } else {
                throw e;
            }
        }

        APILoginResponseWithToken response = loginRequest.getResponse();
        user.setAuthToken(response.getAuthenticationToken());
        user.setId(response.getUserId());
    }

    @Override
    public void initiateFaceBookLogin(FacebookLoginActivity activity) throws NoInternetException {
        // Throws NoInternetException before the SDK login starts when there is no connection.
        checkInternetConnectionPresence();
        List<String> permissions = new ArrayList<String>();

        // Entries from the resource array are trimmed and blank ones dropped; for example " email
        // " becomes "email" and "  " is skipped.
        for (String permission : facebookPermissionList) {
            String trimmedPermission = permission.trim();
            if (trimmedPermission.length() > 0) {
                permissions.add(trimmedPermission);
            }
        }

        LoginManager.getInstance().logInWithReadPermissions(activity, permissions);
    }

    @Override
    public void completeFacebookLogin(final LoginResult loginResult, final FacebookLoginActivity activity) {
        // Runs on the shared multi-thread executor; the Graph request it issues then runs
        // asynchronously through executeAsync.
        WamoApplication.getMultiThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // The token must be stored before the request is sent, because the callback reads
                // facebookToken when logging into the API.
                facebookToken = loginResult.getAccessToken();
                GraphRequest.newMeRequest(facebookToken, meRequestCallback(activity)).executeAsync();
            }
        });
    }

    private GraphRequest.GraphJSONObjectCallback meRequestCallback(final FacebookLoginActivity activity) {
        return new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject me, GraphResponse response) {
                // Proceeds only when the Graph response carries no error.
                if (response.getError() == null) {
                    try {
                        // A blocking API call made inside the Graph callback; the result supplies
                        // the user id and authentication token.
                        APILoginResponseWithToken loginData = loginToWamoUsingFacebookCredentials(me);
                        String profilePhotoUrl = null;

                        // The photo URL is read from picture.data.url; without a "picture" key it
                        // stays null and no photo is downloaded.
                        if (me.has("picture")) {
                            profilePhotoUrl = me.getJSONObject("picture").getJSONObject("data").getString("url");
                        }

                        User user = createUserRecord(loginData, profilePhotoUrl);
                        activity.onSuccessfulFacebookLogin(user);
                    } catch (ServiceException e) {
                        activity.onFailedFacebookLogin(new FacebookException("Login using facebook credentials failed"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    private APILoginResponseWithToken loginToWamoUsingFacebookCredentials(JSONObject me) throws ServiceException {
        String id = me.optString("id");
        // Sends the Facebook id and the stored token's string with a new, empty User; this depends
        // on completeFacebookLogin having set facebookToken.
        IAPIRequest<APILoginResponseWithToken> apiRequest = new FacebookLogin(new User(), id, facebookToken.getToken());
        handleRequest(apiRequest);

        return apiRequest.getResponse();
    }

    /**
     * Downloads the profile photo on the calling thread; a bad URL or I/O error leaves the photo
     * unset, but the user is still returned with its id, Facebook flag and token.
     */
    private User createUserRecord(APILoginResponseWithToken loginData, String profilePhotoUrl) {
        User user = new User();
        user.setId(loginData.getUserId());
        if (profilePhotoUrl != null) {
            try {
                URL imageURL  = new URL(profilePhotoUrl);
                Bitmap profilePhoto = BitmapFactory.decodeStream(imageURL.openConnection().getInputStream());
                user.setProfilePhoto(profilePhoto);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        user.setFacebookUser(true);
        user.setAuthToken(loginData.getAuthenticationToken());

        return user;
    }

    @Override
    public void signOutUser(User user) throws APIConnectionFailedException, LogoutFailedException {
        // A null user or a missing auth token fails at once, before any request is sent.
        if (user == null || user.getAuthToken() == null) {
            throw new UserNotSignedInException();
        } else {
            try {
                handleRequest(new LogoutUser(user));
            } catch (APIConnectionFailedException e) {
                throw e;
            } catch (ServiceException e) {
                throw new LogoutFailedException();
            } finally {
                // The Facebook token is cleared whether logout succeeds or fails.
                facebookToken = null;
            }
        }
    }

    @Override
    public void forgottenPassword(String email) throws ServiceException {
        // Connectivity exceptions keep their type, and any other failure is reported as
        // EmailAddressNotFoundException.
        try {
            handleRequest(new PasswordResetToken(email));
        } catch (APIConnectionFailedException | NoInternetException e) {
            throw e;
        } catch (ServiceException e) {
            throw new EmailAddressNotFoundException();
        }
    }

    @Override
    public User resetPassword(String pin, String password, String passwordConfirmation) throws ServiceException {
        // Checks the connection first, so NoInternetException is thrown before any request is
        // built.
        checkInternetConnectionPresence();

        try {
            IAPIRequest<APILoginResponseWithToken> passwordChange = new PasswordChange(pin, password, passwordConfirmation);
            handleRequest(passwordChange);
            APILoginResponseWithToken response = passwordChange.getResponse();
            // The returned User is new and holds only the id and token from the response.
            User user = new User();
            user.setId(response.getUserId());
            user.setAuthToken(response.getAuthenticationToken());

            return user;
        } catch (ActionFailedException e) {
            // Errors about the password or its confirmation are rethrown unchanged, and any other
            // action failure is treated as an invalid PIN.
            if (e.indicatesErrorSubject(APIErrorMessage.ErrorSubject.PASSWORD) || e.indicatesErrorSubject(APIErrorMessage.ErrorSubject.PASSWORD_CONFIRMATION)) {
                throw e;
            } else {
                throw new PinInvalidException();
            }
        } catch (APIConnectionFailedException e) {
            throw e;
        }
    }

    @Override
    public void refreshUser(User currentUser) throws ServiceException {
        // A null user is ignored; otherwise the user is refreshed with itself as the requesting
        // user.
        if (currentUser != null) {
            refreshUser(currentUser, currentUser);
        }
    }

    @Override
    public void refreshUser(User user, User currentUser) throws ServiceException {
        // A user without an id is left unchanged; otherwise the fetched or cached copy is merged
        // into the existing object through updateFrom, so references to it see the new data.
        if (user.getId() != null) {
            User freshOrCacheduser = getUser(currentUser, user.getId());
            user.updateFrom(freshOrCacheduser);
        }
    }

    /**
     * Returns null when nobody is logged in. When offline, a cached row is returned without a
     * request or a cache write; on a cache miss, or whenever a connection exists, the user is
     * fetched from the API and then cached.
     */
    @Override
    public User getUser(User loggedInUser, int userIdToGet) throws ServiceException {
        User freshUser;

        if (loggedInUser == null) {
            freshUser = null;
        } else {
            if (!isInternetConnectionAvailable()) {
                freshUser = retrieveCachedUser(userIdToGet);

                if (freshUser != null) {
                    return freshUser;
                }
            }

            IAPIRequest<User> getUserRequest = new GetUser(loggedInUser, userIdToGet);
            handleRequest(getUserRequest);
            freshUser = getUserRequest.getResponse();
            cacheUser(freshUser);
        }

        return freshUser;
    }

    /**
     * Writes on the executor so callers don't wait on the database; a null user is skipped.
     */
    private void cacheUser(final User freshUser) {
        if (freshUser != null) {
            WamoApplication.getMultiThreadExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    // WamoApplication.setCurrentUser writes the same row under this lock.
                    synchronized (userDao) {
                        try {
                            User cachedUser = retrieveCachedUser(freshUser.getId());

                            // When a row already exists for this api_id, the fresh values are
                            // merged into that stored object and it is written back; otherwise
                            // freshUser is written as a new record.
                            if (cachedUser != null) {
                                cachedUser.updateFrom(freshUser);
                                userDao.createOrUpdate(cachedUser);
                            } else {
                                userDao.createOrUpdate(freshUser);
                            }
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Looks up by the api_id column and returns the first match. A null id, no match or an
     * SQLException all give null, which getUser treats as a cache miss.
     */
    private User retrieveCachedUser(Integer userIdToGet){
        User cachedUser = null;

        if (userIdToGet != null) {
            try {
                List<User> result = userDao.queryBuilder().where().eq("api_id", userIdToGet).query();

                cachedUser = result.isEmpty() ? null : result.get(0);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return cachedUser;
    }


    /**
     * Gets other users specified by the query string
     *
     * @param query                 search query
     * @param userPerformingSearch  the user doing the search
     * @param page                  page to retrieve
     * @param total                 to be updated with the total number matching query results
     * @throws ServiceException in case of failure
     */
    @Override
    public User[] search(String query, User userPerformingSearch, int page, AtomicInteger total) throws ServiceException {
        PageableAPIRequest<User[]> searchPeople = new SearchPeople(userPerformingSearch, query);
        // The page must be set before handleRequest runs; total is an out-parameter set from the
        // response's total, alongside the returned page of users.
        searchPeople.setCurrentPage(page);
        handleRequest(searchPeople);
        total.set(searchPeople.getTotal());

        return searchPeople.getResponse();
    }

    /**
     *
     * @param currentUser      the user performing the action
     * @param userIdToUnfollow the user id to unfollow
     * @throws ServiceException on error, will indicate nature of error
     */
    @Override
    public void unfollow(User currentUser, Integer userIdToUnfollow) throws ServiceException {
        UnfollowUser unfollowUser = new UnfollowUser(currentUser, userIdToUnfollow);
        handleRequest(unfollowUser);
    }

    /**
     *
     * @param currentUser      the user performing the action
     * @param userIdToFollow the user id to follow
     * @throws ServiceException on error, will indicate nature of error
     */
    @Override
    public void follow(User currentUser, Integer userIdToFollow) throws ServiceException {
        FollowUser followUser = new FollowUser(currentUser, userIdToFollow);
        handleRequest(followUser);
    }

    /**
     * Gets the users following a specified user
     *
     * @param loggedInUser the currently logged in user
     * @param user         the user whose followers are required
     * @param page         page to retrieve
     * @param total        to be updated with the total number matching query results
     * @throws ServiceException in case of failure
     */
    @Override
    public User[] getUsersFollowing(User loggedInUser, User user, int page, AtomicInteger total) throws ServiceException {
        // Follows the same paging pattern as search: set the page, execute, write total, return
        // the array.
        PageableAPIRequest<User[]> getFollowingPeople = new GetPeopleFollowingUser(loggedInUser, user);
        getFollowingPeople.setCurrentPage(page);
        handleRequest(getFollowingPeople);
        total.set(getFollowingPeople.getTotal());

        return getFollowingPeople.getResponse();
    }

    /**
     * Gets the users followed by a specified user
     *
     * @param loggedInUser the currently logged in user
     * @param user         the user whose followed users are required
     * @param page         page to retrieve
     * @param total        to be updated with the total number matching query results
     * @throws ServiceException in case of failure
     */
    @Override
    public User[] getUsersFollowedBy(User loggedInUser, User user, int page, AtomicInteger total) throws ServiceException {
        PageableAPIRequest<User[]> getFollowedPeople = new GetPeopleFollowedByUser(loggedInUser, user);
        getFollowedPeople.setCurrentPage(page);
        handleRequest(getFollowedPeople);
        total.set(getFollowedPeople.getTotal());
        User[] users = getFollowedPeople.getResponse();

        // When the listed user is the logged-in user, everyone returned is someone they follow, so
        // each is flagged locally; for example, with both ids 7, every entry gets
        // setCurrentUserFollowing(true).
        boolean currentUserIsLoggedInUser = loggedInUser.getId().equals(user.getId());

        if (currentUserIsLoggedInUser) {
            for (User listedUser : users) {
                listedUser.setCurrentUserFollowing(true);
            }
        }

        return users;
    }

    /**
     * Updates a user
     *
     * @param user the user
     * @throws ServiceException in case of failure
     */
    @Override
    public void updateUser(User user) throws ServiceException {
        // Sends the user's current fields to the API; the passed object is not updated from any
        // response here.
        UpdateUser updateUser = new UpdateUser(user);
        handleRequest(updateUser);
    }

    /**
     * Changes a user's password
     *
     * @param user the user
     * @throws ServiceException in case of failure
     */
    @Override
    public void changePassword(User user, String currentPassword, String newPassword, String confirmPassword) throws ServiceException {
        // Unlike resetPassword, no error translation is done, so any ServiceException from the API
        // reaches the caller unchanged.
        ChangePassword changePassword = new ChangePassword(user, currentPassword, newPassword, confirmPassword);
        handleRequest(changePassword);
    }


    /**
     * Gets the users being mutually followed with the current user
     *
     * @param currentUser the currently logged in user
     * @param total       to be updated with the total number matching query results
     * @throws ServiceException in case of failure
     */
    @Override
    public User[] getMutualFollowers(User currentUser, int page, AtomicInteger total) throws ServiceException {
        // The list is always for the current user; the page and total behave as in search.
        PageableAPIRequest<User[]> getMutuallyFollowingPeople = new GetPeopleMutuallyFollowingUser(currentUser);
        getMutuallyFollowingPeople.setCurrentPage(page);
        handleRequest(getMutuallyFollowingPeople);
        total.set(getMutuallyFollowingPeople.getTotal());

        return getMutuallyFollowingPeople.getResponse();
    }

    /**
     * Enters the specified user into the specified challenge
     *
     * @param loggedInUser the user entering the challenge
     * @param challenge    the challenge
     * @throws ServiceException in case of failure
     */
    @Override
    public void enterChallenge(User loggedInUser, Challenge challenge) throws ServiceException {
        // Only sends the request; neither the user nor the challenge object is changed afterwards.
        EnterChallenge enterChallenge = new EnterChallenge(loggedInUser, challenge);
        handleRequest(enterChallenge);
    }
}
