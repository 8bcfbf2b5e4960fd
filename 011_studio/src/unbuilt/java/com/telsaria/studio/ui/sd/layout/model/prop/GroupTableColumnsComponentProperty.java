/*
 * Handles the "columns" property of a GroupTable as a TableColumns value kept in a "columns" child
 * element. createHandler takes a TableColumnsEditor bean from the app and sets it up with grouping
 * on, the current screen, the component and the code navigator. Reading uses the inherited
 * invokeGetter, and writing finds the setter by reflection. Any failure is thrown on unchanged
 * through the generic rethrow helper. isSameValues compares values through isEqual and treats two
 * nulls as equal.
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
                                               CodeNavigator codeNavigator) {
        TableColumnsEditor editor = app.getBean(TableColumnsEditor.class);
        editor.setScreen(screen);
        // Each setting is applied to the bean before it is returned, and grouping is switched on
        // for this GroupTable property.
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
    public void setValue(Component component, Object value) {
        try {
            // The setter is looked up on the component's runtime class by the name from
            // getSetterName, with a TableColumns parameter. A component without that exact public
            // signature fails with NoSuchMethodException.
            component.getClass().getMethod(getSetterName(), TableColumns.class).invoke(component, value);
        }
        catch (Throwable e) {
            // Catching Throwable sends reflection exceptions and errors alike through rethrow. An
            // exception thrown inside the setter arrives wrapped in InvocationTargetException and
            // is thrown on in that wrapper. The throw keyword only meets Java's rule that the
            // block must end abruptly, since rethrow never returns normally.
            throw rethrow(e);
        }
    }

    @Override
    public TableColumns fromXml(Element owner) {
        if (owner == null)
            return null;
        // A missing "columns" child yields null rather than an empty TableColumns.
        Element columnsElement = DomUtil.getChild(owner, "columns");
        if (columnsElement != null) {
            TableColumns columns = new TableColumns();
            columns.fromXml(columnsElement);
            return columns;
        }
        return null;
    }

    @Override
    protected void _toXml(Element owner, Object value, App app) {
        ((TableColumns)value).toXml(owner, app);
    }

    @Override
    public List<String> usedXmlTags() {
        return Arrays.asList("columns");
    }

    @Override
    public boolean isSameValues(Object valueFromModel, Object valueFromGui) {
        if (valueFromModel != null)
            return ((FieldsValue) valueFromModel).isEqual((ValueModel) valueFromGui);
        return valueFromGui == null;
    }

    // rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so no cast check happens at run time and the original throwable
        // propagates as it is.
        throw (T) thrown;
    }
}
