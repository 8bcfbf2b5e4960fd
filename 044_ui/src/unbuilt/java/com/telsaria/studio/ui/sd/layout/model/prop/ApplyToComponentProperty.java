/*
 * Builds the options for a Filter's applyTo attribute. It walks the nearest Layout above the
 * filter depth-first and collects the non-empty component ids of every Table inside it, nested
 * containers included. Values outside that list may still be entered, and an unset value reads as
 * the empty string.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.Filter;
import com.telsaria.studio.ui.sd.layout.gui.impl.Layout;
import com.telsaria.studio.ui.sd.layout.gui.impl.Table;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.HasComponents;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import net.sf.practicalxml.internal.StringUtils;

/**
 * Attribute "applyTo" of a Filter.
 * Offers the ids of all tables found in the root layout.
 */
public class ApplyToComponentProperty extends StringComponentProperty {

    private static final long serialVersionUID = 4129781297921895990L;

    public ApplyToComponentProperty() {
        super("applyTo", null, Filter.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.NON_STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        // TreeMap sorts the ids with the blank entry first and keeps one entry per id.
        Map<Object, String> options = new TreeMap<>();
        options.put("", "");

        Layout root = getRootLayout(component);

        // A filter with no Layout ancestor gets only the blank option.
        if (root != null) {
            putAllComponentIds(options, root);
        }

        return options;
    }

    @Override
    protected String getStringValue(Component component) {
        return Strings.nullToEmpty(super.getStringValue(component));
    }

    private void putAllComponentIds(Map<Object, String> options, ComponentContainer container) {
        for (Iterator<Component> it = container.iterator(); it.hasNext(); ) {
            Component component = it.next();
            //recursion for layout
            if (component instanceof ComponentContainer) {
                // Containers are descended into and are still checked as tables, so a Table that
                // is also a ComponentContainer contributes both the ids nested in it and its own.
                putAllComponentIds(options, (ComponentContainer) component);
            }
            if (component instanceof Table) {
                String id = ((Table) component).getComponentId();
                if (!StringUtils.isEmpty(id)) {
                    options.put(id, id);
                }
            }
        }

    }

    private Layout getRootLayout(Component component) {
        // Only ancestors are examined: the component itself is never returned even if it is a
        // Layout, and null comes back when no Layout is found.
        HasComponents parent = component.getParent();
        //get the nearest enclosing layout
        if (parent != null && !(parent instanceof Layout)) {
            return getRootLayout(parent);
        }
        return (Layout) parent;
    }
}
