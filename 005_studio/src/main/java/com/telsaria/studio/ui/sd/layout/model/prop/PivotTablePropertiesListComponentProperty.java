/*
 * Binds a list-of-properties value on a PivotTable whose property name is chosen by the caller,
 * letting one class back several list properties. Access to the component is reflective, using
 * getter and setter names derived from that name. Reading XML uses the child element of that name.
 * Writing clears the chart-prefixed tag of that name before the list writes itself. The editor is
 * created with the same name and the current screen.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.CodeNavigator;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.PivotTable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.PivotTablePropertiesListEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTablePropertiesList;
import com.vaadin.ui.Component;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class PivotTablePropertiesListComponentProperty extends ObjectComponentProperty {

    public PivotTablePropertiesListComponentProperty(String property) {
        super(property, null, PivotTable.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, App app, Screen screen, CodeNavigator codeNavigator) {
        PivotTablePropertiesListEditor editor = new PivotTablePropertiesListEditor(getProperty(), app);
        editor.setScreen(screen);
        return editor;
    }

    @Override
    public Object getValue(Component component) {
        // invokeGetter's result is kept only if it is a PivotTablePropertiesList; null or any
        // other type yields null.
        Object value = invokeGetter(this, component);
        if (value instanceof PivotTablePropertiesList) {
            return value;
        }
        return null;
    }

    @Override
    public void setValue(Component component, Object value) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // Looked up on each call, the setter must be public on PivotTable and take exactly
        // PivotTablePropertiesList; failures surface as NoSuchMethodException,
        // IllegalAccessException or InvocationTargetException.
        Method setter = PivotTable.class.getMethod(getSetterName(), PivotTablePropertiesList.class);
        setter.invoke(component, value);
    }

    @Override
    public PivotTablePropertiesList fromXml(Element element) {
        if (element == null) {
            return null;
        }
        Element propertiesEl = DomUtil.getChild(element, getProperty());
        if (propertiesEl != null) {
            // The list is constructed with the property name, so it keeps the name it was read
            // under.
            PivotTablePropertiesList value = new PivotTablePropertiesList(getProperty());
            value.fromXml(propertiesEl);
            return value;
        }
        return null;
    }

    @Override
    protected void _toXml(Element element, Object value, App app) {
        // For property name p, every chart:p child is removed first, so repeated saves keep a
        // single copy.
        for (Element el : DomUtil.getChildren(element, "chart:" + getProperty())) {
            element.removeChild(el);
        }
        PivotTablePropertiesList properties = (PivotTablePropertiesList) value;
        properties.toXml(element, app);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList("chart:" + getProperty());
    }
}
