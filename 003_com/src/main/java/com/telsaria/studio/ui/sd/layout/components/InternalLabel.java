/*
 * A Label subclass whose two constructors only pass through to Label.
 */
package com.telsaria.studio.ui.sd.layout.components;

import com.vaadin.ui.Label;

public class InternalLabel extends Label {
    public InternalLabel() {
    }

    public InternalLabel(String content) {
        super(content);
    }
}
