/*
 * Associates a Screen with a source object. Both are fixed at construction and have no setters.
 * The constructor takes the view first and the source second.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Screen;

/**
 * Associates a particular source with a view model.
 */
public class ViewEntry {

    private Screen view;
    private Object source;

    public ViewEntry(Screen view, Object source) {
        this.view = view;
        this.source = source;
    }

    public Screen getView() {
        return view;
    }

    public Object getSource() {
        return source;
    }
}
