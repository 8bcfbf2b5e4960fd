/*
 * Handles inclusion lists on a PivotTable, with the property name supplied by the constructor, so
 * one class can back any property of this kind. Reading and writing the live value use reflection
 * keyed on that name, and XML loading takes the child element of the same name. Saving removes
 * chart:<name> children before the PivotTableInclusions value writes itself. The name is also
 * passed to the editor and to each new value object.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.NavigationListener;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.PivotTable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.PivotTableInclusionsEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableInclusions;
import com.vaadin.ui.Component;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;
import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class PivotTableInclusionsComponentProperty extends ObjectComponentProperty {

    public PivotTableInclusionsComponentProperty(String name) {
        super(name, null, PivotTable.class);
    }

    /**
     * The editor is built with the property name and the app, then given the screen.
     */
    @Override
    public ObjectPropertyHandler createHandler(Component component, App app, Screen screen,
                                               NavigationListener navigationListener) {
        PivotTableInclusionsEditor editor = new PivotTableInclusionsEditor(getProperty(), app);
        editor.setScreen(screen);
        return editor;
    }

    /**
     * Any getter result that is not a PivotTableInclusions, including null, is reported as null.
     */
    @Override
    public Object getValue(Component component) {
        Object property = invokeGetter(this, component);
        if (property instanceof PivotTableInclusions) {
            return property;
        } else {
            return null;
        }
    }

    @Override
    @SneakyThrows
    public void setValue(Component component, Object property) {
        Method setter = PivotTable.class.getMethod(getSetterName(), PivotTableInclusions.class);
        setter.invoke(component, property);
    }

    /**
     * A null element or an absent child gives null; otherwise a value named after this property
     * parses the child.
     */
    @Override
    public PivotTableInclusions fromXml(Element componentElement) {
        if (componentElement == null) {
            return null;
        }

        Element element = DomUtil.getChild(componentElement, getProperty());
        if (element != null) {
            PivotTableInclusions inclusions = new PivotTableInclusions(getProperty());
            inclusions.fromXml(element);
            return inclusions;
        }

        return null;
    }

    @Override
    protected void _toXml(Element componentElement, Object property, App app) {
        List<Element> es = DomUtil.getChildren(componentElement, "chart:" + getProperty());
        for (Element element : es) {
            componentElement.removeChild(element);
        }
        PivotTableInclusions inclusions = (PivotTableInclusions) property;
        inclusions.toXml(componentElement, app);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList("chart:" + getProperty());
    }
}
