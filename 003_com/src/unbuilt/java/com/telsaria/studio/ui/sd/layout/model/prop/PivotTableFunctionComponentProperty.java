/*
 * Handles pivot table function values under a property name chosen by the caller, so the class is
 * not tied to one PivotTable property. That name drives everything: the editor receives it, the
 * getter and setter are found by reflection from it, and XML is read from the child of that name.
 * On save, chart:<name> children are cleared before the value writes itself, and
 * PivotTableFunction carries the name and does its own XML.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.NavigationListener;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.PivotTable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.PivotTableFunctionEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableFunction;
import com.vaadin.ui.Component;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;
import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class PivotTableFunctionComponentProperty extends ObjectComponentProperty {

    public PivotTableFunctionComponentProperty(String name) {
        super(name, null, PivotTable.class);
    }

    /**
     * The editor is built from the property name and the app only; no screen is set on it.
     */
    @Override
    public ObjectPropertyHandler createHandler(Component component, App app, Screen screen,
                                               NavigationListener navigationListener) {
        return new PivotTableFunctionEditor(getProperty(), app);
    }

    /**
     * The reflective getter's result is kept only if it is a PivotTableFunction; null or any other
     * type gives null.
     */
    @Override
    public Object getValue(Component component) {
        Object property = invokeGetter(this, component);
        if (property instanceof PivotTableFunction) {
            return property;
        } else {
            return null;
        }
    }

    @Override
    @SneakyThrows
    public void setValue(Component component, Object property) {
        Method setter = PivotTable.class.getMethod(getSetterName(), PivotTableFunction.class);
        setter.invoke(component, property);
    }

    @Override
    public PivotTableFunction fromXml(Element componentElement) {
        if (componentElement == null) {
            return null;
        }

        Element element = DomUtil.getChild(componentElement, getProperty());
        if (element != null) {
            PivotTableFunction function = new PivotTableFunction(getProperty());
            function.fromXml(element);
            return function;
        }

        return null;
    }

    /**
     * For a property named "x", children tagged chart:x are removed before the value writes
     * itself, which avoids duplicates.
     */
    @Override
    protected void _toXml(Element componentElement, Object property, App app) {
        List<Element> es = DomUtil.getChildren(componentElement, "chart:" + getProperty());
        for (Element element : es) {
            componentElement.removeChild(element);
        }
        PivotTableFunction function = (PivotTableFunction) property;
        function.toXml(componentElement, app);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList("chart:" + getProperty());
    }
}
