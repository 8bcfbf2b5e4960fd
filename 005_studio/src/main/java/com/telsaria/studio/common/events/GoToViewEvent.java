package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.View;

/**
 * Requests navigation to the view's designer.
 */
public class GoToViewEvent {
    private final View view;

    public GoToViewEvent(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }
}
