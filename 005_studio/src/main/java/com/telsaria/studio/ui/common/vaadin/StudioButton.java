package com.telsaria.studio.ui.common.vaadin;

import com.vaadin.server.Resource;
import com.vaadin.ui.Button;

/**
 * The Studio's button type: a plain Vaadin button with the constructors the Studio screens use
 * (caption, icon, caption and icon, caption and click listener).
 */
public class StudioButton extends Button {

    public StudioButton() {
        super();
    }

    public StudioButton(String caption) {
        super(caption);
    }

    public StudioButton(Resource icon) {
        super(icon);
    }

    public StudioButton(String caption, Resource icon) {
        super(caption, icon);
    }

    public StudioButton(String caption, ClickListener listener) {
        super(caption, listener);
    }
}
