/*
 * Lets a Filter name the table it applies to. It offers the ids of all Table components under the
 * nearest enclosing Layout as sorted, non-strict options, with "" first. The tree walk is
 * recursive and runs inside UiWrapper.runComponent, and a null stored value is shown as "".
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.Filter;
import com.telsaria.studio.ui.sd.layout.gui.impl.Layout;
import com.telsaria.studio.ui.sd.layout.gui.impl.Table;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.telsaria.studio.ui.util.UiWrapper;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.HasComponents;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import net.sf.practicalxml.internal.StringUtils;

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
    public Collection<Object> getOptions(Component parentComponent, Screen model) {
        Set<Object> datasources = new TreeSet<>();
        datasources.add("");
        Layout layout = getRootLayout(parentComponent);
        // Without an enclosing Layout, the only option offered is the empty string.
        if (layout != null) {
            UiWrapper.runComponent(parentComponent, () -> putAllComponentIds(datasources, layout));
        }
        return datasources;
    }

    @Override
    protected String getStringValue(Component component) {
        return Strings.nullToEmpty(super.getStringValue(component));
    }

    private void putAllComponentIds(Set<Object> options, ComponentContainer container) {
        Iterator componentIterator = container.iterator();
        while (componentIterator.hasNext()) {
            Component c = (Component) componentIterator.next();
            // Containers are descended first. A Table that is itself a container is both searched
            // and added, and the TreeSet absorbs any repeated id.
            if (c instanceof ComponentContainer) {
                putAllComponentIds(options, (ComponentContainer) c);
            }
            if (c instanceof Table) {
                String id = ((Table) c).getComponentId();
                // Tables with an empty or missing id cannot be referenced and are skipped.
                if (!StringUtils.isEmpty(id)) {
                    options.add(id);
                }
            }
        }
    }

    /**
     * Climbs parents and returns the first ancestor that is a Layout, or null when the chain ends
     * without one.
     */
    private Layout getRootLayout(Component component) {
        HasComponents parent = component.getParent();
        if (parent != null && !(parent instanceof Layout)) {
            return getRootLayout(parent);
        } else {
            return (Layout) parent;
        }
    }
}
