/*
 * Connects the pivot table's aggregations collection to the designer's property sheet in the same
 * way. The component's getter and setter hold the live value, and a PivotTableAggregationsEditor
 * bound to the current screen edits it. Loading looks for an "aggregations" child and fills a new
 * PivotTableAggregations from it. Saving deletes each "chart:aggregations" child already present
 * and then hands the element to the value's own toXml, so the component element never keeps an
 * earlier copy next to the new one.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.CodeNavigator;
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

    @Override
    public ObjectPropertyHandler createHandler(Component c, App app, Screen screen, CodeNavigator navigator) {
        // Only the app and the screen reach the editor; the component and navigator are ignored.
        PivotTableAggregationsEditor editor = new PivotTableAggregationsEditor(app);
        editor.setScreen(screen);
        return editor;
    }

    @Override
    public Object getValue(Component c) {
        // The cast assumes the designer passes a PivotTable component.
        return ((PivotTable) c).getAggregations();
    }

    @Override
    public void setValue(Component c, Object value) {
        ((PivotTable) c).setAggregations((PivotTableAggregations) value);
    }

    @Override
    public PivotTableAggregations fromXml(Element componentElement) {
        // Returns null both for a missing element and for a missing "aggregations" child, so
        // callers cannot tell the two cases apart.
        if (componentElement == null) {
            return null;
        }
        Element aggregationsElement = DomUtil.getChild(componentElement, "aggregations");
        if (aggregationsElement != null) {
            PivotTableAggregations aggregations = new PivotTableAggregations();
            aggregations.fromXml(aggregationsElement);
            return aggregations;
        }
        return null;
    }

    @Override
    protected void _toXml(Element componentElement, Object value, App app) {
        // Old elements are removed before writing, because toXml writes into the component element
        // directly.
        List<Element> oldProperties = DomUtil.getChildren(componentElement, "chart:aggregations");
        for (Element oldElement : oldProperties) {
            componentElement.removeChild(oldElement);
        }
        // value must be a PivotTableAggregations; any other type throws ClassCastException.
        PivotTableAggregations aggregations = (PivotTableAggregations) value;
        aggregations.toXml(componentElement, app);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList("chart:aggregations");
    }
}
