/*
 * Change-tracking event for a View with a persisted flag; the two-argument constructor leaves it
 * false, and a setter can change it later.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.View;

public class ViewEvent extends ChangeTrackingEvent<View> {

    private boolean persisted;

    public ViewEvent(View object, Object source) {
        super(object, source);
    }

    public ViewEvent(View object, Object source, boolean persisted) {
        super(object, source);
        this.persisted = persisted;
    }

    public boolean getPersisted() {
        return persisted;
    }

    public void setPersisted(boolean persisted) {
        this.persisted = persisted;
    }
}
