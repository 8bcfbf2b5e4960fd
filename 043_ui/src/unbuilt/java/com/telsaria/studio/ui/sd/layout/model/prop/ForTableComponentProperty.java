/*
 * Offers the "for" property of a table button as a strict choice among the ids of tables and trees
 * in the button's nearest enclosing Layout. getOptions walks up the parent chain to that layout,
 * then putOptions collects ids depth-first. getValue and setValue read and write the button's
 * target table, and the getter and setter names point to the same accessors.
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
import com.telsaria.studio.ui.util.UiWrapper;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ForTableComponentProperty extends ComponentProperty {
    public ForTableComponentProperty() {
        super("for", Type.STRING, "", TableButton.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Collection<Object> getOptions(Component selectedComponent, Screen screen) {
        //todo: deal with UnknownGuiComponents
        Component parent = selectedComponent;
        // LinkedHashSet keeps ids in discovery order and drops duplicates, with the blank choice
        // first.
        Set<Object> options = new LinkedHashSet<>();
        // Starts at the selected component itself, so a selected Layout is searched directly.
        while (parent != null && !(parent instanceof Layout)) {
            parent = parent.getParent();
        }

        // With no enclosing layout the result is empty, without even the blank choice.
        if (parent == null) {
            return options;
        }
        Component finalParent = parent;

        options.add("");

        // The search runs through UiWrapper.runComponent for the selected component; finalParent
        // exists because the lambda needs an effectively final variable.
        UiWrapper.runComponent(selectedComponent, () -> {
            putOptions(finalParent, options);
        });

        return options;
    }

    private void putOptions(Component parent, Set<Object> options) {
        if (parent instanceof Container) {
            for (GuiComponent child : ((Container) parent).getOwnComponents()) {
                if ((child instanceof AbstractTable || child instanceof Tree)
                        && StringUtils.isNotEmpty(child.getComponentId())) {
                    options.add(child.getComponentId());
                }
                // Recurses into every child, including matched tables, so containers nested at any
                // depth are searched; children without an id are not offered but are still
                // descended.
                putOptions(child, options);
            }
        }
    }

    @Override
    public Object getValue(Component component) {
        return ((TableButton) component).getForTable();
    }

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
