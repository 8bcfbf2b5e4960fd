/*
 * Binds the "columns" property of a GroupTable to a TableColumns value. Editing goes through a
 * TableColumnsEditor bean from the app, configured for grouping and for the current screen,
 * component and code navigator. Reading uses the inherited reflective getter. Writing looks up the
 * setter by reflection with a TableColumns parameter. XML moves through a child "columns" element
 * that the value parses and writes itself.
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
import java.util.Arrays;
import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class GroupTableColumnsComponentProperty extends ObjectComponentProperty {

    public GroupTableColumnsComponentProperty() {
        super("columns", null, GroupTable.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component,
                                               App app,
                                               Screen screen,
                                               CodeNavigator codeNavigator) {
        // The editor comes from the app as a bean and is configured anew on every call, so the
        // settings below must all be applied before it is returned.
        TableColumnsEditor editor = app.getBean(TableColumnsEditor.class);
        editor.setScreen(screen);
        // Grouping is switched on for this table type.
        editor.setGrouping(true);
        editor.setComponent(component);
        editor.setCodeNavigator(codeNavigator);
        return editor;
    }

    @Override
    public TableColumns getValue(Component component) {
        return (TableColumns) invokeGetter(this, component);
    }

    @Override
    public void setValue(Component component,
                         Object value)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // The setter is found by the name from getSetterName and an exact TableColumns parameter
        // type. A component without it causes NoSuchMethodException, which this method declares.
        Method setter = component.getClass().getMethod(getSetterName(), TableColumns.class);
        setter.invoke(component, value);
    }

    @Override
    public TableColumns fromXml(Element element) {
        if (element == null) {
            return null;
        }
        // The columns live in a child element. If the child is absent, or the element is null, no
        // value is produced.
        Element columnsEl = DomUtil.getChild(element, "columns");
        if (columnsEl != null) {
            TableColumns value = new TableColumns();
            value.fromXml(columnsEl);
            return value;
        }

        return null;
    }

    @Override
    protected void _toXml(Element element,
                          Object value,
                          App app) {
        TableColumns columns = (TableColumns) value;
        // The value writes its own XML into the given element.
        columns.toXml(element, app);
    }

    @Override
    public List<String> usedXmlTags() {
        return Arrays.asList("columns");
    }

    @Override
    public boolean isSameValues(Object value1,
                                Object value2) {
        // Null equals only null. Otherwise the comparison is delegated to value1's isEqual, so
        // value1 must be a FieldsValue.
        if (value1 != null) return ((FieldsValue) value1).isEqual((ValueModel) value2);
        else return value2 == null;
    }
}
