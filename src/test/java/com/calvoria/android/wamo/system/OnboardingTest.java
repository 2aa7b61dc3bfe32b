/*
 * Covers the first-run tour and the brands picker. The tour pages by horizontal swipe or by
 * tapping the left or right part of the screen; HomeActivity opens the picker until it is marked
 * done. The tour shows its current page in one of two alternating wrappers, so shownTitle reads
 * whichever is visible. swipe and tap feed raw MotionEvents to onTouchEvent and then run the main
 * looper, with tap letting 500 ms pass. Completion flags are read back from the application row
 * with id 1 in the database.
 */
package com.calvoria.android.wamo.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.calvoria.android.wamo.AppTestBase;
import com.calvoria.android.wamo.DatabaseHelper;
import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.activities.BrandsActivity;
import com.calvoria.android.wamo.activities.HomeActivity;
import com.calvoria.android.wamo.activities.WelcomeActivity;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.interfaces.IUserService;

import org.junit.Test;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import roboguice.RoboGuice;

/** Y3 the first-run welcome tour, Y4 the first-run brands picker. */
public class OnboardingTest extends AppTestBase {

    private boolean storedInfoShown() throws Exception {
        return new DatabaseHelper(app()).getWamoApplicationDao().queryForId(1).isInfoShown();
    }

    /** The title of the page the tour shows now (the visible one of its two wrappers). */
    private String shownTitle(WelcomeActivity tour) {
        // When wrapper A is visible its title is current; otherwise B's title is taken, without
        // checking that B is visible.
        int wrapper = tour.findViewById(R.id.welcomeWrapperA).getVisibility() == View.VISIBLE
                ? R.id.welcomeTitleA : R.id.welcomeTitleB;
        return ((TextView) tour.findViewById(wrapper)).getText().toString();
    }

    private void swipe(WelcomeActivity tour, float fromX, float toX) {
        // Down, a move to the midpoint, and up, 10 ms apart at a fixed y of 400. Going from 300 to
        // 200 is a leftward swipe to the next page; going from 200 to 300 goes back.
        long t = SystemClock.uptimeMillis();
        tour.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 400, 0));
        tour.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 400, 0));
        tour.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 400, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(WelcomeActivity tour, float x) {
        long t = SystemClock.uptimeMillis();
        tour.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 400, 0));
        // Down and up at the same x, 50 ms apart, make a tap; the 500 ms idle lets delayed work
        // posted by the tour run.
        tour.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 400, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void tourPagesBySwipeAndTapAndIsStoredAsShownPastTheLastPage() throws Exception {
        WelcomeActivity tour = start(WelcomeActivity.class);
        // The width must be positive so taps at 20 and 80 percent of it fall in the left and right
        // parts.
        int width = tour.findViewById(R.id.welcomeWrapper).getWidth();
        assertTrue(width > 0);
        assertEquals(tour.getString(R.string.onboarding_title_01), shownTitle(tour));
        // The more-help button stays hidden until the tour has been completed once, as the last
        // assert shows.
        assertEquals(View.GONE, tour.findViewById(R.id.buttonMoreHelp).getVisibility());

        swipe(tour, 300, 200);
        assertEquals(tour.getString(R.string.onboarding_title_02), shownTitle(tour));
        swipe(tour, 200, 300);
        assertEquals(tour.getString(R.string.onboarding_title_01), shownTitle(tour));
        tap(tour, width * 0.2f); // back on the first page does nothing
        assertEquals(tour.getString(R.string.onboarding_title_01), shownTitle(tour));

        // Four right-side taps move from page 1 to page 5; each expected title resource is looked
        // up by the name onboarding_title_0 plus the page number.
        for (int page = 2; page <= 5; page++) {
            tap(tour, width * 0.8f);
            assertEquals(tour.getString(tour.getResources().getIdentifier(
                    "onboarding_title_0" + page, "string", tour.getPackageName())), shownTitle(tour));
        }
        assertFalse(tour.isFinishing());
        assertFalse(storedInfoShown());

        // A further right tap past page 5 finishes the tour and stores infoShown.
        tap(tour, width * 0.8f);
        assertTrue(tour.isFinishing());
        assertTrue(storedInfoShown());
        // Once completed, the tour offers the help pages.
        assertEquals(View.VISIBLE, start(WelcomeActivity.class).findViewById(R.id.buttonMoreHelp).getVisibility());
    }

    @Test
    public void brandsPickerFollowsABrandAndDoneStoresItAsShown() throws Exception {
        User anna = signedInUser("anna");
        HomeActivity home = start(HomeActivity.class);
        // With the brands flag unset, starting home redirects to the picker.
        assertEquals(BrandsActivity.class.getName(), nextStarted(home).getComponent().getClassName());

        BrandsActivity brands = start(BrandsActivity.class);
        GridView grid = (GridView) ((android.view.ViewGroup) brands.findViewById(R.id.fragmentBrandsGrid)).getChildAt(0);
        waitFor("brands", () -> {
            // The grid is measured and laid out by hand on each poll so the adapter's cells get
            // created; the view with id 0 in the first cell is then used as the follow control.
            grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, 1080, 1920);
            return grid.getChildCount() > 0 && grid.getChildAt(0).findViewById(0) != null;
        });
        User brand = (User) grid.getAdapter().getItem(0);
        View follow = grid.getChildAt(0).findViewById(0);
        follow.performClick();
        // The selected state marks the follow as done. The user's followed list must then hold
        // exactly that brand.
        waitFor("follow", follow::isSelected);

        IUserService users = RoboGuice.getInjector(app()).getInstance(IUserService.class);
        User[] followed = users.getUsersFollowedBy(anna, anna, 1, new AtomicInteger());
        assertEquals(1, followed.length);
        assertEquals(brand.getId(), followed[0].getId());

        // Leaving without Done brings the picker back next time.
        assertFalse(new DatabaseHelper(app()).getWamoApplicationDao().queryForId(1).isBrandsScreenShown());
        // Done stores brandsScreenShown, so the next home start redirects nowhere.
        click(brands, R.id.buttonBrandsDone);
        assertTrue(brands.isFinishing());
        assertTrue(new DatabaseHelper(app()).getWamoApplicationDao().queryForId(1).isBrandsScreenShown());
        home = start(HomeActivity.class);
        assertEquals(null, nextStarted(home));
    }
}
