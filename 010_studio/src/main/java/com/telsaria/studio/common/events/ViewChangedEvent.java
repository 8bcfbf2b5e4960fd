/*
 * Mutable event holding one View, readable through the getter and replaceable through the setter.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.View;

public class ViewChangedEvent {
    private View view;

    public ViewChangedEvent(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }
}
