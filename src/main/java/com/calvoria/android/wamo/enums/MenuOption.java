/*
 * Ties each menu view id to the Activity class it opens, with lookups in both directions. Four
 * options count as main, three are grab entries, and SHOW_SUBMENU has no class at all. Both
 * containing methods scan values() in declaration order and return null when nothing matches; HOME
 * is the default choice.
 */
package com.calvoria.android.wamo.enums;

import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.activities.ChallengesActivity;
import com.calvoria.android.wamo.activities.ConnectionsActivity;
import com.calvoria.android.wamo.activities.GalleryCroppingActivity;
import com.calvoria.android.wamo.activities.GrabFromCameraActivity;
import com.calvoria.android.wamo.activities.GrabFromWebActivity;
import com.calvoria.android.wamo.activities.HomeActivity;
import com.calvoria.android.wamo.activities.MyListsActivity;

import java.util.Arrays;

public enum MenuOption {

   HOME(R.id.home_stream_menu_item, HomeActivity.class),
   CHALLENGES(R.id.challenges_menu_item, ChallengesActivity.class),
   CONNECTIONS(R.id.connections_menu_item, ConnectionsActivity.class),
   LISTS(R.id.my_lists_menu_item, MyListsActivity.class),
   GRAB_FROM_CAMERA_ROLL(R.id.submenu_grab_from_roll, GalleryCroppingActivity.class),
   GRAB_FROM_CAMERA(R.id.submenu_grab_from_camera, GrabFromCameraActivity.class),
   GRAB_FROM_WEB(R.id.submenu_grab_from_web, GrabFromWebActivity.class),
   SHOW_SUBMENU(R.id.grab_menu_item, null);

	/**
	 * Read only by isMainOption, which does a linear contains check over these four entries.
	 */
	private static final MenuOption[] mainOptions = {HOME, CHALLENGES, CONNECTIONS, LISTS};
	
	/**
	 * The three grab options, kept apart from the four main ones; this array is public and can be
	 * reassigned.
	 */
	public static MenuOption[] submenuOptions = {GRAB_FROM_CAMERA_ROLL, GRAB_FROM_CAMERA, GRAB_FROM_WEB};
   
   private final int optionId;
   private final Class optionClass;

   MenuOption(int id, Class optionClass) {
      optionId = id;
      this.optionClass = optionClass;
   }

   public static MenuOption defaultOption() { return HOME;}

   public int getOptionId() { return optionId; }

   /**
    * SHOW_SUBMENU and the three grab options return false.
    */
   public boolean isMainOption() { return Arrays.asList(mainOptions).contains(this);}
   
   public Class getOptionClass() {return optionClass;}

   /**
    * An id held by no option gives null, so callers must check the result.
    */
   public static MenuOption containing(int optionId) {
      for (MenuOption option : values()) {
         if (option.optionId == optionId) return option;
      }
      return null;
   }
   
   /**
    * Compares Class objects by reference; passing null returns SHOW_SUBMENU, the only option whose
    * class is null.
    */
   public static MenuOption containing(Class optionClass) {
      for (MenuOption option : values()) {
         if (option.optionClass == optionClass) return option;
      }
      return null;
   }

}
