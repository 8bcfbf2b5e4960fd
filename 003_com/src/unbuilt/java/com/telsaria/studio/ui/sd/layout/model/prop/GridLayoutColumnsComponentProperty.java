/*
 * Binds the "columns" object property of the studio GridLayout to a GridColumnsValue, kept in a
 * "columns" child element of the layout XML. getValue reads it through invokeGetter, and
 * getColumnsValue and setColumnsValue are the declared accessor names. setValue calls
 * setColumnsValue directly. No editor handler is created, and equality against the model value is
 * delegated to FieldsValue.isEqual.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.NavigationListener;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridLayout;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FieldsValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.GridColumnsValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.vaadin.ui.Component;

import java.util.Arrays;
import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class GridLayoutColumnsComponentProperty extends ObjectComponentProperty {
    public GridLayoutColumnsComponentProperty() {
        super("columns", null, GridLayout.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component componentInstance, App app, Screen screen,
                                               NavigationListener codeNavigator) {
        // No ObjectPropertyHandler is offered for this property.
        return null;
    }

    @Override
    public GridColumnsValue getValue(Component component) {
        // The cast assumes the getter returns a GridColumnsValue or null.
        return (GridColumnsValue) invokeGetter(this, component);
    }

    @Override
    public void setValue(Component component, Object o) {
        ((GridLayout) component).setColumnsValue((GridColumnsValue) o);
    }

    @Override
    public GridColumnsValue fromXml(Element element) {
        // A null element or a missing "columns" child yields null.
        if (element == null) {
            return null;
        }
        Element tableColumnsElement = DomUtil.getChild(element, "columns");
        if (tableColumnsElement != null) {
            GridColumnsValue columns = new GridColumnsValue();
            columns.fromXml(tableColumnsElement);
            return columns;
        } else {
            return null;
        }
    }

    /**
     * Assumes a non-null GridColumnsValue, which appends its own XML to element.
     */
    @Override
    protected void _toXml(Element element, Object value, App app) {
        ((GridColumnsValue) value).toXml(element, app);
    }

    @Override
    public String getGetterName() {
        return "getColumnsValue";
    }

    @Override
    public String getSetterName() {
        return "setColumnsValue";
    }

    @Override
    public List<String> usedXmlTags() {
        return Arrays.asList("columns");
    }

    @Override
    public boolean isSameValues(Object value, Object modelValue) {
        // A null value matches only a null model value. Otherwise the value is cast to FieldsValue
        // and compared with isEqual.
        if (value != null) {
            return ((FieldsValue) value).isEqual((ValueModel) modelValue);
        } else {
            return modelValue == null;
        }
    }
}
