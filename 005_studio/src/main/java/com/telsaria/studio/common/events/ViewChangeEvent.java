package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.View;

/**
 * Posted for a changed or, with isNew, a newly created view; change tracking is inherited from
 * ModelChangeEvent.
 */
public class ViewChangeEvent extends ModelChangeEvent<View> {
    private boolean isNew;

    public ViewChangeEvent(View object, Object source, boolean isNew) {
        this(object, source);
        this.isNew = isNew;
    }

    public ViewChangeEvent(View object, Object source) {
        super(object, source);
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }
}
