/*
 * Edits a component's alignment, held as an integer bit mask and written to XML as the name that
 * ComponentHelper's mapping gives for that mask. The options are the mask keys in mapping order
 * and are strict. The component-level validity check looks at the parent, which must be a GridRow
 * or a class the base property accepts. Setting a value stores a new Alignment on the GuiComponent
 * and marks an alignment-handling parent dirty so the layout redraws.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.gui.AlignNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridRow;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.Layout$AlignmentHandler;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Property for alignment.
 */
public class AlignComponentProperty extends LayoutComponentProperty {

    /**
     * LinkedHashMap keeps the mapping's own order, which is the order getOptions returns.
     */
    private Map<Object, String> options = new LinkedHashMap<>();

    public AlignComponentProperty() {
        // The base property applies to classes implementing Layout$AlignmentHandler, that is, to
        // the parents that lay out aligned children.
        super("align", 5, Layout$AlignmentHandler.class);
        options.putAll(ComponentHelper.getAlignmentBitMaskToStringMapping());
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Collection<Object> getOptions(Component parentComponent, Screen model) {
        return options.keySet();
    }

    public Map<Object, String> getOptionsMap() {
        return options;
    }

    @Override
    public boolean isValid(Component component) {
        // Alignment is shown on the child but applied by its parent, so an orphan component or one
        // marked AlignNotSupported is rejected.
        return (component instanceof GuiComponent)
                && component.getParent() != null
                && !AlignNotSupported.class.isAssignableFrom(component.getClass())
                && (component.getParent() instanceof GridRow || super.isValid(component.getParent().getClass()));
    }

    @Override
    public boolean isValid(Class componentClass) {
        // The class-level check is looser: any GuiComponent not marked AlignNotSupported passes,
        // as does any class the base accepts.
        return super.isValid(componentClass)
                || (GuiComponent.class.isAssignableFrom(componentClass)
                && !AlignNotSupported.class.isAssignableFrom(componentClass));
    }

    @Override
    public Object getValue(Component component) {
        // The value is the bit mask, which matches the option keys, while getStringValue returns
        // the Alignment's own text.
        return ((GuiComponent) component).getAlign().getBitMask();
    }

    @Override
    protected String getStringValue(Component component) {
        return ((GuiComponent) component).getAlign().toString();
    }

    @Override
    public void setValue(Component component, Object value) {
        // Null and "" are ignored, and the value's text is parsed as an int, so a non-numeric
        // value throws NumberFormatException.
        if (component instanceof GuiComponent && value != null && !"".equals(value)) {
            ((GuiComponent) component).setAlign(new Alignment(Integer.parseInt(value.toString())));
            // layout is responsible for reflecting this property
            if (component.getParent() instanceof Layout$AlignmentHandler) {
                ((AbstractComponent) component.getParent()).markAsDirtyRecursive();
            }
        }
    }

    @Override
    public void _toXml(XmlTag xmlTag, Object value) {
        // An empty value goes to the base writer unchanged. Otherwise the mask is looked up by
        // name, and a mask absent from the mapping passes null.
        if (Strings.isNullOrEmpty(value.toString())) {
            super._toXml(xmlTag, value);
        }
        else {
            Integer bitmask = Integer.valueOf(value.toString());
            super._toXml(xmlTag, options.get(bitmask));
        }
    }

    @Override
    public Integer fromXml(XmlTag xmlAttr) {
        // Reverse lookup by a linear scan of the mapping; an absent attribute or an unknown name
        // gives null.
        String value = (String) super.fromXml(xmlAttr);
        for (Map.Entry<Object, String> entry : options.entrySet()) {
            if (entry.getValue().equals(value)) {
                return (Integer) entry.getKey();
            }
        }
        return null;
    }
}
