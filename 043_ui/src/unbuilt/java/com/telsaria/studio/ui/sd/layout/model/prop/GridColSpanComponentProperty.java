/*
 * Exposes how many columns a component spans in its parent EditableGridLayout, default 1. The
 * value is read from and written to the parent layout, not the component, and writes are checked
 * against the range from 1 to the layout's column count.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.util.NamingUtil;
import com.telsaria.studio.ui.sd.layout.gui.HasClassName;
import com.telsaria.studio.ui.sd.layout.layouts.EditableGridLayout;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;

public class GridColSpanComponentProperty extends LayoutComponentProperty {
    public GridColSpanComponentProperty() {
        super("colspan", 1, EditableGridLayout.class);
    }

    @Override
    public Object getValue(Component component) {
        if (component.getParent() != null && component.getParent() instanceof EditableGridLayout) {
            return ((EditableGridLayout) component.getParent()).getComponentColSpan(component);
        }
        return null;
    }

    @Override
    public void setValue(Component component, Object value) {
        if (component == null) {
            return;
        }
        HasComponents parent = component.getParent();
        // Outside an editable grid the call does nothing.
        if (parent instanceof EditableGridLayout) {
            // A non-numeric value makes parseInt throw NumberFormatException.
            int newColSpan = Integer.parseInt(value.toString());
            if (newColSpan < 1) {
                throw new IllegalArgumentException("Minimum value for colspan - 1");
            }
            EditableGridLayout layout = (EditableGridLayout) parent;
            String layoutName = NamingUtil.getShortClassName(((HasClassName) layout).getClassQualifiedName());
            // In a 3-column layout, for example, a span of 4 is refused, and the message names the
            // layout by its short class name.
            if (newColSpan > layout.getColumns()) {
                throw new IllegalArgumentException("Colspan can`t be greater than " + layoutName + "`s columns count");
            }
            layout.setComponentColSpan(component, newColSpan);
        }
    }

    @Override
    public Integer fromXml(XmlTag root) {
        // The inherited parse yields the raw string. An absent value stays null; otherwise it is
        // converted, so a non-numeric attribute throws.
        String str = (String) super.fromXml(root);
        if (str == null) {
            return null;
        } else {
            return Integer.valueOf(str);
        }
    }
}
