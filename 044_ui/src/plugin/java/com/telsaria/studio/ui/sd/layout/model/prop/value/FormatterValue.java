/*
 * Holds a formatter element's attributes with no children; toString yields its class attribute, or
 * null when that attribute is absent.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.intellij.psi.xml.XmlTag;

public class FormatterValue extends ValueModel {

    public static final String CLASS = "class";

    public FormatterValue() {
        this.xmlName = "formatter";
    }

    @Override
    protected void readChildren(XmlTag rootTag) {
    }

    @Override
    public String toString() {
        return getPropertyValue(CLASS);
    }
}
