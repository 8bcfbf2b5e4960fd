/*
 * Maps the pivot table's derived properties onto the designer property "derivedProperties".
 * Getting and setting go straight to the PivotTable's accessors. Loading builds a
 * PivotTableDerivedProperties from the derivedProperties child of the component element. Saving
 * first drops every chart:derivedProperties child and then lets the value write itself, and a
 * PivotTableDerivedPropertiesEditor, given the current screen, handles editing.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.NavigationListener;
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

    /**
     * Builds a fresh editor on each call and hands it the screen; the other arguments go unused.
     */
    @Override
    public ObjectPropertyHandler createHandler(Component component, App app, Screen screen,
                                               NavigationListener navigationListener) {
        PivotTableDerivedPropertiesEditor editor = new PivotTableDerivedPropertiesEditor(app);
        editor.setScreen(screen);
        return editor;
    }

    /**
     * Requires a PivotTable component; the unchecked cast throws ClassCastException otherwise.
     */
    @Override
    public Object getValue(Component component) {
        return ((PivotTable) component).getDerivedProperties();
    }

    @Override
    public void setValue(Component component, Object property) {
        ((PivotTable) component).setDerivedProperties((PivotTableDerivedProperties) property);
    }

    /**
     * A null input or a missing derivedProperties child both yield null, so callers must handle an
     * absent value; a present child is parsed into a new object.
     */
    @Override
    public PivotTableDerivedProperties fromXml(Element componentElement) {
        if (componentElement == null) {
            return null;
        }

        Element element = DomUtil.getChild(componentElement, "derivedProperties");
        if (element != null) {
            PivotTableDerivedProperties derivedProperties = new PivotTableDerivedProperties();
            derivedProperties.fromXml(element);
            return derivedProperties;
        }

        return null;
    }

    /**
     * Old chart:derivedProperties children are removed before writing, so the element does not
     * appear twice after repeated saves.
     */
    @Override
    protected void _toXml(Element componentElement, Object property, App app) {
        List<Element> es = DomUtil.getChildren(componentElement, "chart:derivedProperties");
        for (Element element : es) {
            componentElement.removeChild(element);
        }
        PivotTableDerivedProperties properties = (PivotTableDerivedProperties) property;
        properties.toXml(componentElement, app);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList("chart:derivedProperties");
    }
}
