/*
 * Provides the "for" property of a TableButton, naming the table or tree the button works with.
 * Its choices come from finding the button's nearest enclosing Layout and walking every container
 * below it depth-first, collecting the ids of tables and trees that have one. The chosen id is
 * stored and read through the button's getForTable and setForTable.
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
import com.vaadin.ui.Component;

import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ForTableComponentProperty extends ComponentProperty {

    public ForTableComponentProperty() {
        super("for", ComponentProperty.Type.STRING, "", TableButton.class);
    }

    @Override
    public ComponentProperty.OptionsType getOptionsType() {
        return ComponentProperty.OptionsType.STRICT;
    }

    /**
     * Without an enclosing layout the map is empty. Otherwise the blank entry, matching the
     * default "", comes first and the ids follow in tree order; duplicate ids collapse into one
     * entry.
     */
    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        Component layout = component;
        Map<Object, String> result = new LinkedHashMap<>();

        // climb up to the nearest enclosing layout
        while (layout != null && !(layout instanceof Layout)) {
            layout = layout.getParent();
        }

        if (layout == null)
            return result;

        result.put("", "");
        putOptions(layout, result);

        return result;
    }

    /**
     * Every child is visited recursively, and the instanceof check on entry ends the walk at
     * non-containers, so a table inside a nested container of the layout is still found.
     */
    private void putOptions(Component component, Map<Object, String> options) {
        if (component instanceof Container) {
            for (GuiComponent child: ((Container)component).getOwnComponents()) {
                if ((child instanceof AbstractTable || child instanceof Tree) && StringUtils.isNotEmpty(child.getComponentId())) {
                    options.put(child.getComponentId(), child.getComponentId());
                }
                putOptions(child, options);
            }
        }
    }

    @Override
    public Object getValue(Component component) {
        return ((TableButton)component).getForTable();
    }

    /**
     * Null clears the link; any other value is stored as its string form.
     */
    @Override
    public void setValue(Component component, Object value) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        ((TableButton)component).setForTable(value == null ? null : value.toString());
    }

    /**
     * These names match the accessors that getValue and setValue call, which differ from the
     * property name "for".
     */
    @Override
    public String getGetterName() {
        return "getForTable";
    }

    @Override
    public String getSetterName() {
        return "setForTable";
    }
}
