/*
 * Boolean "editable" property for TableColumn components that only applies when the column sits
 * inside a table of a chosen AbstractTable type.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.impl.AbstractTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.TableColumn;
import com.telsaria.studio.ui.sd.layout.model.baseprop.BooleanComponentProperty;
import com.vaadin.ui.Component;

public class TableColumnEditableProperty extends BooleanComponentProperty {

    private Class<? extends AbstractTable> validParentClass;

    public TableColumnEditableProperty(Boolean defaultValue, Class<? extends AbstractTable> validClass) {
        super("editable", defaultValue, TableColumn.class);
        this.validParentClass = validClass;
    }

    @Override
    public boolean isValid(Component component) {
        // Besides the inherited check, walks up the parents to the nearest AbstractTable ancestor.
        // The column is valid only if that ancestor is validParentClass or a subclass; with no
        // table ancestor the result is false.
        if (!super.isValid(component)) return false;

        Component parent = component.getParent();
        while (parent != null && !(parent instanceof AbstractTable)) {
            parent = parent.getParent();
        }

        return parent != null && validParentClass.isAssignableFrom(parent.getClass());
    }

    public Class<? extends AbstractTable> getValidParentClass() {
        return validParentClass;
    }
}
