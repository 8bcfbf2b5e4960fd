package com.telsaria.studio.ui.sd.layout.components;

import com.vaadin.ui.TextField;

/**
 * TextField subclass that adds no behaviour; it marks the text part of a composite design-time
 * component.
 */
public class InternalTextField extends TextField {

    public InternalTextField() {
    }

    public InternalTextField(String caption) {
        super(caption);
    }
}
