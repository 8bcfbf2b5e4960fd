/*
 * Backs TableButton's "for" string property and offers, as a STRICT option list, the ids of tables
 * and trees found under the nearest enclosing Layout. getOptions climbs the parent chain to that
 * Layout, and putOptions then recurses through containers collecting the ids. Reading and writing
 * go through the button's forTable accessors, whose names getGetterName and getSetterName also
 * report.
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
import com.vaadin.ui.Component;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ForTableComponentProperty extends ComponentProperty {

    public ForTableComponentProperty() {
        // The property is typed STRING with "" as its default.
        super("for", Type.STRING, "", TableButton.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        Map<Object, String> tables = new LinkedHashMap<>();
        // The climb starts at the component itself, so a Layout passed in is used as is. If no
        // Layout ancestor exists, the map is returned empty, without even the blank entry.
        while (component != null && !(component instanceof Layout)) {
            component = component.getParent();
        }
        if (component == null)
            return tables;

        // The blank entry is added first; insertion order puts it at the top.
        tables.put("", "");

        putOptions(component, tables);
        return tables;
    }

    /**
     * Works depth-first in pre-order: each child's id is added before its own children are
     * searched. Recursion continues into every child whether or not it matched, and stops at
     * non-Container components. Example: a Layout holding a container with table "t1", followed by
     * tree "tr", yields "", "t1", "tr" in that order.
     */
    private void putOptions(Component component, Map<Object, String> tables) {
        if (component instanceof Container) {
            for (GuiComponent c : ((Container)component).getOwnComponents()) {
                // isNotEmpty accepts any non-empty id, including one made only of whitespace.
                if ((c instanceof AbstractTable || c instanceof Tree) && StringUtils.isNotEmpty(c.getComponentId())) {
                    tables.put(c.getComponentId(), c.getComponentId());
                }
                putOptions(c, tables);
            }
        }
    }

    @Override
    public Object getValue(Component component) {
        return ((TableButton) component).getForTable();
    }

    /**
     * A null value stays null; any other value is stored through its toString form.
     */
    @Override
    public void setValue(Component component, Object value) {
        ((TableButton) component).setForTable(value == null ? null :value.toString());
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
