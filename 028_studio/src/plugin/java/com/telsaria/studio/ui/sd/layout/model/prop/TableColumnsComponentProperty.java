/*
 * Handles the "columns" child of table components, reading it into TableColumns and writing it
 * back through TableColumns.toXml. isValid rejects GroupTable even when the class would otherwise
 * match. Values are read through the inherited invokeGetter, but setColumns is called only on
 * AbstractTable instances. Sameness is decided by FieldsValue.isEqual, and the dataGrid flag is
 * passed on to the column editor.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.UiDesignerAdapter;
import com.telsaria.studio.ui.sd.layout.gui.impl.AbstractTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.GroupTable;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FieldsValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.TableColumns;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Collections;
import java.util.List;

public class TableColumnsComponentProperty extends InfoBarObjectComponentProperty {

    /**
     * Set once in the constructor and read only by createHandler.
     */
    private boolean dataGrid;

    public TableColumnsComponentProperty(boolean dataGrid, Class<?> componentClass) {
        super("columns", null, componentClass);
        this.dataGrid = dataGrid;
    }

    @Override
    public boolean isValid(Class clazz) {
        // The check compares exact classes, so only GroupTable itself is rejected, not its
        // subclasses.
        return super.isValid(clazz) && !clazz.equals(GroupTable.class);
    }

    @Override
    public TableColumns getValue(Component component) {
        return (TableColumns) invokeGetter(this, component);
    }

    @Override
    public void setValue(Component component, Object newValue) {
        // Components that are not AbstractTable are left unchanged.
        if (component instanceof AbstractTable) {
            ((AbstractTable) component).setColumns((TableColumns) newValue);
        }
    }

    @Override
    public TableColumns fromXml(XmlTag xmlTag) {
        if (xmlTag == null) {
            return null;
        }
        XmlTag columns = xmlTag.findFirstSubTag("columns");
        if (columns != null) {
            TableColumns tableColumns = new TableColumns();
            tableColumns.fromXml(columns);
            return tableColumns;
        }
        return null;
    }

    @Override
    protected void _toXml(XmlTag xmlTag, Object newValue) {
        ((TableColumns) newValue).toXml(xmlTag);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList("columns");
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, Screen screen, CodeNavigator navigator) {
        return UiDesignerAdapter.getInstance(screen.getProject()).createTableColumnEditor(component, screen, navigator, dataGrid, false);
    }

    @Override
    public boolean isSameValues(Object value, Object other) {
        // A non-null value must be a FieldsValue and is compared through isEqual, not equals or
        // identity. A null value matches only null.
        if (value != null) {
            return ((FieldsValue) value).isEqual((ValueModel) other);
        } else {
            return other == null;
        }
    }
}
