/*
 * Shows the user list for one emotion, titled with the name of the Rating from the "rating" extra
 * and given a back button. The extra is used without a null check, so callers must always send it.
 */
package com.calvoria.android.wamo.activities;

import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.activities.base.BaseActivity;
import com.calvoria.android.wamo.enums.Rating;

import roboguice.inject.InjectView;

public class EmotionUserListActivity extends BaseActivity {
	@InjectView(R.id.navigationBack)
	private ImageButton navigationBack;

	@InjectView(R.id.pageNameText)
	private TextView pageNameText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Rating rating = (Rating) getIntent().getSerializableExtra("rating");

		setContentView(R.layout.screen_emotion_user_list);

		viewHelper.setPageName(this.pageNameText, rating.name());
		viewHelper.hookUpBackButton(navigationBack, this);
	}
}
