/*
 * Converts childrenCaptionWidth between the attribute string, a SizeValue, and the width and units
 * held by a HasChildrenCaptionWidth component, with SIZE_UNDEFINED as its default. Every string
 * goes through ComponentSizeUtils.getValidSizeValue with an empty list of extra accepted values.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.sd.layout.ComponentSizeUtils;
import com.telsaria.studio.ui.sd.layout.gui.HasChildrenCaptionWidth;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Collections;

/**
 * Property processor for children caption width in xml descriptors
 */
public class ChildrenCaptionWidthProperty extends ComponentProperty implements SizeProperty {

    public ChildrenCaptionWidthProperty() {
        super("childrenCaptionWidth", Type.OBJECT, SizeValue.SIZE_UNDEFINED,
                HasChildrenCaptionWidth.class);
    }

    @Override
    public SizeValue fromXml(XmlTag tag) {
        String s = tag.getAttributeValue(getProperty());
        if (!Strings.isNullOrEmpty(s)) {
            return ComponentSizeUtils.getValidSizeValue(s, Collections.emptyList());
        }
        // A missing or empty attribute yields null, so fromXml in ComponentModel stores nothing
        // for this property.
        return null;
    }

    @Override
    protected void _toXml(XmlTag tag, Object value) {
        if (value != null) {
            // The stored value is parsed as a string; if it does not parse as a size, no attribute
            // is written.
            SizeValue sizeValue = ComponentSizeUtils.getValidSizeValue((String) value, Collections.emptyList());
            if (sizeValue == null) {
                return;
            }
            tag.setAttribute(getProperty(), sizeValue.getStringValue());
        }
    }

    @Override
    public Object getValue(Component component) {
        HasChildrenCaptionWidth hasWidth = (HasChildrenCaptionWidth) component;
        return new SizeValue(hasWidth.getChildrenCaptionWidth(), hasWidth.getChildrenCaptionUnits());
    }

    @Override
    public void setValue(Component component, Object value) {
        HasChildrenCaptionWidth hasWidth = (HasChildrenCaptionWidth) component;
        if (value instanceof SizeValue) {
            hasWidth.setChildrenCaptionWidth(((SizeValue) value).getSize(), ((SizeValue) value).getSizeUnits());
        } else if (value instanceof String || value == null) {
            final SizeValue sizeValue = ComponentSizeUtils.getValidSizeValue((String) value, Collections.emptyList());
            if (sizeValue == null) {
                throw new IllegalArgumentException(ComponentSizeUtils.createValidationErrorMessage());
            }
            hasWidth.setChildrenCaptionWidth(sizeValue.getSize(), sizeValue.getSizeUnits());
        }
    }
}
