/*
 * Binds the column definitions of a GridLayout, held in a nested columns element, to a
 * GridColumnsValue. The live value is read by invokeGetter through the getter name
 * getColumnsValue, and written by calling setColumnsValue directly. XML is parsed from the first
 * columns child and written by the value itself. Two values are compared with the value's own
 * isEqual method, not equals.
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

import java.util.Collections;
import java.util.List;

public class GridLayoutColumnsComponentProperty extends ObjectComponentProperty {
    public GridLayoutColumnsComponentProperty() {
        super("columns", null, GridLayout.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, Screen screen, CodeNavigator codeNavigator) {
        // Returns null, so this property supplies no object editor handler.
        return null;
    }

    @Override
    public String getGetterName() {
        return "getColumnsValue";
    }

    /**
     * Reads by reflection using the getter name declared here; the result is cast, so that getter
     * must return a GridColumnsValue.
     */
    @Override
    public GridColumnsValue getValue(Component component) {return (GridColumnsValue) invokeGetter(this, component);}

    @Override
    public void setValue(Component component, Object value) {
        ((GridLayout) component).setColumnsValue((GridColumnsValue) value);
    }

    @Override
    public GridColumnsValue fromXml(XmlTag root) {
        if (root == null) {
            return null;
        }
        // Only the first columns child is parsed; without one the result is null.
        XmlTag columnsTag = root.findFirstSubTag("columns");
        if (columnsTag != null) {
            GridColumnsValue columnsValue = new GridColumnsValue();
            columnsValue.fromXml(columnsTag);
            return columnsValue;
        }
        return null;
    }

    @Override
    protected void _toXml(XmlTag root, Object value) {
        ((GridColumnsValue) value).toXml(root);
    }

    @Override
    public String getSetterName() {
        return "setColumnsValue";
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList("columns");
    }

    @Override
    public boolean isSameValues(Object value1, Object value2) {
        // Two nulls are equal, and null against a value is not. Otherwise the first value, cast to
        // FieldsValue, compares itself with the second, so the first must be a FieldsValue.
        return value1 != null ? ((FieldsValue) value1).isEqual((ValueModel) value2): value2 == null;
    }
}
