/*
 * Shows the emotion list screen, titled with the name of the Rating from the "rating" extra.
 * Without that extra, no title or back button is set. Each resume first has activityHelper require
 * a signed-in user, then runs the base resume.
 */
package com.calvoria.android.wamo.activities;

import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.activities.base.BaseActivity;
import com.calvoria.android.wamo.enums.Rating;

import roboguice.inject.InjectView;

public class EmotionListActivity extends BaseActivity {
	@InjectView(R.id.navigationBack)
	private ImageButton navigationBack;

	@InjectView(R.id.pageNameText)
	private TextView pageNameText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_emotion_list);

		Rating rating = (Rating) getIntent().getSerializableExtra("rating");
		if (rating != null) {
			pageNameText.setText(rating.name());
			viewHelper.hookUpBackButton(navigationBack, this);
		}
	}

	@Override
	public void onResume() {
		activityHelper.requireSignedInUser(this);
		super.onResume();
	}
}
