/*
 * Layout property "align", the alignment of a component inside its parent. It is held as a Vaadin
 * Alignment bit mask and shown and saved as the matching text from ComponentHelper's mask-to-text
 * mapping. Values are read from the parent's AlignmentHandler, or, for a component inside a
 * GridRow, from the grid one level above the row. They are written back through the parent's
 * setComponentAlignment. XML conversion uses the same options map in both directions, so attribute
 * text not in the map reads as null.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.gui.AlignNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridLayout;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridRow;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.Layout;

import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class AlignComponentProperty extends LayoutComponentProperty {
    /**
     * Insertion-ordered copy of the mask-to-text mapping, used as the editor options and for XML
     * lookups both ways.
     */
    private Map<Object, String> options = new LinkedHashMap<>();

    public AlignComponentProperty() {
        // The valid base class is Layout.AlignmentHandler, so the inherited class check is applied
        // to the parent's class.
        super("align", 5, Layout.AlignmentHandler.class);
        options.putAll(ComponentHelper.getAlignmentBitMaskToStringMapping());
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        return options;
    }

    @Override
    public boolean isValid(Component component) {
        // A component qualifies only if it has a parent and is not AlignNotSupported, and its
        // parent is either a GridRow or passes the inherited class check.
        return component != null && component.getParent() != null &&
                !AlignNotSupported.class.isAssignableFrom(component.getClass()) &&
                (component.getParent() instanceof GridRow ||
                super.isValid(component.getParent().getClass()));
    }

    @Override
    public boolean isValid(Class componentClass) {
        // Because && binds tighter than ||, a class that passes the base check is accepted even if
        // it is AlignNotSupported; any other class must be a GuiComponent not marked
        // AlignNotSupported.
        return super.isValid(componentClass) || GuiComponent.class.isAssignableFrom(componentClass)
                && !AlignNotSupported.class.isAssignableFrom(componentClass);
    }

    @Override
    public Object getValue(Component component) {
        if (component.getParent() instanceof Layout.AlignmentHandler) {
            return ((Layout.AlignmentHandler) component.getParent()).getComponentAlignment(component).getBitMask();
        } else if (component.getParent() instanceof GridRow) {
            // The row's parent is cast to GridLayout, whose alignment for the component supplies
            // the mask.
            GridLayout grid = (GridLayout) component.getParent().getParent();
            return grid.getComponentAlignment(component).getBitMask();
        }
        // Components under neither kind of parent report 0.
        return 0;
    }

    @Override
    protected String getStringValue(Component component) {
        if (component.getParent() instanceof Layout.AlignmentHandler) {
            // The text comes from the Alignment's toString, not from the options map, and is empty
            // for a GridRow parent.
            return "" + ((Layout.AlignmentHandler) component.getParent()).getComponentAlignment(component);
        }
        return "";
    }

    @Override
    public void setValue(Component component, Object value) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        if (component != null && component.getParent() instanceof Layout.AlignmentHandler &&
                value != null && !"".equals(value)) {
            Layout.AlignmentHandler layout = (Layout.AlignmentHandler) component.getParent();
            // The alignment is first reset to TOP_LEFT, then set from the value's text parsed as
            // an integer mask; text that is not an integer throws NumberFormatException.
            layout.setComponentAlignment(component, Alignment.TOP_LEFT);
            layout.setComponentAlignment(component, new Alignment(Integer.valueOf(value.toString())));
            ((AbstractComponent) layout).markAsDirtyRecursive();
        }
    }

    @Override
    public void _toXml(Element element, Object value, App app) {
        // Empty value text goes to the parent writer as is; otherwise the text is parsed as a mask
        // and replaced by its option label.
        if (Strings.isNullOrEmpty(value.toString())) {
            super._toXml(element, value, app);
        } else {
            Integer ordinal = Integer.valueOf(value.toString());
            String str = options.get(ordinal);
            super._toXml(element, str, app);
        }
    }

    @Override
    public Integer fromXml(Element element) {
        // The parent's fromXml yields the attribute text. The first option whose label equals that
        // text gives the mask; no match, or no text, returns null.
        String str = (String) super.fromXml(element);
        for (Map.Entry<Object, String> entry : options.entrySet()) {
            if (entry.getValue().equals(str)) {
                return (Integer) entry.getKey();
            }
        }
        return null;
    }
}
