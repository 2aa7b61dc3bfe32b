/*
 * String constants that serve as keys, so code that stores a value and code that reads it back
 * refer to the same name. Each value is the lower-case form of its constant's name.
 */
package com.calvoria.android.wamo.enums;

public abstract class IntentDataKeys {

   public static final String IMAGE_URL = "image_url";

   /**
    * Every value here is distinct; giving two constants the same string would make them read and
    * overwrite the same entry.
    */
   public static final String ITEM = "item";
   public static final String ITEM_ID = "item_id";
   public static final String ITEM_TITLE = "item_title";
   public static final String ALERT_MESSAGE = "alert_message";
   public static final String USER = "user";
   public static final String LIST = "list";
   public static final String RECOMMEND = "recommend";

   public static final String CHALLENGE = "challenge";
   public static final String MY_REWARD = "my_reward";

   public static final String TASK = "task";
   public static final String COMMAND = "command";

   public static final String DEEP_LINKING_PATH = "deep_linking_path";
   public static final String FEATURED_TYPE_ID = "featured_type_id";

   public static final String ACTIVITY_MODE = "activity_mode";
   public static final String WEB_ADDRESS = "web_address";

   public static final String RATING = "rating";
   public static final String CROPPED_IMAGE = "cropped_image";
   public static final String MAX_WIDTH = "max_width";
   public static final String MAX_HEIGHT = "max_height";

   public static final String SCROLL_TO_LAST_COMMENT = "scroll_to_last_comment";
}
