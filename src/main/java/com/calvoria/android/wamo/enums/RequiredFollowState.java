/*
 * Maps a Boolean to FOLLOW or UNFOLLOW; a null argument throws on unboxing.
 */
package com.calvoria.android.wamo.enums;

public enum RequiredFollowState {
   FOLLOW, UNFOLLOW;

   public static RequiredFollowState follow(Boolean follow) {
      return follow ? FOLLOW : UNFOLLOW;
   }
}
