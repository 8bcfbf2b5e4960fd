/*
 * Exposes a component's alignment as an integer bitmask, choosing strictly among the keys of a
 * bitmask-to-label map taken from ComponentHelper. Values are read and written through
 * GuiComponent.getAlign and setAlign. XML holds the label, so _toXml maps a bitmask to its label
 * and fromXml maps a label back to its bitmask.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.gui.AlignNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridRow;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.OptionsWithPresentationProperty;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.Layout.AlignmentHandler;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class AlignComponentProperty extends LayoutComponentProperty implements
        OptionsWithPresentationProperty {

    public static final String ALIGN_PROPERTY = "align";

    /**
     * Keys are bitmasks and values are their labels. LinkedHashMap keeps the helper's order for
     * getOptions and getOptionsMap.
     */
    private Map<Object, String> options = new LinkedHashMap<>();

    public AlignComponentProperty() {
        super(ALIGN_PROPERTY, 5, AlignmentHandler.class);
        options.putAll(ComponentHelper.getAlignmentBitMaskToStringMapping());
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }
    @Override
    public Collection<Object> getOptions(Component component, Screen screen) {
        return options.keySet();
    }
    @Override
    public Map<Object, String> getOptionsMap() {
        return options;
    }

    @Override
    public boolean isValid(Component component) {
        // Checks the parent rather than the component: it must be a GridRow, or its class must
        // pass LayoutComponentProperty's class check. That check is reached through super, so this
        // class's wider override is skipped. AlignNotSupported components are excluded.
        return component instanceof GuiComponent && component.getParent() != null && !AlignNotSupported.class.isAssignableFrom(component.getClass()) && (
                component.getParent() instanceof GridRow
                || super.isValid(component.getParent().getClass())
        );
    }

    @Override
    public boolean isValid(Class type) {
        // By class, any GuiComponent that is not AlignNotSupported also qualifies.
        return super.isValid(type) || (GuiComponent.class.isAssignableFrom(type) && !(AlignNotSupported.class.isAssignableFrom(type)));
    }

    @Override
    public Object getValue(Component component) {
        return Integer.valueOf(((GuiComponent) component).getAlign().getBitMask());
    }
    @Override
    protected String getStringValue(Component component) {
        return ((GuiComponent) component).getAlign().toString();
    }
    @Override
    public void setValue(Component component, Object value) {
        // Null or empty values are ignored. Anything else is parsed from its string form, so an
        // Integer and its decimal text give the same alignment.
        if (component instanceof GuiComponent && value != null && !"".equals(value)) {
            ((GuiComponent) component).setAlign(new Alignment(Integer.valueOf(value.toString())));
            Component parentComponent = component.getParent();
            // Marks an aligning parent and its children for repaint so the new alignment shows.
            if (parentComponent instanceof AlignmentHandler) {
                ((AbstractComponent) parentComponent).markAsDirtyRecursive();
            }
        }
    }
    @Override
    public void _toXml(XmlTag element, Object value) {
        if (value == null || Strings.isNullOrEmpty(value.toString())) {
            super._toXml(element, value);
        } else {
            // Converted to Integer because fromXml casts map keys to Integer. A number missing
            // from the map looks up null.
            Integer intValue = Integer.valueOf(value.toString());
            super._toXml(element, options.get(intValue));
        }
    }

    @Override
    public Integer fromXml(XmlTag element) {
        // Linear scan for the first entry whose label equals the stored text. An absent or unknown
        // label yields null.
        String result = (String) super.fromXml(element);
        for (Map.Entry<Object, String> entry : options.entrySet()) {
            if (entry.getValue().equals(result)) {
                return (Integer) entry.getKey();
            }
        }
        return null;
    }
}
