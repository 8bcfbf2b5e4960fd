/*
 * Binds the "columns" property of a GridLayout to a GridColumnsValue object and moves it between
 * the live component, the screen XML and value comparisons. Reading goes through the inherited
 * reflective getter with the getter name given here. Writing calls the layout's setter directly.
 * XML reading takes the value from a child "columns" element, and writing hands the parent element
 * to the value itself. No editor handler is offered for this property.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.CodeNavigator;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridLayout;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FieldsValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.GridColumnsValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.vaadin.ui.Component;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class GridLayoutColumnsComponentProperty extends ObjectComponentProperty {

    public GridLayoutColumnsComponentProperty() {
        // The default is null, so a layout without a "columns" child carries no value at all.
        super("columns", null, GridLayout.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component,
                                               App app,
                                               Screen screen,
                                               CodeNavigator codeNavigator) {
        // Returning null means no property editor is created for the grid columns.
        return null;
    }

    @Override
    public String getGetterName() {
        return "getColumnsValue";
    }

    @Override
    public GridColumnsValue getValue(Component component) {
        // invokeGetter calls the method named by getGetterName, so that name and the GridLayout
        // method must stay in step.
        return (GridColumnsValue) invokeGetter(this, component);
    }

    @Override
    public void setValue(Component component,
                         Object value) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        ((GridLayout) component).setColumnsValue((GridColumnsValue) value);
    }

    @Override
    public GridColumnsValue fromXml(Element element) {
        if (element == null) {
            return null;
        }
        // The value lives in a child element, not an attribute. If the child is absent the result
        // is null, the same as for a null element.
        Element columnsEl = DomUtil.getChild(element, "columns");
        if (columnsEl != null) {
            GridColumnsValue value = new GridColumnsValue();
            value.fromXml(columnsEl);
            return value;
        }

        return null;
    }

    @Override
    protected void _toXml(Element element,
                          Object value,
                          App app) {

        GridColumnsValue columns = (GridColumnsValue) value;
        // The value writes its own XML into the element it is given.
        columns.toXml(element, app);
    }

    @Override
    public String getSetterName() {
        return "setColumnsValue";
    }

    @Override
    public List<String> usedXmlTags() {
        // "columns" is the only XML tag this property reads and writes.
        return Arrays.asList("columns");
    }

    @Override
    public boolean isSameValues(Object value1,
                                Object value2) {
        // Null equals only null. Otherwise the comparison is delegated to the first value's
        // isEqual, so value1 must be a FieldsValue and value2 a ValueModel or null.
        if (value1 != null)
            return ((FieldsValue) value1).isEqual((ValueModel) value2);
        else return value2 == null;
    }
}
