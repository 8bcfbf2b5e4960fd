/*
 * Connects the pivot table's aggregations value to the layout designer under the property name
 * "aggregations". It reads and sets the value on a PivotTable, loads it from the matching child of
 * the component's XML element, and writes it back after removing earlier copies. Editing goes
 * through a PivotTableAggregationsEditor, and the value object handles its own XML contents.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.NavigationListener;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.PivotTable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.PivotTableAggregationsEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableAggregations;
import com.vaadin.ui.Component;

import java.util.Collections;
import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class PivotTableAggregationsComponentProperty extends ObjectComponentProperty {

    public PivotTableAggregationsComponentProperty() {
        super("aggregations", null, PivotTable.class);
    }

    /**
     * A new editor is built on each call and given the screen; the component and navigation
     * listener are not used.
     */
    @Override
    public ObjectPropertyHandler createHandler(Component component, App app, Screen screen,
                                               NavigationListener navigationListener) {
        PivotTableAggregationsEditor editor = new PivotTableAggregationsEditor(app);
        editor.setScreen(screen);
        return editor;
    }

    /**
     * The cast assumes a PivotTable; any other component throws ClassCastException.
     */
    @Override
    public Object getValue(Component component) {
        return ((PivotTable) component).getAggregations();
    }

    @Override
    public void setValue(Component component, Object property) {
        ((PivotTable) component).setAggregations((PivotTableAggregations) property);
    }

    /**
     * Returns null for a null element or when no aggregations child exists; otherwise a fresh
     * value reads itself from that child.
     */
    @Override
    public PivotTableAggregations fromXml(Element componentElement) {
        if (componentElement == null) {
            return null;
        }

        Element element = DomUtil.getChild(componentElement, "aggregations");
        if (element != null) {
            PivotTableAggregations aggregations = new PivotTableAggregations();
            aggregations.fromXml(element);
            return aggregations;
        }

        return null;
    }

    /**
     * Existing chart:aggregations children are removed first, so repeated saves do not pile up
     * copies beside the one toXml writes.
     */
    @Override
    protected void _toXml(Element componentElement, Object property, App app) {
        List<Element> es = DomUtil.getChildren(componentElement, "chart:aggregations");
        for (Element element : es) {
            componentElement.removeChild(element);
        }
        PivotTableAggregations aggregations = (PivotTableAggregations) property;
        aggregations.toXml(componentElement, app);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList("chart:aggregations");
    }
}
