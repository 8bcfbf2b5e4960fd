/*
 * Carries a View and its source; the view can be replaced with setView after construction, while
 * the source stays fixed.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.View;

public class ViewRemoveEvent {

    private View view;
    private Object source;

    public ViewRemoveEvent(View view, Object source) {
        this.view = view;
        this.source = source;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public Object getSource() {
        return source;
    }
}
