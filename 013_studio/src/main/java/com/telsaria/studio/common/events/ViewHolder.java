/*
 * Holds one Screen reference, set at construction and replaceable through setView, with null
 * accepted as is.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Screen;

/**
 * Holds a reference to a {@link Screen}.
 */
public class ViewHolder {

    private Screen view;

    public ViewHolder(Screen view) {
        this.view = view;
    }

    public Screen getView() {
        return view;
    }

    public void setView(Screen view) {
        this.view = view;
    }
}
