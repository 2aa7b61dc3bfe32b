/*
 * Seven distinct int codes, 200 through 206, held as shared constants; keeping them distinct stops
 * one code being mistaken for another.
 */
package com.calvoria.android.wamo.enums;

public abstract class RequestCodes {

   public static final int PROVIDE_CROPPED_PICTURE = 200;
   public static final int SELECT_PICTURE = 201;
   public static final int SHOW_FOLLOWERS = 202;
   public static final int SHOW_FOLLOWING = 203;
   public static final int ASSIGN_ITEM_TO_LISTS = 204;
   public static final int ASSIGN_LIST_TO_USERS = 205;
   public static final int GRAB_ITEM = 206;

}
