/*
 * Shows users in row_person rows with tick, untick and button callbacks, and marks a row as
 * checked when the user's id appears in checkedListIds.
 */
package com.calvoria.android.wamo.activities.adapters;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Inject;
import com.calvoria.android.wamo.R;
import com.calvoria.android.wamo.activities.helpers.interfaces.IViewHelper;
import com.calvoria.android.wamo.entities.User;

import java.util.concurrent.Callable;

import roboguice.inject.ContextSingleton;

@SuppressLint("UseSparseArrays")
@ContextSingleton
public class ListCheckedUsersAdapter<T extends User> extends UsersAdapter<T> {

    /**
     * The ids of users shown as checked; it must not be null, because populateView loops over it.
     */
    private int[] checkedListIds;

    @Inject
    public ListCheckedUsersAdapter(PagedModelSource<T> modelSource, IViewHelper viewHelper, int[] checkedListIds,
        ObjectCallback<Object, Boolean> onTickCallback, ObjectCallback<Object, Boolean> onUnTickCallback, Callable<Void> buttonCallback) {

        super(modelSource, viewHelper, onTickCallback, onUnTickCallback, buttonCallback, false);

        this.checkedListIds = checkedListIds;
    }

    @Override
    protected View populateView(final T user, View view, final ViewGroup parent) {
        // A linear scan over the ids; for example, with ids {4, 9} a user whose id is 9 is shown
        // checked and one whose id is 5 is not.
        boolean isChecked = false;
        for(int id : checkedListIds) {

            if (user.getId() == id)
                isChecked = true;
        }

        return viewHelper.populateUserView(R.layout.row_person, user, isChecked, onTickCallback, onUnTickCallback, buttonCallback, view);
    }
}
