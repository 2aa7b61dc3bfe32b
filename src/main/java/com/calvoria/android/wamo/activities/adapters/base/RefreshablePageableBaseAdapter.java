/*
 * Abstract base joining Android's BaseAdapter with IRefreshablePagedList's refresh and total
 * contract; it adds no members.
 */
package com.calvoria.android.wamo.activities.adapters.base;

import android.widget.BaseAdapter;

import com.calvoria.android.wamo.activities.adapters.interfaces.IRefreshablePagedList;

public abstract class RefreshablePageableBaseAdapter extends BaseAdapter implements IRefreshablePagedList {
}
