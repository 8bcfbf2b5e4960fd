/*
 * Binds the "columns" object property of GroupTable to a TableColumns value, kept in a "columns"
 * child element of the layout XML. createHandler supplies a TableColumnsEditor with grouping
 * switched on for editing the columns. getValue reads through invokeGetter, and setValue calls the
 * setter by reflection. Failures from that reflective call are rethrown unchecked through
 * sneakyThrow.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.NavigationListener;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.GroupTable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.TableColumnsEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FieldsValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.TableColumns;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.vaadin.ui.Component;

import java.util.Arrays;
import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class GroupTableColumnsComponentProperty extends ObjectComponentProperty {


    public GroupTableColumnsComponentProperty() {
        super("columns", null, GroupTable.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, App app, Screen screen,
                                               NavigationListener codeNavigator) {
        // The editor comes from app.getBean and is given the screen, the component and the code
        // navigator before it is returned.
        TableColumnsEditor tableColumnsEditor = app.getBean(TableColumnsEditor.class);
        tableColumnsEditor.setScreen(screen);
        tableColumnsEditor.setGrouping(true);
        tableColumnsEditor.setComponent(component);
        tableColumnsEditor.setCodeNavigator(codeNavigator);
        return tableColumnsEditor;
    }

    @Override
    public TableColumns getValue(Component component) {
        return (TableColumns) invokeGetter(this, component);
    }

    @Override
    public void setValue(Component component, Object o) {
        try {
            // The lookup finds only a public method named by getSetterName() that takes exactly
            // one TableColumns parameter. Every failure, including an InvocationTargetException
            // that wraps the setter's own error, is rethrown as it is and not unwrapped.
            component.getClass().getMethod(getSetterName(), TableColumns.class).invoke(component, o);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public TableColumns fromXml(Element element) {
        if (element == null) {
            return null;
        }
        // A missing "columns" child yields null, as does a null element above.
        Element tableColumnsElement = DomUtil.getChild(element, "columns");
        if (tableColumnsElement != null) {
            TableColumns columns = new TableColumns();
            columns.fromXml(tableColumnsElement);
            return columns;
        } else {
            return null;
        }
    }

    /**
     * Assumes a non-null TableColumns, which appends its own XML to element.
     */
    @Override
    protected void _toXml(Element element, Object value, App app) {
        ((TableColumns) value).toXml(element, app);
    }



    @Override
    public List<String> usedXmlTags() {
        return Arrays.asList("columns");
    }

    @Override
    public boolean isSameValues(Object value, Object type) {
        // A null value matches only a null model value. Otherwise the value is cast to FieldsValue
        // and compared with isEqual.
        if (value != null) {
            return ((FieldsValue) value).isEqual((ValueModel) type);
        } else {
            return type == null;
        }
    }

    // Rethrows the given throwable unchanged, even if it is a checked exception
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The unchecked cast to T lets a checked throwable escape without a throws clause. The
        // RuntimeException return type lets callers write throw sneakyThrow(e), so the compiler
        // treats the catch branch as ending.
        throw (T) throwable;
    }
}
