/*
 * Routes slash-separated deep links to handlers registered by name in a static map shared across
 * the whole process. The segment after the first slash selects the handler, which receives the
 * remaining segments; registering a name again replaces the earlier handler.
 */
package com.calvoria.android.wamo.activities.helpers;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class DeepLinkHelper {

    static HashMap<String, Handler> handlers = new HashMap<>();

    public static void handleDeepLink(String deepLink, Context context) {
        if (handlers.size() == 0) return;
        List<String> components = getComponents(deepLink);
        if (components.size() == 0) return;
        // Unknown names are ignored, and the chosen handler receives the list without its own
        // name.
        String handlerName = components.remove(0);
        Handler handler = handlers.get(handlerName);
        if (handler != null) {
            handler.handleComponents(components, context);
        }
    }

    public static void registerHandler(String name, Handler handler) {
        handlers.put(name, handler);
    }

    @NonNull
    private static List<String> getComponents(String deepLink) {
        ArrayList<String> components = new ArrayList<>(Arrays.asList(deepLink.split("/")));
        // Drops whatever comes before the first slash: "/item/42" splits into ["", "item", "42"]
        // and becomes [item, 42], while a link with no slash leaves an empty list.
        components.remove(0);
        return components;
    }

    public interface Handler {
        void handleComponents(List<String> components, Context context);
    }
}
