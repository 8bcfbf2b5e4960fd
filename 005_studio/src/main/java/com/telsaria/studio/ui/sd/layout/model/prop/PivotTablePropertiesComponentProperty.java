/*
 * Links the fixed "properties" value of a PivotTable to the object-property framework. Values move
 * between the component and the framework through PivotTable's typed getter and setter. fromXml
 * fills a new PivotTableProperties from the properties child, and _toXml drops old
 * chart:properties children before the value writes itself. createHandler hands out an editor
 * already tied to the screen.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.CodeNavigator;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.PivotTable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.PivotTablePropertiesEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableProperties;
import com.vaadin.ui.Component;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class PivotTablePropertiesComponentProperty extends ObjectComponentProperty {

    public PivotTablePropertiesComponentProperty() {
        super("properties", null, PivotTable.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, App app, Screen screen, CodeNavigator codeNavigator) {
        PivotTablePropertiesEditor editor = new PivotTablePropertiesEditor(app);
        editor.setScreen(screen);
        return editor;
    }

    @Override
    public Object getValue(Component component) {
        // Only PivotTable components are expected; any other type fails the cast with
        // ClassCastException.
        return ((PivotTable) component).getProperties();
    }

    @Override
    public void setValue(Component component, Object value) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        ((PivotTable) component).setProperties((PivotTableProperties) value);
    }

    @Override
    public PivotTableProperties fromXml(Element element) {
        // Null input and an element without a properties child both give null, so callers cannot
        // tell the two apart.
        if (element == null) {
            return null;
        }
        Element propertiesEl = DomUtil.getChild(element, "properties");
        if (propertiesEl != null) {
            PivotTableProperties value = new PivotTableProperties();
            value.fromXml(propertiesEl);
            return value;
        }
        return null;
    }

    @Override
    protected void _toXml(Element element, Object value, App app) {
        // Stale chart:properties children are removed before writing, so one save does not add a
        // second copy beside the old one.
        for (Element el : DomUtil.getChildren(element, "chart:properties")) {
            element.removeChild(el);
        }
        PivotTableProperties properties = (PivotTableProperties) value;
        properties.toXml(element, app);
    }

    @Override
    public List<String> usedXmlTags() {
        // This tag list matches the tag that _toXml clears.
        return Collections.singletonList("chart:properties");
    }
}
