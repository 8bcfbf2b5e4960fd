/*
 * Handles one pivot table function property whose name is chosen by the caller, so a single class
 * can serve more than one PivotTable setting. The name passed to the constructor drives everything
 * else: the editor, the getter and setter found by reflection, the XML child that is read, and the
 * "chart:"-prefixed tag that is cleared and reported. For example, with the name "x" the class
 * reads the child "x" and clears and reports "chart:x". Values are PivotTableFunction objects
 * built with that same name.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.CodeNavigator;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.PivotTable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.PivotTableFunctionEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableFunction;
import com.vaadin.ui.Component;

import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class PivotTableFunctionComponentProperty extends ObjectComponentProperty {
    public PivotTableFunctionComponentProperty(String property) {
        super(property, null, PivotTable.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component c, App app,
                                               Screen screen, CodeNavigator navigator) {
        // The editor gets the property name and the app; unlike the fixed-name pivot properties,
        // it is not given a screen.
        return new PivotTableFunctionEditor(getProperty(), app);
    }

    @Override
    public Object getValue(Component c) {
        Object v = invokeGetter(this, c);
        // Any getter result that is not a PivotTableFunction, including null, is reported as null.
        if (v instanceof PivotTableFunction) {
            return v;
        }
        return null;
    }

    @SneakyThrows
    @Override
    public void setValue(Component c, Object value) {
        // The setter is looked up by its name and the PivotTableFunction parameter type.
        // @SneakyThrows lets NoSuchMethodException, IllegalAccessException and
        // InvocationTargetException propagate without being declared.
        PivotTable.class.getMethod(getSetterName(), PivotTableFunction.class).invoke(c, value);
    }

    @Override
    public PivotTableFunction fromXml(Element componentElement) {
        if (componentElement == null) {
            return null;
        }
        Element functionElement = DomUtil.getChild(componentElement, getProperty());
        if (functionElement != null) {
            // The function is created with the property name so that its toXml can write the
            // matching element.
            PivotTableFunction function = new PivotTableFunction(getProperty());
            function.fromXml(functionElement);
            return function;
        }
        return null;
    }

    @Override
    protected void _toXml(Element componentElement, Object value, App app) {
        // Existing elements for this property are removed before the new value is written, so a
        // repeated save keeps a single copy.
        List<Element> oldProperties = DomUtil.getChildren(componentElement, "chart:" + getProperty());
        for (Element oldElement : oldProperties) {
            componentElement.removeChild(oldElement);
        }
        PivotTableFunction function = (PivotTableFunction) value;
        function.toXml(componentElement, app);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList("chart:" + getProperty());
    }
}
