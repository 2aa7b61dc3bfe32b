package com.calvoria.android.wamo.activities.loaders;

/**
 * Implemented by classes that create a loader for a given list type id.
 */
public interface LoaderCreator {
    /**
     * listTypeUId identifies which loader to create.
     */
    void createLoader(int listTypeUId);
}
