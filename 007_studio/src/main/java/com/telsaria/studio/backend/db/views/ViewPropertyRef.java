/*
 * Records where a view property sits: the view it belongs to and the owner holding it, which is
 * the view itself for a top-level property or the parent property for a nested one.
 */
package com.telsaria.studio.backend.db.views;

import com.telsaria.studio.backend.AppLock;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.View.Property;

public class ViewPropertyRef {
    private final View view;
    final Object owner;
    final Property property;

    public ViewPropertyRef(View view, Object owner, Property property) {
        this.view = view;
        this.owner = owner;
        this.property = property;
    }

    public Object getOwner() {
        return owner;
    }

    public Property getProperty() {
        return property;
    }

    public View getView() {
        return view;
    }

    /**
     * Removal runs through the given lock's execute; the cast expects execute to return the task's
     * Boolean result unchanged.
     */
    public boolean removeProperty(AppLock callableExecutor) {
        return (Boolean) callableExecutor.execute(new RemovePropertyTask(this));
    }
}
