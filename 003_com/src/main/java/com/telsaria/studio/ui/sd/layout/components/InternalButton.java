/*
 * A Button subclass whose two constructors only pass through to Button.
 */
package com.telsaria.studio.ui.sd.layout.components;

import com.vaadin.ui.Button;

public class InternalButton extends Button {

    public InternalButton() {
    }

    public InternalButton(String caption) {
        super(caption);
    }
}
