/*
 * Ordered help pages of title and body text, walked by ordinal with wrap-around at both ends. The
 * first and last constants are resolved from ordinals when the class loads, isFirst and isLast
 * compare against those same ordinals, and previous and next step one place through withOrdinal.
 * page gives a one-based position as text for display.
 */
package com.calvoria.android.wamo.enums;

public enum Hint {

   HOME("Home",
         "This is your starting point. \u2018Be Inspired\u2019 shows new brands, things Wamo loves, challenge entries and items people share. \u2018My Wamo\u2019 shows items from brands and people you are following."),

   CHALLENGES("Challenges and Rewards",
         "Wamo challenges are unique \u2013 there\u2019s something for everyone. Enter to win prizes from fantastic brands and get vouchers and offers too! It\u2019s easy to enter and there are winners every day!"),

   GRAB("Grab something",
         "Grab pictures and add them to lists by taking a photo, adding from your camera roll or grab something straight from the web! It's easy and fun to share the things you love!"),

   CONNECTIONS("Connections and Profile",
         "You can follow people in Wamo, invite people to Wamo and you can also recommend things to your friends in Wamo! It\u2019s easy to search for and follow people and brands."),

   LISTS("Lists",
         "Your place to organise your stuff - things you tag as Love, Hate, Want and Need are collected here. You can create your own lists to share with everyone, just your friends on Wamo or keep them to yourself.");

   private static final int firstOrdinal = 0;
   /**
    * Calling values() here works because enum constants are initialised before other static
    * fields; with five constants this is 4.
    */
   private static final int lastOrdinal = Hint.values().length - 1;

   public static final Hint first = Hint.withOrdinal(firstOrdinal);

   public static final Hint last = Hint.withOrdinal(lastOrdinal);

   public final String title;
   public final String text;

   Hint(String title, String text) {
      this.title = title;
      this.text = text;
   }

   /**
    * Any ordinal outside 0 to 4 throws ArrayIndexOutOfBoundsException; values() returns a fresh
    * array copy on each call.
    */
   public static Hint withOrdinal(int ordinal) { return Hint.values()[ordinal]; }

   public Boolean isFirst() { return ordinal() == firstOrdinal; }

   public Boolean isLast() { return ordinal() == lastOrdinal; }

   public Hint previous() {
      int newOrdinal = ordinal() - 1;
      // Wraps backwards, so previous of HOME (ordinal 0) becomes LISTS (ordinal 4).
      if (newOrdinal < 0) newOrdinal = lastOrdinal;
      return withOrdinal(newOrdinal);
   }

   public Hint next() {
      int newOrdinal = ordinal() + 1;
      // Wraps forwards, so next of LISTS (ordinal 4) becomes HOME (ordinal 0).
      if (newOrdinal > lastOrdinal) newOrdinal = firstOrdinal;
      return withOrdinal(newOrdinal);
   }

   public String page() {
      // One-based, so HOME gives "1" and LISTS gives "5".
      return String.valueOf(ordinal() + 1);
   }
}
