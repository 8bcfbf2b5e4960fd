/*
 * Binds the columns of table-like components to the layout editor and to screen XML, where they
 * are stored in a columns child element. Reads and writes on the component use reflection with the
 * inherited accessor names, and fromXml parses the child into TableColumns. createHandler sets up
 * the TableColumnsEditor bean for the given screen and component, and passes on the dataGrid flag
 * given at construction.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.CodeNavigator;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.GroupTable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.TableColumnsEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FieldsValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.TableColumns;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.vaadin.ui.Component;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class TableColumnsComponentProperty extends ObjectComponentProperty {

    /**
     * Tells the editor whether the component is a data grid; it is fixed per instance.
     */
    private boolean dataGrid;

    public TableColumnsComponentProperty(boolean dataGrid, Class<?> validBaseClass) {
        super("columns", null, validBaseClass);
        this.dataGrid = dataGrid;
    }

    @Override
    public boolean isValid(Class componentClass) {
        // Only an exact match with GroupTable is rejected, because equals compares the exact
        // class, so subclasses are not affected by this check.
        return super.isValid(componentClass) && !componentClass.equals(GroupTable.class);
    }

    @Override
    public TableColumns getValue(Component component) {
        return (TableColumns) invokeGetter(this, component);
    }

    @Override
    public void setValue(Component component, Object value) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // The component must have a public setter that takes a TableColumns, or getMethod throws
        // NoSuchMethodException.
        Method setter = component.getClass().getMethod(getSetterName(), TableColumns.class);
        setter.invoke(component, value);
    }

    @Override
    public TableColumns fromXml(Element element) {
        if (element == null)
            return null;

        // A null element, or one without a columns child, gives null.
        Element columnsEl = DomUtil.getChild(element, "columns");
        if (columnsEl != null) {
            TableColumns value = new TableColumns();
            value.fromXml(columnsEl);
            return value;
        }
        return null;
    }

    @Override
    protected void _toXml(Element element, Object value, App app) {
        TableColumns columns = (TableColumns) value;
        columns.toXml(element, app);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList("columns");
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, App app, Screen screen, CodeNavigator codeNavigator) {
        // Every setting, including grouping turned off, is applied before the editor is returned.
        TableColumnsEditor editor = app.getBean(TableColumnsEditor.class);
        editor.setScreen(screen);
        editor.setGrouping(false);
        editor.setDataGrid(dataGrid);
        editor.setComponent(component);
        editor.setCodeNavigator(codeNavigator);
        return editor;
    }

    @Override
    public boolean isSameValues(Object value1, Object value2) {
        // Compares with FieldsValue.isEqual when the first value is non-null, so that value must
        // be a FieldsValue. When it is null, the two count as the same only if the second is null
        // too.
        if (value1 != null) {
            return ((FieldsValue) value1).isEqual((ValueModel) value2);
        }
        return value2 == null;
    }
}
