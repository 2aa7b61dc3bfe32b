/*
 * Five ratings, each bundling a one-character identifier that the JSON serializers read and write,
 * a display name, a counter name, two drawable resource ids and a button container view id.
 * INDIFFERENT uses 0 for all three resource ids and "missing" for both names.
 */
package com.calvoria.android.wamo.enums;

import com.calvoria.android.wamo.R;

public enum Rating {
   LOVE('L', R.drawable.love_list_icon, "lovers", "Love", R.drawable.love_lists, R.id.love_button_container),
   HATE('H', R.drawable.hate_list_icon, "haters", "Hate", R.drawable.hate_lists, R.id.hate_button_container),
   WANT('W', R.drawable.want_list_icon, "wanters", "Want", R.drawable.want_lists, R.id.want_button_container),
   NEED('N', R.drawable.need_list_icon, "needers", "Need", R.drawable.need_lists, R.id.need_button_container),
   /**
    * Its identifier 'I' still round-trips through RatingSerializer and RatingDeserializer like the
    * other four.
    */
   INDIFFERENT('I', 0, "missing", "missing", 0, 0);

   private final char identifier;
   private final String ratingName;
   private final int imageResourceId;
   private final String ratingCounterName;
   private final int iconResourceId;
   private final int buttonContainerId;

   /**
    * Parameter order differs from field order: the counter name comes before the display name, so
    * for LOVE "lovers" is the counter name and "Love" the display name; swapping them in a
    * constant would swap both labels.
    */
   private Rating(char identifier, int imageResourceId, String ratingCounterName, String ratingName,
         int iconResourceId, int buttonContainerId) {
      this.identifier = identifier;
      this.imageResourceId = imageResourceId;
      this.ratingCounterName = ratingCounterName;
      this.ratingName = ratingName;
      this.iconResourceId = iconResourceId;
      this.buttonContainerId = buttonContainerId;
   }

   /**
    * A char; the serializers turn it into a one-letter string with String.valueOf.
    */
   public char getIdentifier() {
      return identifier;
   }

   public String getRatingName() {
      return ratingName;
   }

   public int getImageResourceId() {
      return imageResourceId;
   }

   public String getRatingCounterName() {
      return ratingCounterName;
   }

   public int getIconResourceId() {
      return iconResourceId;
   }

   public int getButtonContainerId() {
      return buttonContainerId;
   }
}
