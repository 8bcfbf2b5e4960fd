/*
 * A NativeButton subclass whose two constructors only pass their arguments to NativeButton.
 */
package com.telsaria.studio.ui.sd.layout.components;

import com.vaadin.ui.NativeButton;

public class InternalNativeButton extends NativeButton {
    public InternalNativeButton() {
    }

    public InternalNativeButton(String caption) {
        super(caption);
    }
}
