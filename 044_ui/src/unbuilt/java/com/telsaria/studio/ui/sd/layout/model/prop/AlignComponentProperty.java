/*
 * Edits a component's alignment within its parent layout; the value is held as the parent's
 * Alignment bit mask and written to XML as its name. The fixed bit-mask-to-name table from
 * ComponentHelper serves as the strict option list and as the lookup for _toXml and fromXml.
 * Reading and writing work only when the parent is an AlignmentHandler or a GridRow; for a
 * GridRow, its grid layout holds the alignment.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.gui.AlignNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridRow;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.Layout.AlignmentHandler;

import java.util.LinkedHashMap;
import java.util.Map;

public class AlignComponentProperty extends LayoutComponentProperty {

    /**
     * Insertion order of ComponentHelper's mapping is kept, and getOptions hands out this same
     * instance.
     */
    private Map<Object, String> options = new LinkedHashMap<>();

    public AlignComponentProperty() {
        super("align", 5, AlignmentHandler.class);
        options.putAll(ComponentHelper.getAlignmentBitMaskToStringMapping());
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, com.telsaria.studio.backend.model.Screen screen) {
        return options;
    }

    @Override
    public boolean isValid(Component component) {
        // A component qualifies only when it has a parent, does not implement AlignNotSupported,
        // and sits in a GridRow or in a parent whose class the base check accepts.
        return component != null && component.getParent() != null
                && !AlignNotSupported.class.isAssignableFrom(component.getClass())
                && ((component.getParent() instanceof GridRow)
                    || super.isValid(component.getParent().getClass()));
    }

    @Override
    public boolean isValid(Class type) {
        // && binds tighter than ||, so any GuiComponent type that is not AlignNotSupported
        // qualifies even when the base check rejects it.
        return super.isValid(type)
                || GuiComponent.class.isAssignableFrom(type) && !AlignNotSupported.class.isAssignableFrom(type);
    }

    @Override
    public Object getValue(Component component) {
        // we can get alignment only if component is in parent
        if (component.getParent() instanceof AlignmentHandler) {
            Alignment alignment = ((AlignmentHandler) component.getParent()).getComponentAlignment(component);
            return alignment.getBitMask();
        } else if (component.getParent() instanceof GridRow) {
            Alignment alignment = ((GridRow) component.getParent()).getGridLayout().getComponentAlignment(component);
            return alignment.getBitMask();
        }
        // Without an aligning parent the value is 0 rather than null.
        return 0;
    }

    @Override
    protected String getStringValue(Component component) {
        // we can get alignment only if component is in parent
        if (component.getParent() instanceof AlignmentHandler) {
            Alignment alignment = ((AlignmentHandler) component.getParent()).getComponentAlignment(component);
            return alignment + "";
        }
        // A component in a GridRow also gets the empty string here, since only an AlignmentHandler
        // parent is read.
        return "";
    }

    @Override
    public void setValue(Component component, Object value) {
        // ignore
        if ((component == null) || !(component.getParent() instanceof AlignmentHandler
                || component.getParent() instanceof GridRow)
                || (value == null) || ("".equals(value))) {
            return;
        }
        final AlignmentHandler ah = (component.getParent() instanceof AlignmentHandler)
                ? (AlignmentHandler) component.getParent()
                : (AlignmentHandler) ((GridRow) component.getParent()).getGridLayout();
        ah.setComponentAlignment(component, Alignment.TOP_LEFT);
        // Integer.parseInt needs the value's text to be a decimal bit mask; a name taken from
        // options would throw NumberFormatException.
        ah.setComponentAlignment(component, new Alignment(Integer.parseInt(value.toString())));
        ((AbstractComponent) ah).markAsDirtyRecursive(); // re-draw
    }

    @Override
    public void _toXml(XmlTag tag, Object value) {

        if (Strings.isNullOrEmpty(value.toString())) {
            super._toXml(tag, value);
        } else {
            // The bit mask is looked up by Integer key, so a value outside the table passes null
            // to super._toXml.
            Integer i = Integer.valueOf(value.toString());
            super._toXml(tag, options.get(i));
        }
    }

    @Override
    public Integer fromXml(XmlTag tag) {
        String value = (String) super.fromXml(tag);

        // Reverse lookup by name; a name not in the table returns null.
        for (Map.Entry<Object, String> entry : options.entrySet()) {
            if (entry.getValue().equals(value)) {
                return (Integer) entry.getKey();
            }
        }
        return null;
    }
}
