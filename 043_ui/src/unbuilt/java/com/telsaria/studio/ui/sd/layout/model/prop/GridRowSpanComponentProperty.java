/*
 * Exposes how many rows a component spans in its parent EditableGridLayout, default 1, and stores
 * the value on the layout rather than the component. Writes require a span of at least 1 and, for
 * a GridLayout, no more than its row count. The XML attribute is converted from its string form to
 * an Integer.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.impl.GridLayout;
import com.telsaria.studio.ui.sd.layout.layouts.EditableGridLayout;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

public class GridRowSpanComponentProperty extends LayoutComponentProperty {
    public GridRowSpanComponentProperty() {
        super("rowspan", 1, EditableGridLayout.class);
    }

    @Override
    public Object getValue(Component component) {
        if (component.getParent() != null && component.getParent() instanceof EditableGridLayout) {
            return ((EditableGridLayout) component.getParent()).getComponentRowSpan(component);
        }
        return null;
    }

    @Override
    public void setValue(Component component, Object value) {
        if (component != null) {
            Object parent = component.getParent();
            if (parent instanceof EditableGridLayout) {
                EditableGridLayout layout = ((EditableGridLayout) parent);
                // A non-numeric value makes parseInt throw NumberFormatException.
                int newRowSpan = Integer.parseInt(value.toString());
                if (newRowSpan < 1) {
                    throw new IllegalArgumentException("Minimum value for rowspan - 1");
                }
                // The upper bound is checked only for GridLayout parents: a span of 4 in a 3-row
                // grid is refused.
                if (layout instanceof GridLayout) {
                    if (newRowSpan > layout.getRows()) {
                        throw new IllegalArgumentException("Rowspan can`t be greater GridLayout`s rows count");
                    }
                }
                layout.setComponentRowSpan(component, newRowSpan);
            }
        }
    }

    @Override
    public Integer fromXml(XmlTag root) {
        // A missing attribute stays null; otherwise Integer.valueOf parses the string.
        String str = (String) super.fromXml(root);
        if (str == null) {
            return null;
        } else {
            return Integer.valueOf(str);
        }
    }
}
