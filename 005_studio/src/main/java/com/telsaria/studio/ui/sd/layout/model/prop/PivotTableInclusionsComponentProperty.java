/*
 * Binds one inclusions-typed PivotTable property whose name comes from the constructor, so the
 * same class can back more than one such property. getValue and setValue use reflection on
 * accessor names derived from that name. fromXml reads the child element of that name into a new
 * PivotTableInclusions. _toXml replaces any chart-prefixed child of that name with the value's own
 * output.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.CodeNavigator;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.PivotTable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.PivotTableInclusionsEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableInclusions;
import com.vaadin.ui.Component;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class PivotTableInclusionsComponentProperty extends ObjectComponentProperty {

    public PivotTableInclusionsComponentProperty(String property) {
        super(property, null, PivotTable.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, App app, Screen screen, CodeNavigator codeNavigator) {
        PivotTableInclusionsEditor editor = new PivotTableInclusionsEditor(getProperty(), app);
        // Besides the property name, the editor receives the screen before it is returned.
        editor.setScreen(screen);
        return editor;
    }

    @Override
    public Object getValue(Component component) {
        // Only a PivotTableInclusions result is passed on; null or any other type becomes null.
        Object value = invokeGetter(this, component);
        if (value instanceof PivotTableInclusions) {
            return value;
        }
        return null;
    }

    @Override
    public void setValue(Component component, Object value) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // The setter lookup requires a public method on PivotTable taking PivotTableInclusions; a
        // missing one throws NoSuchMethodException, and a non-PivotTable component makes invoke
        // throw IllegalArgumentException.
        Method setter = PivotTable.class.getMethod(getSetterName(), PivotTableInclusions.class);
        setter.invoke(component, value);
    }

    @Override
    public PivotTableInclusions fromXml(Element element) {
        if (element == null) {
            return null;
        }
        Element inclusionsEl = DomUtil.getChild(element, getProperty());
        if (inclusionsEl != null) {
            // The value is built with the property name, so it keeps the name it was read under;
            // for a property named x the child read is x.
            PivotTableInclusions value = new PivotTableInclusions(getProperty());
            value.fromXml(inclusionsEl);
            return value;
        }
        return null;
    }

    @Override
    protected void _toXml(Element element, Object value, App app) {
        // All earlier chart-prefixed children of this name go first, so earlier copies do not pile
        // up across saves.
        for (Element el : DomUtil.getChildren(element, "chart:" + getProperty())) {
            element.removeChild(el);
        }
        PivotTableInclusions inclusions = (PivotTableInclusions) value;
        inclusions.toXml(element, app);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList("chart:" + getProperty());
    }
}
