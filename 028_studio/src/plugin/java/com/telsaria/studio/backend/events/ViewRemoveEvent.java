/*
 * Event holding a View and the source object; the view stays replaceable through setView after
 * construction, the source does not.
 */
package com.telsaria.studio.backend.events;

import com.telsaria.studio.backend.model.View;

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
