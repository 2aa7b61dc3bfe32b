/*
 * Stand-in for com.android.internal.util.Predicate, Android's hidden one-method interface that
 * Fresco 0.9.0 uses and that the SDK 35 android-all jar no longer has.
 */
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
