/*
 * A Window with convenience constructors that chain down to the two-argument form, passing null
 * for a missing caption or content.
 */
package com.telsaria.studio.ui.common.vaadin;

import com.vaadin.ui.Component;
import com.vaadin.ui.Window;

public class StudioWindow extends Window {

    public StudioWindow() {
        this(null);
    }

    public StudioWindow(String caption) {
        this(caption, null);
    }

    public StudioWindow(String caption, Component content) {
        super(caption, content);
    }
}
