/*
 * Binds a GroupTable's "columns" property. The value is read through the base class's getter
 * helper and written by reflectively calling the setter named by getSetterName. It is parsed from
 * the first "columns" child of a tag and written back by TableColumns itself. The handler is a
 * TableColumnsEditor with grouping turned on, and isSameValues compares values through
 * FieldsValue.isEqual.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.GroupTable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.TableColumnsEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FieldsValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.TableColumns;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;
import lombok.SneakyThrows;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

public class GroupTableColumnsComponentProperty extends ObjectComponentProperty {

    public GroupTableColumnsComponentProperty() {
        super("columns", null, GroupTable.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, Screen screen, CodeNavigator codeNavigator) {
        // The editor is configured after construction with the screen, grouping enabled, the
        // component and the code navigator.
        TableColumnsEditor tableColumnsEditor = new TableColumnsEditor(screen.getProject());
        tableColumnsEditor.setScreen(screen);
        tableColumnsEditor.setGrouping(true);
        tableColumnsEditor.setComponent(component);
        tableColumnsEditor.setCodeNavigator(codeNavigator);
        return tableColumnsEditor;
    }

    @Override
    public TableColumns getValue(Component component) {
        // The getter is resolved through the inherited invokeGetter helper, and its result is cast
        // to TableColumns.
        return (TableColumns) invokeGetter(this, component);
    }

    /**
     * SneakyThrows lets the checked reflection exceptions propagate unchecked. getMethod finds
     * only a public setter whose parameter type is exactly TableColumns on the component's runtime
     * class.
     */
    @SneakyThrows
    @Override
    public void setValue(Component component, Object value) {
        Class componentClass = component.getClass();

        Method method = componentClass.getMethod(getSetterName(), TableColumns.class);

        method.invoke(component, value);
    }

    @Override
    public TableColumns fromXml(XmlTag value) {
        if (value == null)
            return null;

        // Only the first "columns" child is parsed. If there is none, the result is null.
        XmlTag columns = value.findFirstSubTag("columns");

        if (columns != null) {
            TableColumns tableColumns = new TableColumns();
            tableColumns.fromXml(columns);
            return tableColumns;
        }

        return null;
    }

    /**
     * Writing the tag is left entirely to TableColumns.toXml; the object must be a TableColumns.
     */
    @Override
    protected void _toXml(XmlTag value, Object object) {
        ((TableColumns)object).toXml(value);
    }

    @Override
    public List<String> usedXmlTags() {
        return Arrays.asList("columns");
    }

    /**
     * When prev is non-null, the comparison delegates to FieldsValue.isEqual, with oldVal cast to
     * ValueModel. When prev is null, the values count as equal only if oldVal is also null.
     */
    @Override
    public boolean isSameValues(Object prev, Object oldVal) {
        if (prev != null) {
            return ((FieldsValue) prev).isEqual((ValueModel) oldVal);
        }

        return oldVal == null;
    }
}
