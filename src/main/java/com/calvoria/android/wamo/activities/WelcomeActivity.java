/*
 * Runs a five-page onboarding carousel that can open without a logged-in user. Two wrapper
 * layouts, A and B, take turns: the current* fields point at the visible one and the next* fields
 * at the hidden one. scrollToPage draws the new page into the hidden wrapper, animates both
 * wrappers and then calls swapViews to exchange their roles. Flings and taps reach scrollLeft and
 * scrollRight through a GestureDetector, and each moves pageIndex by one. Moving past the last
 * page records that the info was shown and closes the screen.
 */
package com.calvoria.android.wamo.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.activities.base.BaseActivity;

import roboguice.inject.InjectView;

public class WelcomeActivity extends BaseActivity {
    /**
     * Built in onCreate; onTouchEvent feeds it every touch.
     */
    private GestureDetector gestureDetector;

    @InjectView(R.id.welcomeWrapper)
    private View welcomeWrapper;

    @InjectView(R.id.welcomeWrapperA)
    private View welcomeWrapperA;

    @InjectView(R.id.welcomeWrapperB)
    private View welcomeWrapperB;

    @InjectView(R.id.welcomeImageA)
    private ImageView welcomeImageA;

    @InjectView(R.id.welcomeImageB)
    private ImageView welcomeImageB;

    @InjectView(R.id.welcomeTitleA)
    private TextView welcomeTitleA;

    @InjectView(R.id.welcomeTitleB)
    private TextView welcomeTitleB;

    @InjectView(R.id.welcomeDescriptionA)
    private TextView welcomeDescriptionA;

    @InjectView(R.id.welcomeDescriptionB)
    private TextView welcomeDescriptionB;

    @InjectView(R.id.imagePageIndicator)
    private ImageView pageIndicator;

    @InjectView(R.id.buttonMoreHelp)
    private Button moreHelpButton;

    /**
     * The current* fields name the views on screen and the next* fields the hidden views the next
     * page is drawn into; swapViews keeps the two sets from mixing.
     */
    private View currentView;

    private ImageView currentImage;

    private TextView currentTitle;

    private TextView currentDescription;

    private View nextView;

    private ImageView nextImage;

    private TextView nextTitle;

    private TextView nextDescription;

    /**
     * Loaded once in onCreate; the left-push pair is used when moving forward, the right-push pair
     * when moving back.
     */
    private Animation pushLeftIn;
    private Animation pushLeftOut;
    private Animation pushRightIn;
    private Animation pushRightOut;

    /**
     * Zero-based index of the page on screen; scrollToPage updates it only after it has drawn the
     * new page.
     */
    private int pageIndex = 0;

    /**
     * The four arrays share one index: entry i of each gives the image, indicator, title and
     * description of page i, so a new page must be added to all four.
     */
    private int[] imageIds = {R.drawable.welcome1,
            R.drawable.welcome2,
            R.drawable.welcome3,
            R.drawable.welcome4,
            R.drawable.welcome5};

    private int[] pageIndicatorIds = {R.drawable.page_control_01,
            R.drawable.page_control_02,
            R.drawable.page_control_03,
            R.drawable.page_control_04,
            R.drawable.page_control_05};

    private int[] titleIds = {R.string.onboarding_title_01,
            R.string.onboarding_title_02,
            R.string.onboarding_title_03,
            R.string.onboarding_title_04,
            R.string.onboarding_title_05,};

    private int[] descriptionIds = {R.string.onboarding_text_01,
            R.string.onboarding_text_02,
            R.string.onboarding_text_03,
            R.string.onboarding_text_04,
            R.string.onboarding_text_05,};

    @Inject
    public WelcomeActivity() {
        // Clears the inherited loggedInUserRequired flag before onCreate runs.
        loggedInUserRequired = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gestureDetector = new GestureDetector(this, new MyGestureListener());
        setContentView(R.layout.screen_welcome);

        pushLeftIn = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
        pushLeftOut = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
        pushRightIn = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
        pushRightOut = AnimationUtils.loadAnimation(this, R.anim.push_right_out);
        // Page 0 is drawn straight into wrapper A with no animation, while B becomes the hidden
        // next wrapper.
        pageIndicator.setImageResource(pageIndicatorIds[pageIndex]);

        currentView = welcomeWrapperA;
        currentImage = welcomeImageA;
        currentTitle = welcomeTitleA;
        currentDescription = welcomeDescriptionA;
        currentImage.setImageResource(imageIds[pageIndex]);
        currentTitle.setText(titleIds[pageIndex]);
        currentDescription.setText(descriptionIds[pageIndex]);

        nextView = welcomeWrapperB;
        nextImage = welcomeImageB;
        nextTitle = welcomeTitleB;
        nextDescription = welcomeDescriptionB;

        moreHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the help page, whose address is a string resource, in the in-app browser.
                startActivity(new Intent(WelcomeActivity.this, BrowseWebActivity.class).setData(Uri.parse(getString(R.string.http_wamoble_com_help))));
            }
        });

        // Hides B so that only A shows until the first scroll.
        nextView.setVisibility(View.INVISIBLE);

        // scrollToPage sets this flag when the user goes past the last page, so the help button
        // appears only once the onboarding has been completed before.
        if (WamoApplication.instance().isInfoShown()) {
            moreHelpButton.setVisibility(View.VISIBLE);
        } else {
            moreHelpButton.setVisibility(View.GONE);
        }
    }

    /**
     * Exchanges all four current/next references as one unit; swapping only some would pair one
     * wrapper's image with the other wrapper's text.
     */
    private void swapViews() {
        View tempView = currentView;
        currentView = nextView;
        nextView = tempView;

        ImageView tempImage = currentImage;
        currentImage = nextImage;
        nextImage = tempImage;

        TextView tempTitle = currentTitle;
        currentTitle = nextTitle;
        nextTitle = tempTitle;

        TextView tempDescription = currentDescription;
        currentDescription = nextDescription;
        nextDescription = tempDescription;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector's return value is ignored, so the result always comes from the default
        // Activity handling.
        gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    private void scrollToPage(int newPageIndex, Animation animationForCurrentPage, Animation animationForNextPage) {
        // Asking for index 5, one past the last index of 4, saves the flag and closes the activity
        // instead of drawing a page; scrollRight keeps the index from going below zero.
        if (newPageIndex > pageIndicatorIds.length - 1) {
            WamoApplication.instance().setInfoShown(true);
            finish();
        } else {
            pageIndicator.setImageResource(pageIndicatorIds[newPageIndex]);
            nextImage.setImageResource(imageIds[newPageIndex]);
            nextTitle.setText(titleIds[newPageIndex]);
            nextDescription.setText(descriptionIds[newPageIndex]);

            currentView.startAnimation(animationForCurrentPage);
            nextView.startAnimation(animationForNextPage);

            // Visibility is set just after the animations start, so the outgoing wrapper ends
            // hidden and the incoming one stays shown.
            currentView.setVisibility(View.INVISIBLE);
            nextView.setVisibility(View.VISIBLE);

            // After the swap, current* again names the visible wrapper, ready for the next call.
            swapViews();

            pageIndex = newPageIndex;
        }
    }

    private void scrollLeft() {
        // Forward: on page 4 this asks for page 5, which ends the onboarding.
        scrollToPage(pageIndex + 1, pushLeftOut, pushLeftIn);
    }

    private void scrollRight() {
        // On the first page, a backward swipe or tap does nothing.
        if (pageIndex != 0) {
            scrollToPage(pageIndex - 1, pushRightOut, pushRightIn);
        }
    }

    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        private static final float SWIPE_MIN_DISTANCE = 50;
        private static final float SWIPE_THRESHOLD_VELOCITY = 100;

        /**
         * Only positive distances pass, so the caller tests the distance and its negation to tell
         * the direction.
         */
        private boolean farEnough(float distance) {
            return distance >= SWIPE_MIN_DISTANCE;
        }

        private boolean fastEnough(float velocity) {
            return Math.abs(velocity) >= SWIPE_THRESHOLD_VELOCITY;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean gestureHandled = false;
            if (fastEnough(velocityX)) {
                float distance = e1.getX() - e2.getX();
                if (farEnough(distance)) {
                    scrollLeft();
                    gestureHandled = true;
                } else if (farEnough(-distance)) {
                    scrollRight();
                    gestureHandled = true;
                }
            }
            return gestureHandled;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            if (event.getX() / welcomeWrapper.getWidth() < 0.5) {
                scrollRight();
            } else {
                scrollLeft();
            }
            return true;
        }
    }
}
