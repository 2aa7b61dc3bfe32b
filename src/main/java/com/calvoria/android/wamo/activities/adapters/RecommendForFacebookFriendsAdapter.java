/*
 * Configures the Facebook friends adapter to publish a recommendation of one item or list. The
 * post's name, caption and picture come from the recommended entity and the user's name, the
 * description is empty, and the failed, sent and cancelled messages are recommendation strings.
 */
package com.calvoria.android.wamo.activities.adapters;

import android.app.Activity;

import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.activities.helpers.interfaces.IViewHelper;
import com.calvoria.android.wamo.entities.Item;
import com.calvoria.android.wamo.entities.ItemList;
import com.calvoria.android.wamo.entities.interfaces.IRecommendable;

import java.security.InvalidParameterException;
import java.util.Locale;

public class RecommendForFacebookFriendsAdapter extends FacebookFriendsAdapter {
	private static final String NOT_PREPARED_MESSAGE = "The adapter is not prepared to recommend ";

	public RecommendForFacebookFriendsAdapter(Activity activity, IViewHelper viewHelper, String[] facebookBasicPermissionList, String[] facebookPublishPermissionList, IRecommendable recommended, String userName) {
		super(activity, viewHelper, facebookBasicPermissionList, facebookPublishPermissionList);
		if (recommended == null) {
			// A null entity is rejected before any field is set; the message ends with "null".
			throw new InvalidParameterException(NOT_PREPARED_MESSAGE + recommended);
		}
		// Item is checked before ItemList; for any other IRecommendable, the name and caption are
		// not set here.
		if (recommended instanceof Item) {
			publishName = String.format(Locale.getDefault(), activity.getString(R.string.recommend_item_facebook_name), recommended.getTitle());
			// The caption is set only when userName has non-blank text.
			if (userName != null && userName.trim().length() > 0) {
				publishCaption = String.format(Locale.getDefault(), activity.getString(R.string.recommend_item_facebook_caption), userName);
			}
		} else if (recommended instanceof ItemList) {
			publishName = String.format(Locale.getDefault(), activity.getString(R.string.recommend_list_facebook_name), recommended.getTitle());
			if (userName != null && userName.trim().length() > 0) {
				publishCaption = String.format(Locale.getDefault(), activity.getString(R.string.recommend_list_facebook_caption), userName);
			}
		}
		// A missing or blank image URL leaves publishPicture untouched here.
		if (recommended.getImageUrl() != null && recommended.getImageUrl().trim().length() > 0) {
			publishPicture = recommended.getImageUrl();
		}
		publishDescription = "";
		requestFailed = R.string.recommend_failed; 
		requestSent = R.string.recommend_sent;
		requestCancelled = R.string.recommend_cancelled;
	}
}
