/*
 * Suggests "hierarchyColumn" values for a TreeDataGrid from the id or property name of each of its
 * columns. The names come back sorted, after a blank entry.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.TableColumn;
import com.telsaria.studio.ui.sd.layout.gui.impl.TreeDataGrid;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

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
        // The TreeSet sorts the options and merges duplicates; "" sorts before any non-empty
        // string, so the blank entry stays first.
        Set<Object> options = new TreeSet<>();
        options.add("");
        // The component must be a TreeDataGrid for this cast to succeed.
        for (TableColumn column : ((TreeDataGrid) component).getAllColumns()) {
            collectColumn(options, column);
        }
        return options;
    }

    private void collectColumn(Set<Object> options, TableColumn column) {
        String propertyId = column.getIdOrProperty();
        // Columns with neither an id nor a property give a blank string and are left out.
        if (StringUtils.isNotBlank(propertyId)) {
            options.add(propertyId);
        }
    }
}
