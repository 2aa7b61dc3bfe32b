package com.calvoria.android.wamo.social;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvoria.android.wamo.AppTestBase;
import com.calvoria.android.wamo.entities.Item;
import com.calvoria.android.wamo.entities.User;
import com.calvoria.android.wamo.services.interfaces.ICommentService;

import org.robolectric.fakes.RoboCursor;

import java.util.Arrays;



/** Helpers shared by the social job tests: the app's own services, fixtures and view lookups. */
abstract class SocialTestBase extends AppTestBase {

    protected ICommentService comments() { return service(ICommentService.class); }

    protected Item itemOf(User owner, String title) throws Exception {
        Item item = new Item().setTitle(title).setImageUrl(server.baseUrl() + "/seed/x.jpg");
        items().addItem(owner, item);
        return item;
    }

    protected void mutual(User a, User b) throws Exception {
        users().follow(a, b.getId());
        users().follow(b, a.getId());
    }

    /** Lays the view out on a tall screen, so lists and grids bind all their rows. */
    protected <V extends View> V laidOut(V view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 6000);
        idle();
        return view;
    }

    /** The first direct child of the container that shows the text somewhere inside it, or null. */
    protected View rowShowing(ViewGroup container, String text) {
        laidOut(container);
        for (int i = 0; i < container.getChildCount(); i++) {
            if (shows(container.getChildAt(i), text)) return container.getChildAt(i);
        }
        return null;
    }

    protected boolean shows(View view, String text) {
        return find(view, v -> v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) != null;
    }

    /** Gives the contacts provider one row (id, then the number or address) at the URI; returns its cursor. */
    protected RoboCursor contact(Uri uri, String idColumn, String dataColumn, long id, String data) {
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(idColumn, dataColumn));
        cursor.setResults(new Object[][]{{id, data}});
        shadowOf(app().getContentResolver()).setCursor(uri, cursor);
        return cursor;
    }

    /** Makes the contacts picker and the SMS and mail apps (as chosen) resolvable, as on a device. */
    protected void installApps(boolean sms, boolean email) {
        Intent[] intents = {
                new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI),
                new Intent(Intent.ACTION_VIEW).setType("vnd.android-dir/mms-sms"),
                new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI),
                new Intent(Intent.ACTION_SEND).setType("text/plain")};
        for (int i = sms ? 0 : 2; i < (email ? 4 : 2); i++) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "host.app" + i;
            info.activityInfo.name = "Host" + i;
            shadowOf(app().getPackageManager()).addResolveInfoForIntent(intents[i], info);
        }
    }
}
