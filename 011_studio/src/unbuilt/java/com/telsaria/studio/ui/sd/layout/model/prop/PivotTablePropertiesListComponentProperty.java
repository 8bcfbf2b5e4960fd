package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.CodeNavigator;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.PivotTable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.PivotTablePropertiesListEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTablePropertiesList;
import com.vaadin.ui.Component;

import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

/**
 * Handles a named pivot table property whose value is a PivotTablePropertiesList, with the name
 * supplied by the caller. That name decides the reflective getter and setter, the child element
 * that fromXml reads, the "chart:"-prefixed tag that _toXml clears and usedXmlTags reports, and
 * the name passed to the editor and to each list it creates. For example, with the name "x" the
 * class reads the child "x" and rewrites "chart:x". The editor also receives the current screen.
 */
public class PivotTablePropertiesListComponentProperty extends ObjectComponentProperty {
    public PivotTablePropertiesListComponentProperty(String property) {
        super(property, null, PivotTable.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component c, App app, Screen screen, CodeNavigator navigator) {
        // The editor is created with the property name, the app and the screen; the component and
        // navigator are ignored.
        PivotTablePropertiesListEditor editor = new PivotTablePropertiesListEditor(getProperty(), app);
        editor.setScreen(screen);
        return editor;
    }

    @Override
    public Object getValue(Component c) {
        Object v = invokeGetter(this, c);
        // The getter result is returned only if it is a PivotTablePropertiesList; null and any
        // other type give null.
        if (v instanceof PivotTablePropertiesList) {
            return v;
        }
        return null;
    }

    @SneakyThrows
    @Override
    public void setValue(Component c, Object value) {
        // The setter is looked up by its name with a PivotTablePropertiesList parameter;
        // @SneakyThrows rethrows reflection exceptions undeclared.
        PivotTable.class.getMethod(getSetterName(), PivotTablePropertiesList.class).invoke(c, value);
    }

    @Override
    public PivotTablePropertiesList fromXml(Element componentElement) {
        if (componentElement == null) {
            return null;
        }
        Element listElement = DomUtil.getChild(componentElement, getProperty());
        if (listElement != null) {
            // The list is given the property name so that its toXml writes under the same name.
            PivotTablePropertiesList list = new PivotTablePropertiesList(getProperty());
            list.fromXml(listElement);
            return list;
        }
        return null;
    }

    @Override
    protected void _toXml(Element componentElement, Object value, App app) {
        // All old "chart:"-prefixed elements for this name are removed first, so saving replaces
        // the setting rather than adding to it.
        List<Element> oldProperties = DomUtil.getChildren(componentElement, "chart:" + getProperty());
        for (Element oldElement : oldProperties) {
            componentElement.removeChild(oldElement);
        }
        // value must be a PivotTablePropertiesList, or the cast throws.
        PivotTablePropertiesList list = (PivotTablePropertiesList) value;
        list.toXml(componentElement, app);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList("chart:" + getProperty());
    }
}
