/*
 * Handles the "columns" property of table widgets: fromXml builds a TableColumns from the
 * "columns" child element, _toXml hands the value back to TableColumns.toXml, and getValue and
 * setValue move it to and from a live component by reflection. createHandler builds a
 * TableColumnsEditor for the screen designer and passes on the dataGrid flag fixed at
 * construction. GroupTable is refused even when the base check accepts its class.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.NavigationListener;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.GroupTable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.TableColumnsEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FieldsValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.TableColumns;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.vaadin.ui.Component;

import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class TableColumnsComponentProperty extends ObjectComponentProperty {

    /**
     * Set once in the constructor and read only in createHandler, where it tells the editor
     * whether the target is a data grid.
     */
    private boolean dataGrid;

    public TableColumnsComponentProperty(boolean dataGrid, Class<?> widgetClass) {
        super("columns", null, widgetClass);
        this.dataGrid = dataGrid;
    }

    @Override
    public boolean isValid(Class widgetClass) {
        return super.isValid(widgetClass) && !widgetClass.equals(GroupTable.class);
    }

    @Override
    public TableColumns getValue(Component component) {
        return (TableColumns) invokeGetter(this, component);
    }

    @Override
    @SneakyThrows
    public void setValue(Component component, Object value) {
        // getMethod needs a public setter whose parameter type is exactly TableColumns; any
        // reflection failure is rethrown unchecked through SneakyThrows.
        component.getClass().getMethod(getSetterName(), TableColumns.class).invoke(component, value);
    }

    @Override
    public TableColumns fromXml(Element screenElement) {
        if (screenElement == null) {
            return null;
        }
        // A screen element with no "columns" child yields null, as does a null element.
        Element columnsEl = DomUtil.getChild(screenElement, "columns");
        if (columnsEl != null) {
            TableColumns valueModel = new TableColumns();
            valueModel.fromXml(columnsEl);
            return valueModel;
        }
        return null;
    }

    @Override
    protected void _toXml(Element componentElement, Object value, App app) {
        ((TableColumns)value).toXml(componentElement, app);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList("columns");
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, App app, Screen screen, NavigationListener componentMarkListener) {
        TableColumnsEditor tcHandler = app.create(TableColumnsEditor.class);
        tcHandler.setScreen(screen);
        // Grouping is always off for this property, whatever the component.
        tcHandler.setGrouping(false);
        tcHandler.setDataGrid(dataGrid);
        tcHandler.setComponent(component);
        tcHandler.setCodeNavigator(componentMarkListener);
        return tcHandler;
    }

    @Override
    public boolean isSameValues(Object value1, Object value2) {
        // Two nulls count as equal and null never equals a non-null value; otherwise the first
        // value decides through isEqual.
        if (value1 != null)
            return ((FieldsValue)value1).isEqual((ValueModel)value2);
        else
            return value2 == null;
    }
}
