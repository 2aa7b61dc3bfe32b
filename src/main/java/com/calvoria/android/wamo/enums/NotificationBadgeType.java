/*
 * Pairs three sections with two resource ids each: a string resource for the menu item label and a
 * view id for the badge wrapper.
 */
package com.calvoria.android.wamo.enums;

import com.calvoria.android.wamo.R;

public enum NotificationBadgeType {
   CHALLENGES(R.string.challenges_menu_item, R.id.challengesNotificationWrapper),
   CONNECTIONS(R.string.connections_menu_item, R.id.peopleNotificationWrapper),
   LISTS(R.string.my_lists_menu_item, R.id.listsNotificationWrapper);

   private final int menuItem;
   private final int wrapper;

   private NotificationBadgeType(int menuItem, int wrapper) {
      this.menuItem = menuItem;
      this.wrapper = wrapper;
   }

   public int getMenuItem() {
      return menuItem;
   }

   public int getWrapper() {
      return wrapper;
   }
}
