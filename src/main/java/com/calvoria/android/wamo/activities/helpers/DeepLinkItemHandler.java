/*
 * Opens DeepLinkItemActivity for a deep link whose first remaining segment is an integer item id,
 * which is passed as the int extra "item_id".
 */
package com.calvoria.android.wamo.activities.helpers;

import android.content.Context;
import android.content.Intent;

import com.calvoria.android.wamo.activities.DeepLinkItemActivity;
import com.calvoria.android.wamo.services.interfaces.IItemService;

import java.util.List;

public class DeepLinkItemHandler implements DeepLinkHelper.Handler {
    protected IItemService itemService;

    @Override
    public void handleComponents(List<String> components, Context context) {
        // An empty list opens nothing.
        if (components.size() > 0) {
            // A first remaining segment that is not an integer opens nothing.
            int itemId;
            try {
                itemId = Integer.parseInt(components.get(0));
            } catch (NumberFormatException e) {
                return;
            }
            Intent intent = new Intent(context, DeepLinkItemActivity.class);
            // Later segments are ignored, so [42, extra] opens item 42.
            intent.putExtra("item_id", itemId);
            context.startActivity(intent);
        }
    }
}
