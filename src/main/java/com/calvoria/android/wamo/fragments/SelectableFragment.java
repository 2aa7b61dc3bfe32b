/*
 * Contract for a fragment that reports the ids of its selected entries as a set.
 */
package com.calvoria.android.wamo.fragments;

import java.util.HashSet;

public interface SelectableFragment {

    HashSet<Integer> getSelectedIds();
}
