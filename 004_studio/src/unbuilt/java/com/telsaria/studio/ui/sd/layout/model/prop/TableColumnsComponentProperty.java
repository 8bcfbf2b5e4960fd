/*
 * Handles the "columns" object of Table and TreeTable components. Reflection reads and writes a
 * TableColumns value through the component's getter and setter, and in XML the value lives inside
 * a "columns" child element. createHandler configures a shared TableColumnsEditor bean for the
 * screen. isSameValues compares a form value with a model value through FieldsValue.isEqual.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.NavigationListener;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.Table;
import com.telsaria.studio.ui.sd.layout.gui.impl.TreeTable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.TableColumnsEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FieldsValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.TableColumns;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.vaadin.ui.Component;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class TableColumnsComponentProperty extends ObjectComponentProperty {

    public TableColumnsComponentProperty() {
        super("columns", null, Table.class);
    }

    @Override
    public boolean isValid(Class componentClass) {
        // Only exact classes match, so subclasses of Table or TreeTable are rejected and the class
        // list given to the base constructor is not consulted.
        return (componentClass.equals(Table.class) || componentClass.equals(TreeTable.class));
    }

    @Override
    public TableColumns getValue(Component component) {
        // invokeGetter is inherited, and its result must be a TableColumns or the cast fails.
        return (TableColumns) invokeGetter(this, component);
    }

    @Override
    public void setValue(Component component, Object value) {
        try {
            // The setter is looked up by the name from getSetterName with a single TableColumns
            // parameter, so the component must declare that exact public signature; otherwise the
            // lookup fails with NoSuchMethodException.
            Method method = component.getClass().getMethod(this.getSetterName(), TableColumns.class);
            method.invoke(component, value);
        } catch (Throwable e) {
            // rethrow returns a type only so this line can be written as a throw; the call itself
            // throws the original exception, including checked ones such as
            // InvocationTargetException, without wrapping them.
            throw rethrow(e);
        }
    }

    @Override
    public TableColumns fromXml(Element element) {
        if (element == null)
            return null;
        // Only a direct "columns" child of the component element is read, and its absence gives
        // null.
        Element cols = DomUtil.getChild(element, "columns");
        if (cols != null) {
            TableColumns columns = new TableColumns();
            columns.fromXml(cols);
            return columns;
        }
        return null;
    }

    /**
     * No wrapper element is created here; the value writes directly into the element it is given.
     */
    @Override
    protected void _toXml(Element element, Object object, App app) {
        ((TableColumns) object).toXml(element, app);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList("columns");
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, App app, Screen screen, NavigationListener codeNavigator) {
        // The editor comes from the app as a bean and is reconfigured on every call: grouping is
        // switched off and the current screen, component and navigator are set.
        TableColumnsEditor tableColumnsEditor = app.getRequiredBean(TableColumnsEditor.class);
        tableColumnsEditor.setGrouping(false);
        tableColumnsEditor.setScreen(screen);
        tableColumnsEditor.setComponent(component);
        tableColumnsEditor.setCodeNavigator(codeNavigator);
        return tableColumnsEditor;
    }

    @Override
    public boolean isSameValues(Object fvalue, Object mvalue) {
        // fvalue must be a FieldsValue and mvalue a ValueModel. Two nulls count as equal, while
        // null against a value does not.
        if (fvalue != null) {
            return ((FieldsValue) fvalue).isEqual((ValueModel) mvalue);
        } else {
            return mvalue == null;
        }
    }

    // rethrows any throwable unchanged, without wrapping checked exceptions
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Because T is erased, the cast is not checked at run time, and the original throwable
        // propagates as it is.
        throw (T) thrown;
    }
}
