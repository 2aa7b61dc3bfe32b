package com.calvoria.android.wamo.activities.loaders;

/**
 * Implemented by classes that create a loader for a given page.
 */
public interface LoaderCreator {
    /**
     * page identifies which loader to create.
     */
    void createLoader(int page);
}
