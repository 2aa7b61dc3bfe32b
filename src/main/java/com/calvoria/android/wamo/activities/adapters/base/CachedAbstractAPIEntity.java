package com.calvoria.android.wamo.activities.adapters.base;

import com.calvoria.android.wamo.entities.base.AbstractAPIEntity;

/**
 * Pairs an API entity with the page number it came from and a selection flag, which starts false.
 */
public class CachedAbstractAPIEntity {
    public int page;
    public AbstractAPIEntity entity;
    public boolean selected;

    public CachedAbstractAPIEntity(int page, AbstractAPIEntity entity) {
        this.page = page;
        this.entity = entity;
    }
}
