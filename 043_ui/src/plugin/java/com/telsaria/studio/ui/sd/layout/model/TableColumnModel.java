/*
 * Narrows which properties a table column model accepts. After the base check passes, a
 * TableColumnEditableProperty is valid only when the column sits under a TableColumnsModel whose
 * own parent has a component class that fits the property's valid parent class.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.sd.layout.gui.impl.TableColumn;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.TableColumnEditableProperty;

@ForComponent(
    classes = {TableColumn.class},
    name = "column"
)
public class TableColumnModel extends ComponentModel {

    @Override
    protected boolean isValid(ComponentProperty property) {
        if (!super.isValid(property)) {
            return false;
        }

        if (property instanceof TableColumnEditableProperty) {
            ComponentModel parent = getParent();
            // The column must be nested as column, then columns, then an outer model; a column
            // whose parent is not a TableColumnsModel, or whose parent has no parent, rejects the
            // editable property.
            if (parent instanceof TableColumnsModel && parent.getParent() != null) {
                Class<?> parentClass = parent.getParent().getComponentClass();
                return ((TableColumnEditableProperty) property).getValidParentClass().isAssignableFrom(parentClass);
            }
            return false;
        }

        return true;
    }
}
