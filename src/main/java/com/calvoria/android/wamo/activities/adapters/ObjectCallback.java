/*
 * Callback that takes one object of type T and returns a V; it may throw.
 */
package com.calvoria.android.wamo.activities.adapters;

abstract public class ObjectCallback<T, V> {
    abstract public V call(T object) throws Exception;
}
