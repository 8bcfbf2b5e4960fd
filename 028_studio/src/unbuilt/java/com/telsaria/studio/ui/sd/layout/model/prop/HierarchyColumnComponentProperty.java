/*
 * Offers the column ids of a TreeDataGrid as options for its "hierarchyColumn" property, with
 * options type NON_STRICT. It walks the grid's columns, descends one level into column groups, and
 * collects each column's id into a sorted set.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.TreeDataGrid;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.TableColumn;
import com.telsaria.studio.ui.sd.layout.model.prop.value.TableGroup;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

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
        // The TreeSet keeps options sorted and drops duplicate ids; the empty string sorts first.
        Set<Object> result = new TreeSet<>();
        result.add("");
        for (ValueModel valueModel : ((TreeDataGrid) component).getColumns().getChildren()) {
            if (valueModel instanceof TableGroup) {
                // Only one level of grouping is searched; columns in groups nested deeper are not
                // listed.
                for (ValueModel groupColumn : valueModel.getChildren()) {
                    if (groupColumn instanceof TableColumn) {
                        collectColumn(result, groupColumn);
                    }
                }
            } else if (valueModel instanceof TableColumn) {
                collectColumn(result, valueModel);
            }
        }

        return result;
    }

    private void collectColumn(Set<Object> result, ValueModel column) {
        // The id is the column attribute, or the property attribute when column is blank; a column
        // with neither adds nothing.
        String id = (String) column.getPropertyValue("column");
        if (StringUtils.isBlank(id)) {
            id = (String) column.getPropertyValue("property");
        }
        if (StringUtils.isNotBlank(id)) {
            result.add(id);
        }
    }
}
