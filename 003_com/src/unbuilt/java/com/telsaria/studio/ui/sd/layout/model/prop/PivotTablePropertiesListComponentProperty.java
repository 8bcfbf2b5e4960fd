/*
 * Handles any PivotTable property that holds a PivotTablePropertiesList, with the property name
 * supplied by the constructor. Access to the component is reflective: the getter goes through
 * invokeGetter, and the setter is a looked-up method taking PivotTablePropertiesList. XML loading
 * reads the child named after the property, and saving clears chart:<name> children before the
 * list writes itself. The editor and each loaded list are also given the name.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.NavigationListener;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.PivotTable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.PivotTablePropertiesListEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTablePropertiesList;
import com.vaadin.ui.Component;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;
import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class PivotTablePropertiesListComponentProperty extends ObjectComponentProperty {

    public PivotTablePropertiesListComponentProperty(String name) {
        super(name, null, PivotTable.class);
    }

    /**
     * The editor gets the property name and the app, and then the screen.
     */
    @Override
    public ObjectPropertyHandler createHandler(Component component, App app, Screen screen,
                                               NavigationListener navigationListener) {
        PivotTablePropertiesListEditor editor = new PivotTablePropertiesListEditor(getProperty(), app);
        editor.setScreen(screen);
        return editor;
    }

    /**
     * Filters the reflective result by type, turning null or an unexpected type into null.
     */
    @Override
    public Object getValue(Component component) {
        Object property = invokeGetter(this, component);
        if (property instanceof PivotTablePropertiesList) {
            return property;
        } else {
            return null;
        }
    }

    @Override
    @SneakyThrows
    public void setValue(Component component, Object property) {
        Method setter = PivotTable.class.getMethod(getSetterName(), PivotTablePropertiesList.class);
        setter.invoke(component, property);
    }

    @Override
    public PivotTablePropertiesList fromXml(Element componentElement) {
        if (componentElement == null) {
            return null;
        }

        Element element = DomUtil.getChild(componentElement, getProperty());
        if (element != null) {
            PivotTablePropertiesList properties = new PivotTablePropertiesList(getProperty());
            properties.fromXml(element);
            return properties;
        }

        return null;
    }

    /**
     * For a name such as "x", every chart:x child is deleted first, so old copies do not remain
     * beside the new output.
     */
    @Override
    protected void _toXml(Element componentElement, Object property, App app) {
        List<Element> es = DomUtil.getChildren(componentElement, "chart:" + getProperty());
        for (Element element : es) {
            componentElement.removeChild(element);
        }
        PivotTablePropertiesList properties = (PivotTablePropertiesList) property;
        properties.toXml(componentElement, app);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList("chart:" + getProperty());
    }
}
