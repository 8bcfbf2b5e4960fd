/*
 * String property for filters that names a table to apply to. Its non-strict options list an empty
 * entry plus the id of every Table nested anywhere under the nearest enclosing layout. The options
 * are sorted by id, and an unset value reads as an empty string.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.Filter;
import com.telsaria.studio.ui.sd.layout.gui.impl.Layout;
import com.telsaria.studio.ui.sd.layout.gui.impl.Table;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import net.sf.practicalxml.internal.StringUtils;

public class ApplyToComponentProperty extends StringComponentProperty {

    private static final long serialVersionUID = 4129781297921895990L;

    public ApplyToComponentProperty() {
        // There is no default, and the property is valid only on Filter components.
        super("applyTo", null, Filter.class);
    }

    @Override
    public OptionsType getOptionsType() {
        // NON_STRICT lets the user type an id that is not in the list.
        return OptionsType.NON_STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        Map<Object, String> result = new TreeMap<>();
        result.put("", "");
        Layout root = getRootLayout(component);
        if (root != null) {
            putAllComponentIds(result, root);
        }
        return result;
    }

    @Override
    protected String getStringValue(Component component) {
        return Strings.nullToEmpty(super.getStringValue(component));
    }

    private void putAllComponentIds(Map<Object, String> map, ComponentContainer container) {
        for (Iterator<Component> it = container.iterator(); it.hasNext();) {
            Component component = it.next();

            // Containers are searched depth-first before the component itself is checked, so
            // tables at any depth are found.
            if (component instanceof ComponentContainer)
                putAllComponentIds(map, (ComponentContainer) component);

            if (component instanceof Table) {
                String id = ((Table)component).getComponentId();
                // Tables without an id are left out.
                if (!StringUtils.isEmpty(id))
                    map.put(id, id);
            }
        }
    }

    private Layout getRootLayout(Component component) {
        // Walks up the parents to the first Layout; if the chain ends without one it returns null,
        // and only the empty option is offered.
        Component parent = component.getParent();
        if (parent == null || parent instanceof Layout) {
            return (Layout) parent;
        }
        return getRootLayout(parent);
    }
}
