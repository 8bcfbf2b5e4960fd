/*
 * Binds one function-typed PivotTable property whose name is given by the caller, so one class can
 * serve several such properties. The component is read and written by reflection on accessor names
 * taken from that name. The same name picks the child element read by fromXml and the
 * chart-prefixed tag cleared and written by _toXml.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.CodeNavigator;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.PivotTable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.PivotTableFunctionEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableFunction;
import com.vaadin.ui.Component;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class PivotTableFunctionComponentProperty extends ObjectComponentProperty {

    public PivotTableFunctionComponentProperty(String property) {
        super(property, null, PivotTable.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, App app, Screen screen, CodeNavigator codeNavigator) {
        // The editor gets the property name so it edits the same value this instance reads and
        // writes; unlike some sibling properties, no screen is set on it.
        return new PivotTableFunctionEditor(getProperty(), app);
    }

    @Override
    public Object getValue(Component component) {
        // Any result that is not a PivotTableFunction, null included, is reported as null.
        Object value = invokeGetter(this, component);
        if (value instanceof PivotTableFunction) {
            return value;
        }
        return null;
    }

    @Override
    public void setValue(Component component, Object value) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // getMethod needs a public PivotTable setter taking exactly PivotTableFunction, else
        // NoSuchMethodException; invoke throws IllegalArgumentException if the component is not a
        // PivotTable.
        Method setter = PivotTable.class.getMethod(getSetterName(), PivotTableFunction.class);
        setter.invoke(component, value);
    }

    @Override
    public PivotTableFunction fromXml(Element element) {
        if (element == null) {
            return null;
        }
        Element functionEl = DomUtil.getChild(element, getProperty());
        if (functionEl != null) {
            // For a property named x, the child read here is x and the tag cleared on save is
            // chart:x.
            PivotTableFunction value = new PivotTableFunction(getProperty());
            value.fromXml(functionEl);
            return value;
        }
        return null;
    }

    @Override
    protected void _toXml(Element element, Object value, App app) {
        // Every earlier chart-prefixed child of this name is removed before the function writes
        // itself, so copies do not pile up across saves.
        for (Element el : DomUtil.getChildren(element, "chart:" + getProperty())) {
            element.removeChild(el);
        }
        PivotTableFunction function = (PivotTableFunction) value;
        function.toXml(element, app);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList("chart:" + getProperty());
    }
}
