/*
 * Maintains notification count badges on menu action views. resolveNotificationWrappers must run
 * first: for every NotificationBadgeType it finds the menu item whose title starts with that
 * type's string resource and stores the badge layout from the item's action view.
 * showNotificationBadges then reads the unseen counts on the application's multi-thread executor
 * and posts each text and visibility change to the UI handler.
 */
package com.calvoria.android.wamo.activities.helpers;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.WamoApplication;
import com.calvoria.android.wamo.enums.NotificationBadgeType;

import java.util.HashMap;
import java.util.Map;

public class NotificationHelper {

    private Map<NotificationBadgeType, RelativeLayout> badges = new HashMap<>();

    public void resolveNotificationWrappers(Context context, Menu menu) {
        for (NotificationBadgeType badge : NotificationBadgeType.values())
            badges.put(badge, resolveNotificationWrapper(context, menu, badge.getMenuItem(), badge.getWrapper()));
    }

    public void showNotificationBadges() {
        WamoApplication.getMultiThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                for (NotificationBadgeType badge : NotificationBadgeType.values())
                    showNotificationCount(WamoApplication.instance().getNumberOfUnseen(badge), badges.get(badge));
            }
        });
    }

    /**
     * Searches only the menu's direct items and returns the first whose title starts with name, or
     * null if none does.
     */
    private MenuItem getMenuItemNamed(String name, Menu subMenu) {
        for (int i = 0; i < subMenu.size(); i++) {
            MenuItem item = subMenu.getItem(i);
            if (item.getTitle().toString().startsWith(name))
                return item;
        }
        return null;
    }

    private void showNotificationCount(final int numberOfNotifications, final RelativeLayout notificationWrapper) {
        if (notificationWrapper != null) {
            final TextView notificationCount = (TextView) notificationWrapper.findViewById(R.id.numberOfEvents);
            WamoApplication.getUiHandler().post(new Runnable() {
                @Override
                public void run() {
                    notificationCount.setText(String.valueOf(numberOfNotifications));
                    // The count text is always set, but the badge is shown only for positive
                    // counts; zero or below hides it.
                    notificationWrapper.setVisibility(numberOfNotifications > 0 ? View.VISIBLE : View.GONE);
                }
            });
        }
    }

    private RelativeLayout resolveNotificationWrapper(Context context, Menu menu, int menuOptionId, int wrapperId) {
        String menuOptionName = context.getResources().getString(menuOptionId);
        MenuItem menuItem = getMenuItemNamed(menuOptionName, menu);
        // Requires a matching item that has an action view; if either is missing, this line fails.
        return (RelativeLayout) menuItem.getActionView().findViewById(wrapperId);
    }
}
