/*
 * Binds the "columns" property of a GridLayout designer component to a GridColumnsValue. The value
 * moves between the component, through its getColumnsValue and setColumnsValue methods, and the
 * "columns" child tag of the layout's XML. Reading from XML builds a fresh value from that tag.
 * Comparison delegates to the value's own isEqual, so two separately parsed values can match.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridLayout;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FieldsValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.GridColumnsValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Arrays;
import java.util.List;

public class GridLayoutColumnsComponentProperty extends ObjectComponentProperty {

    public GridLayoutColumnsComponentProperty() {
        super("columns", null, GridLayout.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, Screen screen, CodeNavigator codeNavigator) {
        return null;
    }

    @Override
    public String getGetterName() {
        return "getColumnsValue";
    }

    @Override
    public GridColumnsValue getValue(Component component) {
        // The result is cast without a check, so the component's getter must return a
        // GridColumnsValue or null.
        return (GridColumnsValue) invokeGetter(this, component);
    }

    @Override
    public void setValue(Component component, Object value)
    {
        ((GridLayout) component).setColumnsValue((GridColumnsValue) value);
    }

    @Override
    public GridColumnsValue fromXml(XmlTag root) {
        // A missing root and a missing columns tag both give null, meaning the XML holds no value.
        if (root == null) {
            return null;
        }

        XmlTag cols = root.findFirstSubTag("columns");
        if (cols != null ) {
            GridColumnsValue value = new GridColumnsValue();
            // The value fills itself from the columns child tag, not from the root.
            value.fromXml(cols);
            return value;
        }

        return null;
    }

    /**
     * The value writes its own tag under root; any value that is not a GridColumnsValue fails the
     * cast.
     */
    @Override
    protected void _toXml(XmlTag root, Object value) {
        ((GridColumnsValue)value).toXml(root);
    }

    @Override
    public String getSetterName() {
        return "setColumnsValue";
    }

    @Override
    public List<String> usedXmlTags() {
        // Lists the one child tag this property owns.
        return Arrays.asList("columns");
    }

    @Override
    public boolean isSameValues(Object value1, Object value2) {
        // Null matches only null; otherwise value1 must be a FieldsValue, and value2, possibly
        // null, is handed to its isEqual.
        if (value1 != null) {
            return ((FieldsValue) value1).isEqual((ValueModel) value2);
        } else {
            return value2 == null;
        }
    }
}
