/*
 * Points at one view property together with its holder, a View or a parent Property, and the view
 * it sits in, so the property can later be removed.
 */
package com.telsaria.studio.backend.view.config;

import com.telsaria.studio.backend.AppLock;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.View.Property;

public class ViewPropertyRef {
    private final View view;
    final Object parent;
    final Property property;

    public ViewPropertyRef(View view, Object parent, Property property) {
        this.view = view;
        this.parent = parent;
        this.property = property;
    }

    public Object getParent() {
        return parent;
    }

    public Property getProperty() {
        return property;
    }

    public View getView() {
        return view;
    }

    /**
     * Runs the removal under the given lock and unboxes its Boolean result, which is true only
     * when a property was removed.
     */
    public boolean removeFromHolder(AppLock appLock) {
        return (Boolean) appLock.execute(new RemovePropertyTask(this));
    }
}
