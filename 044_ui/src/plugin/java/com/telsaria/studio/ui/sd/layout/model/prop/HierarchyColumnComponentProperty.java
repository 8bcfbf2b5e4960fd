/*
 * Supplies the choices for a tree data grid's "hierarchyColumn" string property, which the user
 * may pick from or type freely. getOptions walks the grid's column model and collects, for each
 * column, its "column" value or, when that is blank, its "property" value. These go into a sorted
 * map whose keys become the options. otherPropertyChanged rebuilds the options of a select field
 * whenever the datasource or data container property changes.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.TreeDataGrid;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.TableColumn;
import com.telsaria.studio.ui.sd.layout.model.prop.value.TableGroup;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

public class HierarchyColumnComponentProperty extends StringComponentProperty {
    public HierarchyColumnComponentProperty() {
        super("hierarchyColumn", null, TreeDataGrid.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.NON_STRICT;
    }

    @Override
    public Collection<Object> getOptions(Component component, Screen screen) {
        Map<Object, String> result = new TreeMap<>();
        // The empty key is always present and sorts first in the TreeMap, which gives an option
        // for choosing no column.
        result.put("", "");

        // Only two levels are scanned: top-level columns, and columns that sit directly inside a
        // top-level group. The cast assumes the component is a TreeDataGrid.
        for (ValueModel g : ((TreeDataGrid)component).getColumns().getChildren()) {
            if (g instanceof TableGroup) {
                for (ValueModel c : g.getChildren())
                    if (c instanceof TableColumn)
                        collectColumn(result, c);
            } else if (g instanceof TableColumn)
                collectColumn(result, g);
        }

        return result.keySet();
    }

    /**
     * For example, a column with a blank "column" and a "property" of "name" contributes "name".
     * Duplicate values collapse into one key, and a column whose values are both blank adds
     * nothing.
     */
    private void collectColumn(Map<Object, String> result, ValueModel c) {
        String value = (String)c.getPropertyValue("column");

        if (StringUtils.isBlank(value))
            value = (String)c.getPropertyValue("property");

        if (StringUtils.isNotBlank(value))
            result.put(value, value);
    }

    @Override
    public void otherPropertyChanged(ComponentProperty property, Object value, Field f, Component component, Screen screen) {
        if ((property instanceof DatasourceComponentProperty || property instanceof DataContainerProperty) && f instanceof AbstractSelect)
            refreshOptions((AbstractSelect)f, component, screen);
    }
}
