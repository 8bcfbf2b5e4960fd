/*
 * Binds the pivot table's "properties" setting to the layout designer. The value lives on the
 * PivotTable component and is read and written through its typed accessors. A
 * PivotTablePropertiesEditor linked to the current screen edits it. On load, a "properties" child
 * of the component element is turned into a new PivotTableProperties. On save, all
 * "chart:properties" children are removed before the value's toXml writes the replacement, which
 * keeps one copy no matter how often the screen is saved.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.CodeNavigator;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.PivotTable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.PivotTablePropertiesEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableProperties;
import com.vaadin.ui.Component;

import java.util.Collections;
import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class PivotTablePropertiesComponentProperty extends ObjectComponentProperty {
    public PivotTablePropertiesComponentProperty() {
        super("properties", null, PivotTable.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component c, App app, Screen screen, CodeNavigator navigator) {
        // Each call builds a fresh editor from the app and the screen; the component and navigator
        // are unused.
        PivotTablePropertiesEditor editor = new PivotTablePropertiesEditor(app);
        editor.setScreen(screen);
        return editor;
    }

    @Override
    public Object getValue(Component c) {
        // c is cast to PivotTable without a check, so any other component throws
        // ClassCastException.
        return ((PivotTable) c).getProperties();
    }

    @Override
    public void setValue(Component c, Object value) {
        ((PivotTable) c).setProperties((PivotTableProperties) value);
    }

    @Override
    public PivotTableProperties fromXml(Element componentElement) {
        // A null element or a missing "properties" child gives null instead of an empty
        // PivotTableProperties.
        if (componentElement == null) {
            return null;
        }
        Element propertiesElement = DomUtil.getChild(componentElement, "properties");
        if (propertiesElement != null) {
            PivotTableProperties properties = new PivotTableProperties();
            properties.fromXml(propertiesElement);
            return properties;
        }
        return null;
    }

    @Override
    protected void _toXml(Element componentElement, Object value, App app) {
        // The removal has to happen before writing, because toXml writes into the same component
        // element.
        List<Element> oldProperties = DomUtil.getChildren(componentElement, "chart:properties");
        for (Element oldElement : oldProperties) {
            componentElement.removeChild(oldElement);
        }
        // value must be a PivotTableProperties.
        PivotTableProperties properties = (PivotTableProperties) value;
        properties.toXml(componentElement, app);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList("chart:properties");
    }
}
