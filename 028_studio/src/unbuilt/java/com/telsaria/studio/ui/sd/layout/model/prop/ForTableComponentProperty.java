/*
 * Supplies the "for" property of a TableButton: the id of a table or tree. Options come from the
 * nearest Layout at or above the button, which is searched depth-first for tables and trees that
 * have ids, and the choice is strict. The value is read and set through the button's forTable
 * accessors.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.Container;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.AbstractTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.Layout;
import com.telsaria.studio.ui.sd.layout.gui.impl.TableButton;
import com.telsaria.studio.ui.sd.layout.gui.impl.Tree;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.Type;
import com.telsaria.studio.ui.util.UiWrapper;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class ForTableComponentProperty extends ComponentProperty {

    public ForTableComponentProperty() {
        super("for", Type.STRING, "", TableButton.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Collection<Object> getOptions(Component component, Screen screen) {
        Component root = component;
        Set<Object> options = new LinkedHashSet<>();
        // The climb starts at the component itself and stops at the first Layout, so tables
        // outside that layout are not offered.
        while (root != null && !(root instanceof Layout)) {
            root = root.getParent();
        }
        // With no Layout above, the set is returned empty, without even the blank entry.
        if (root == null) return options;
        Component rootLayout = root;
        options.add("");
        UiWrapper.runComponent(component, () -> putOptions(rootLayout, options));
        return options;
    }

    private void putOptions(Component component, Set<Object> options) {
        // The walk is depth-first in each container's own order. A table or tree with a non-empty
        // id is added before anything inside it, and the walk goes on into every child, whether it
        // matched or not.
        if (component instanceof Container) {
            Container container = (Container) component;
            for (GuiComponent c : container.getOwnComponents()) {
                if (((c instanceof AbstractTable) || (c instanceof Tree))
                        && StringUtils.isNotEmpty(c.getComponentId())) {
                    options.add(c.getComponentId());
                }
                putOptions(c, options);
            }
        }
    }

    @Override
    public Object getValue(Component component) {
        return ((TableButton) component).getForTable();
    }

    /**
     * A null value stays null; anything else is stored as its toString text.
     */
    @Override
    public void setValue(Component component, Object value) {
        ((TableButton) component).setForTable(value == null ? null : value.toString());
    }

    @Override
    public String getGetterName() {
        return "getForTable";
    }

    @Override
    public String getSetterName() {
        return "setForTable";
    }
}
