package com.calvoria.android.wamo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.interfaces.IItemService;
import com.calvoria.android.wamo.services.interfaces.IListService;
import com.calvoria.android.wamo.services.interfaces.IUserService;
import com.parse.ParseReset;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import apiserver.ApiServer;
import roboguice.RoboGuice;

/**
 * Runs the app as Android joins it, under Robolectric, against the API stand-in on this machine
 * (the port of baseServiceUrlDefault).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = ApiServer.start(8480);
        }
    }

    @Before
    public void resetServer() {
        server.reset();
        // Host quirk: under Robolectric an activity's resources load the framework's progress
        // drawable class through another class loader; one made in the application context first
        // caches the right one.
        new ProgressBar(app());
    }

    @After
    public void resetParse() {
        ParseReset.reset();
    }

    protected WamoApplication app() {
        return (WamoApplication) RuntimeEnvironment.getApplication();
    }

    protected <T> T service(Class<T> type) {
        return RoboGuice.getInjector(app()).getInstance(type);
    }

    protected IUserService users() {
        return service(IUserService.class);
    }

    protected IItemService items() {
        return service(IItemService.class);
    }

    protected IListService lists() {
        return service(IListService.class);
    }

    private NetworkInfo network;

    /** Takes the device's network away, or gives it back. */
    protected void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!online) {
            network = manager.getActiveNetworkInfo();
        }
        shadowOf(manager).setActiveNetworkInfo(online ? network : null);
    }

    /** The latest toast, once one has been shown. */
    protected String toast() {
        waitFor("a toast", () -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    protected void waitForToast(String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The first view of the tree, depth first, that matches, or null. */
    protected static View find(View root, Predicate<View> match) {
        if (match.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs a new user up through the app's own service and makes it the current user. */
    protected User signedInUser(String userName) throws Exception {
        User user = account(userName);
        WamoApplication.instance().setCurrentUser(user);
        return user;
    }

    /** Signs a new user up through the app's own service, without making them the current user. */
    protected User account(String userName) throws Exception {
        User user = new User();
        user.setUserName(userName);
        user.setEmail(userName + "@example.com");
        user.setFirstName(userName);
        user.setLastName("Tester");
        user.setPassword("secret12");
        user.setPasswordConfirmation("secret12");
        users().signUpUser(user);
        return user;
    }

    /** Idles the main looper until the condition holds; the app posts to it from worker threads. */
    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out waiting for " + what, false);
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Only creates the screen; Android stops the start when onCreate did not call through to super. */
    protected <T extends Activity> T create(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).create().get();
        assertTrue(type.getSimpleName() + " called super.onCreate", (Boolean) ReflectionHelpers.getField(activity, "mCalled"));
        return activity;
    }

    protected <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(app(), type));
    }

    /** The next activity the given one started, or null. */
    protected Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    protected void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue("view not shown: " + activity.getResources().getResourceEntryName(id), view != null);
        view.performClick();
        idle();
    }
}
