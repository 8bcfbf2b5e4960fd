/*
 * Exposes the pivot table's derived properties as one editable designer property. getValue and
 * setValue pass the value straight through the PivotTable component's typed accessors, and
 * createHandler returns a PivotTableDerivedPropertiesEditor tied to the current screen. fromXml
 * turns a "derivedProperties" child of the component element into a new
 * PivotTableDerivedProperties. _toXml first removes any "chart:derivedProperties" children and
 * then has the value write itself, and usedXmlTags reports that same tag.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.CodeNavigator;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.PivotTable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.PivotTableDerivedPropertiesEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableDerivedProperties;
import com.vaadin.ui.Component;

import java.util.Collections;
import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class PivotTableDerivedPropertiesComponentProperty extends ObjectComponentProperty {
    public PivotTableDerivedPropertiesComponentProperty() {
        super("derivedProperties", null, PivotTable.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component c, App app, Screen screen, CodeNavigator navigator) {
        // A new editor is built on each call with the app and the screen; the component and
        // navigator arguments play no part.
        PivotTableDerivedPropertiesEditor editor = new PivotTableDerivedPropertiesEditor(app);
        editor.setScreen(screen);
        return editor;
    }

    @Override
    public Object getValue(Component c) {
        // The cast requires c to be a PivotTable; the property is registered for that class in the
        // constructor.
        return ((PivotTable) c).getDerivedProperties();
    }

    @Override
    public void setValue(Component c, Object value) {
        ((PivotTable) c).setDerivedProperties((PivotTableDerivedProperties) value);
    }

    @Override
    public PivotTableDerivedProperties fromXml(Element componentElement) {
        // With no element, or no matching child, the result is null rather than an empty value.
        if (componentElement == null) {
            return null;
        }
        Element derivedPropertiesElement = DomUtil.getChild(componentElement, "derivedProperties");
        if (derivedPropertiesElement != null) {
            PivotTableDerivedProperties properties = new PivotTableDerivedProperties();
            properties.fromXml(derivedPropertiesElement);
            return properties;
        }
        return null;
    }

    @Override
    protected void _toXml(Element componentElement, Object value, App app) {
        // Every earlier "chart:derivedProperties" child is removed, so a save replaces the setting
        // instead of adding a second copy.
        List<Element> oldProperties = DomUtil.getChildren(componentElement, "chart:derivedProperties");
        for (Element oldElement : oldProperties) {
            componentElement.removeChild(oldElement);
        }
        // value must be a PivotTableDerivedProperties, or the cast throws.
        PivotTableDerivedProperties properties = (PivotTableDerivedProperties) value;
        properties.toXml(componentElement, app);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList("chart:derivedProperties");
    }
}
