package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.CodeNavigator;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.PivotTable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.PivotTableInclusionsEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableInclusions;
import com.vaadin.ui.Component;

import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

/**
 * Handles one named pivot table inclusion property, with the name supplied by the caller, so the
 * same class can serve several PivotTable settings. That name selects the reflective getter and
 * setter, the child element read by fromXml, the "chart:"-prefixed tag that _toXml clears and
 * usedXmlTags reports, and the name given to both the editor and each PivotTableInclusions value.
 * The editor is also bound to the current screen. Saving removes any old elements for the property
 * before the value writes itself.
 */
public class PivotTableInclusionsComponentProperty extends ObjectComponentProperty {
    public PivotTableInclusionsComponentProperty(String property) {
        super(property, null, PivotTable.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component c, App app, Screen screen, CodeNavigator navigator) {
        // The editor takes the property name and the app, then the screen; the component and
        // navigator are not used.
        PivotTableInclusionsEditor editor = new PivotTableInclusionsEditor(getProperty(), app);
        editor.setScreen(screen);
        return editor;
    }

    @Override
    public Object getValue(Component c) {
        Object v = invokeGetter(this, c);
        // The reflective getter's result is passed on only if it is a PivotTableInclusions;
        // anything else, including null, becomes null.
        if (v instanceof PivotTableInclusions) {
            return v;
        }
        return null;
    }

    @SneakyThrows
    @Override
    public void setValue(Component c, Object value) {
        // The setter is found by its name and the PivotTableInclusions parameter type. Reflection
        // failures are rethrown undeclared through @SneakyThrows.
        PivotTable.class.getMethod(getSetterName(), PivotTableInclusions.class).invoke(c, value);
    }

    @Override
    public PivotTableInclusions fromXml(Element componentElement) {
        if (componentElement == null) {
            return null;
        }
        Element inclusionsElement = DomUtil.getChild(componentElement, getProperty());
        if (inclusionsElement != null) {
            // The value is created with the property name, which it needs to write the matching
            // element again later.
            PivotTableInclusions inclusions = new PivotTableInclusions(getProperty());
            inclusions.fromXml(inclusionsElement);
            return inclusions;
        }
        return null;
    }

    @Override
    protected void _toXml(Element componentElement, Object value, App app) {
        // For the name "x" this removes each "chart:x" child before the new value writes itself.
        List<Element> oldProperties = DomUtil.getChildren(componentElement, "chart:" + getProperty());
        for (Element oldElement : oldProperties) {
            componentElement.removeChild(oldElement);
        }
        // value must be a PivotTableInclusions, or the cast throws ClassCastException.
        PivotTableInclusions inclusions = (PivotTableInclusions) value;
        inclusions.toXml(componentElement, app);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList("chart:" + getProperty());
    }
}
