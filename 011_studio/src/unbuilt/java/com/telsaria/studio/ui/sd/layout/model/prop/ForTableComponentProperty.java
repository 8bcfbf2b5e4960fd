/*
 * Supplies the "for" property of a TableButton, stored as the button's forTable text. The strict
 * option list is built by climbing from the button to its enclosing Layout and then walking that
 * layout's tree depth-first. Every Table with a non-empty component id found on the way is
 * offered. getValue and setValue go through the button's forTable accessors, and the getter and
 * setter names are reported as "getForTable" and "setForTable".
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.Container;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.Layout;
import com.telsaria.studio.ui.sd.layout.gui.impl.Table;
import com.telsaria.studio.ui.sd.layout.gui.impl.TableButton;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.Type;
import com.vaadin.ui.Component;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ForTableComponentProperty extends ComponentProperty {

    public ForTableComponentProperty() {
        // A string property with an empty-string default that applies to TableButton.
        super("for", Type.STRING, "", TableButton.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        // The climb starts at the component itself, so a component that is itself a Layout uses
        // its own tree.
        Component top = component;
        Map<Object, String> options = new LinkedHashMap<>();
        // walk up to the enclosing layout
        while (top != null && !(top instanceof Layout))
            top = top.getParent();
        // With no Layout ancestor the map comes back empty, without even the blank entry.
        if (top == null)
            return options;

        // The blank entry goes in first, and the LinkedHashMap keeps it at the top ahead of every
        // table id.
        options.put("", "");
        putOptions(top, options);
        return options;
    }

    /**
     * Visits children in container order and descends into each one, tables included, so tables
     * nested at any depth are found. An id seen twice keeps a single entry at its first position,
     * because putting an existing key again does not move it in a LinkedHashMap.
     */
    private void putOptions(Component component, Map<Object, String> options) {
        if (component instanceof Container) {
            for (GuiComponent child : ((Container)component).getOwnComponents()) {
                if (child instanceof Table && StringUtils.isNotEmpty(child.getComponentId()))
                    options.put(child.getComponentId(), child.getComponentId());
                putOptions(child, options);
            }
        }
    }

    @Override
    public Object getValue(Component component) {
        return ((TableButton) component).getForTable();
    }

    /**
     * A null value stays null, and any other value is stored as its toString text.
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
