/*
 * Defines the "for" property of a table button, which names the table or tree the button acts on.
 * getOptions walks up from the button to its nearest Layout ancestor. It then collects, depth
 * first, the ids of every table and tree inside that Layout, and getValue and setValue read and
 * write the id through the TableButton.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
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
        super("for", Type.STRING, "", TableButton.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component c, Screen screen) {
        Component to = c;
        // Climbs parent links until it reaches a Layout; a button with no Layout ancestor gets an
        // empty map with no blank entry.
        while (to != null && !(to instanceof Layout)) {
            to = to.getParent();
        }
        Map<Object, String> options = new LinkedHashMap<>();
        if (to == null) {
            return options;
        }
        // The blank entry lets the link be cleared, and ids follow it in depth-first order.
        options.put("", "");
        putOptions(to, options);
        return options;
    }

    /**
     * Recurses into every child, so tables nested at any depth inside containers are found; an id
     * met twice keeps its first position in the LinkedHashMap.
     */
    private void putOptions(Component start, Map<Object, String> options) {
        if (start instanceof Container) {
            for (GuiComponent component : ((Container) start).getOwnComponents()) {
                // Only tables and trees with a non-empty id are offered, since the value stores
                // that id.
                if ((component instanceof AbstractTable || component instanceof Tree) && StringUtils.isNotEmpty(component.getComponentId())) {
                    options.put(component.getComponentId(), component.getComponentId());
                }

                putOptions(component, options);
            }
        }

    }

    @Override
    public Object getValue(Component c) {
        TableButton actions = (TableButton) c;
        return actions.getForTable();
    }

    @Override
    public void setValue(Component c, Object value) {
        TableButton actions = (TableButton) c;
        // A null value stays null, and any other value is stored as its string form.
        actions.setForTable(value == null ? null : value.toString());
    }

    @Override
    public String getGetterName() {
        // Points reflective access at the same TableButton accessors that getValue and setValue
        // call.
        return "getForTable";
    }

    @Override
    public String getSetterName() {
        return "setForTable";
    }
}
