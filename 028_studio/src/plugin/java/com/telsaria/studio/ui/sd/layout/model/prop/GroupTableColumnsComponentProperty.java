/*
 * Binds the "columns" property of a GroupTable designer component to a TableColumns value. The
 * handler opens a table column editor through the UiDesignerAdapter of the screen's project. Reads
 * go through the component's getter, and writes look up the setter by name with reflection. XML
 * reading and writing use the "columns" child tag, and comparison uses the value's isEqual.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.UiDesignerAdapter;
import com.telsaria.studio.ui.sd.layout.gui.impl.GroupTable;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FieldsValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.TableColumns;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;

public class GroupTableColumnsComponentProperty extends InfoBarObjectComponentProperty {

    public GroupTableColumnsComponentProperty() {
        super("columns", null, GroupTable.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, Screen screen, CodeNavigator codeNavigator) {
        // screen.getProject() picks the adapter instance, so screen must not be null.
        return UiDesignerAdapter.getInstance(screen.getProject()).createTableColumnEditor(component, screen, codeNavigator, false, true);
    }

    @Override
    public TableColumns getValue(Component component) {
        return (TableColumns) invokeGetter(this, component);
    }

    @Override
    public void setValue(Component component, Object value) throws IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        // getMethod finds only a public method whose single parameter is exactly TableColumns. A
        // missing one raises NoSuchMethodException, and an exception thrown by the setter comes
        // back wrapped in InvocationTargetException.
        component.getClass()
                .getMethod(getSetterName(), TableColumns.class)
                .invoke(component, value);
    }

    @Override
    public TableColumns fromXml(XmlTag root) {
        // A null root or a root with no columns child gives null.
        if (root == null) {
            return null;
        }

        XmlTag cols = root.findFirstSubTag("columns");
        if (cols != null ) {
            TableColumns value = new TableColumns();
            value.fromXml(cols);
            return value;
        }

        return null;
    }

    /**
     * The value writes itself under root; it must be a TableColumns or the cast fails.
     */
    @Override
    protected void _toXml(XmlTag root, Object value) {
        ((TableColumns)value).toXml(root);
    }

    @Override
    public List<String> usedXmlTags() {
        return Arrays.asList("columns");
    }

    @Override
    public boolean isSameValues(Object value1, Object value2) {
        // Null matches only null; otherwise value1's isEqual decides, with value2 cast to
        // ValueModel.
        if (value1 != null) {
            return ((FieldsValue) value1).isEqual((ValueModel) value2);
        } else {
            return value2 == null;
        }
    }
}
