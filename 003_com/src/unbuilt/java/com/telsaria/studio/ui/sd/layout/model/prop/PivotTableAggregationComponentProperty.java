/*
 * Handles a PivotTable's aggregation settings as a structured value kept in a child XML element.
 * Parsing builds a PivotTableAggregation from that element. Saving first removes existing
 * chart:aggregation children and then lets the value write itself. Editing goes through a
 * PivotTableAggregationEditor bound to the screen.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.NavigationListener;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.PivotTable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.PivotTableAggregationEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableAggregation;
import com.vaadin.ui.Component;

import java.util.Collections;
import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class PivotTableAggregationComponentProperty extends ObjectComponentProperty {

    public PivotTableAggregationComponentProperty() {
        super("aggregation", null, PivotTable.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, App app, Screen screen, NavigationListener navigationListener) {
        // Creates a fresh editor on each call, bound to the given screen.
        PivotTableAggregationEditor editor = new PivotTableAggregationEditor(app);
        editor.setScreen(screen);
        return editor;
    }

    @Override
    public Object getValue(Component component) {
        // Casts directly, so the component must be a PivotTable or a ClassCastException follows.
        return ((PivotTable)component).getAggregation();
    }

    @Override
    public void setValue(Component component, Object value) {
        ((PivotTable)component).setAggregation((PivotTableAggregation) value);
    }

    @Override
    public PivotTableAggregation fromXml(Element element) {
        // No element, or no aggregation child, gives null.
        if (element == null) {
            return null;
        }

        Element e = DomUtil.getChild(element, "aggregation");
        if (e != null) {
            PivotTableAggregation value = new PivotTableAggregation();
            value.fromXml(e);
            return value;
        } else {
            return null;
        }
    }

    @Override
    protected void _toXml(Element parentElement, Object value, App app) {
        // Old chart:aggregation elements are cleared first so repeated saves leave only what the
        // value writes.
        for (Element e : DomUtil.getChildren(parentElement, "chart:aggregation")) {
            parentElement.removeChild(e);
        }

        ((PivotTableAggregation)value).toXml(parentElement, app);
    }

    @Override
    public List<String> usedXmlTags() {
        // Names the tag this property owns in the component's XML.
        return Collections.singletonList("chart:aggregation");
    }
}
