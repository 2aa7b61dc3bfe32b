/*
 * Declares account and social operations: sign-up, login, sign-out, refresh, profile update,
 * password change and reset, Facebook login, challenge entry, follow and unfollow, follower lists,
 * user lookup and search. Paged reads take a page and an AtomicInteger itemCount, as in the other
 * service interfaces. Most methods declare ServiceException; sign-out and initiateFaceBookLogin
 * declare narrower types, and completeFacebookLogin declares none.
 */
package com.calvoria.android.wamo.services.interfaces;

import com.facebook.login.LoginResult;
import com.calvoria.android.wamo.activities.base.FacebookLoginActivity;
import com.calvoria.android.wamo.entities.Challenge;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.exceptions.APIConnectionFailedException;
import com.calvoria.android.wamo.services.exceptions.LoginFailedException;
import com.calvoria.android.wamo.services.exceptions.LogoutFailedException;
import com.calvoria.android.wamo.services.exceptions.NoInternetException;
import com.calvoria.android.wamo.services.exceptions.base.ServiceException;

import java.util.concurrent.atomic.AtomicInteger;

public interface IUserService {
	public void signUpUser(final User user) throws ServiceException;
	public void updateUser(final User user) throws ServiceException;
	public void loginUser(final User user) throws ServiceException;
	/**
	 * Declares only APIConnectionFailedException and LogoutFailedException.
	 * UserNotSignedInException, a LogoutFailedException subtype, also fits this clause.
	 */
	public void signOutUser(final User user) throws APIConnectionFailedException, LogoutFailedException;
	public void refreshUser(User user) throws ServiceException;
	/**
	 * Second overload takes the calling user apart from the user to refresh.
	 */
	public void refreshUser(final User user, User currentUser) throws ServiceException;
	/**
	 * Three String parameters in the order current, new, confirmation. Swapping them compiles
	 * without error.
	 */
	public void changePassword(final User user, String currentPassword, String newPassword, String confirmPassword) throws ServiceException;
	/**
	 * Returns a User. The pin comes first; the two password strings are new and repeat, in that
	 * order.
	 */
	public User resetPassword(String pin, String newPassword, String newPasswordRepeat) throws ServiceException;
	/**
	 * Declares no checked exceptions, so any checked failure during completion cannot leave this
	 * method as a checked exception.
	 */
	void completeFacebookLogin(LoginResult result, FacebookLoginActivity context);
	void enterChallenge(User user, Challenge challenge) throws ServiceException;
	public User[] getMutualFollowers(User user, int page, AtomicInteger itemCount) throws ServiceException;
	/**
	 * Both this method and the next take the caller and a separate target User, followed by the
	 * paging arguments.
	 */
	public User[] getUsersFollowing(User user, User target, int page, AtomicInteger itemCount) throws ServiceException;
	public User[] getUsersFollowedBy(User user, User target, int page, AtomicInteger itemCount) throws ServiceException;
	/**
	 * follow and unfollow take the other user as a boxed Integer id, not a User.
	 */
	public void follow(User user, Integer userId) throws ServiceException;
	public void unfollow(User user, Integer userId) throws ServiceException;
	public User getUser(User user, int id) throws ServiceException;
	/**
	 * Neither this method nor resetPassword takes a User.
	 */
	public void forgottenPassword(String emailAddress) throws ServiceException;
	/**
	 * Lists three specific ServiceException subtypes instead of ServiceException itself.
	 */
	void initiateFaceBookLogin(FacebookLoginActivity activity)
			throws APIConnectionFailedException, LoginFailedException, NoInternetException;
	/**
	 * The query comes before the User, unlike most methods here, where the User is first.
	 */
	public User[] search(String query, User user, int page, AtomicInteger itemCount) throws ServiceException;
}
