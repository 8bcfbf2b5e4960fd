package com.telsaria.studio.ui.sd.layout.model.prop.value;

import org.w3c.dom.Element;

/**
 * A "formatter" element. Its class and any other settings are attributes only.
 */
public class FormatterValue extends ValueModel {

    public static final String CLASS = "class";

    public FormatterValue() {
        this.xmlName = "formatter";
    }

    @Override
    protected void readChildren(Element element) {
    }

    /**
     * The formatter class attribute, or null when none is set.
     */
    @Override
    public String toString() {
        return getPropertyValue(CLASS);
    }
}
