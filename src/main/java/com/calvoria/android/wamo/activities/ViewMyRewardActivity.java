/*
 * Shows one reward passed in the launching Intent under the "my_reward" extra. onCreate reads the
 * reward and closes the screen when it is absent, then sets the page title and wires the button to
 * open the reward's link in BrowseWebActivity. onResume fills the image, name and description each
 * time the screen returns to the foreground. The emotion buttons in the layout are always hidden
 * here.
 */
package com.calvoria.android.wamo.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.inject.Inject;
import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.activities.base.BaseActivity;
import com.calvoria.android.wamo.entities.MyReward;
import com.calvoria.android.wamo.services.interfaces.IUserService;

import roboguice.inject.InjectView;

public class ViewMyRewardActivity extends BaseActivity {
    @InjectView(R.id.navigationBack)
    private ImageButton navigationBack;

    @InjectView(R.id.pageNameText)
    private TextView pageName;

    @InjectView(R.id.itemImage)
    private SimpleDraweeView itemImage;

    @InjectView(R.id.itemName)
    private TextView itemName;

    @InjectView(R.id.itemDescription)
    private TextView itemDescription;

    @InjectView(R.id.emotionButtons)
    private LinearLayout emotionButtons;

    @InjectView(R.id.buttonEnterChallenge)
    private Button buttonEnterChallenge;

    @Inject
    private IUserService userService;

    /**
     * Set once in onCreate from the Intent; onResume reads it on every resume.
     */
    private MyReward myReward;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_view_my_reward);
        viewHelper.hookUpBackButton(navigationBack, this);

        // The extra is a Serializable, so the cast only succeeds if the sender put a MyReward
        // under exactly this key.
        myReward = (MyReward) getIntent().getSerializableExtra("my_reward");

        // With no reward there is nothing to show, so the screen finishes; the return stops the
        // rest of onCreate from dereferencing null.
        if (myReward == null) {
            finish();
            return;
        }

        pageName.setText(myReward.getTitle());

        // Final so the click listener below can capture it.
        final String rewardUrl = myReward.getUrl();
        // A null or empty link hides the button as GONE, so it takes no layout space, rather than
        // leaving a button that opens nothing.
        if (rewardUrl == null || rewardUrl.isEmpty()) {
            buttonEnterChallenge.setVisibility(View.GONE);
        } else {
            buttonEnterChallenge.setText(R.string.see_on_web);
            buttonEnterChallenge.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The link is handed to the in-app BrowseWebActivity as the Intent data.
                    startActivity(getBrowseIntent().setData(Uri.parse(rewardUrl)));
                }
            });
        }

        emotionButtons.setVisibility(View.GONE);
    }

    @NonNull
    private Intent getBrowseIntent() {
        return new Intent(this, BrowseWebActivity.class);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Because this runs on every resume, the views are refilled after returning from the web
        // page.
        itemImage.setImageURI(Uri.parse(myReward.getImageUrl()));
        itemName.setText(myReward.getTitle());
        // A description that stringHasContent rejects is shown as empty text; otherwise its
        // surrounding whitespace is trimmed.
        itemDescription.setText(stringHasContent(myReward.getDescription()) ? myReward.getDescription().trim() : "");
    }
}
