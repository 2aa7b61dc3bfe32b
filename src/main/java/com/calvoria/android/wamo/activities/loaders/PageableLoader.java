package com.calvoria.android.wamo.activities.loaders;

/**
 * Any loader whose view renders a RETAINABLE LIST (that can be down-scrolled to) and
 * which retrieves the data from a service must implement this interface.
 */
public interface PageableLoader {
    /**
     * The page this loader fetches; it is fixed per instance.
     */
    public int getPage();

    /**
     * Total count reported by the service; it is 0 until a load has set it.
     */
    public int getTotal();
}
