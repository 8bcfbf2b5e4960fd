/*
 * Binds the PivotTable "aggregations" property to a PivotTableAggregations value object. Reading
 * and writing go through the component's typed accessors, and editing uses a
 * PivotTableAggregationsEditor bound to the screen. fromXml builds the value from the aggregations
 * child element. _toXml first removes all "chart:aggregations" children and then lets the value
 * append its own XML.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.CodeNavigator;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.PivotTable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.PivotTableAggregationsEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableAggregations;
import com.vaadin.ui.Component;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class PivotTableAggregationsComponentProperty extends ObjectComponentProperty {

    public PivotTableAggregationsComponentProperty() {
        super("aggregations", null, PivotTable.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, App app, Screen screen, CodeNavigator codeNavigator) {
        PivotTableAggregationsEditor editor = new PivotTableAggregationsEditor(app);
        editor.setScreen(screen);
        return editor;
    }

    @Override
    public Object getValue(Component component) {
        // The cast is direct, so only PivotTable components are accepted and others throw
        // ClassCastException.
        return ((PivotTable) component).getAggregations();
    }

    @Override
    public void setValue(Component component, Object value) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        ((PivotTable) component).setAggregations((PivotTableAggregations) value);
    }

    @Override
    public PivotTableAggregations fromXml(Element element) {
        // Without an element, or without an aggregations child, the result is null rather than an
        // empty value.
        if (element == null) {
            return null;
        }
        Element rowsEl = DomUtil.getChild(element, "aggregations");
        if (rowsEl != null) {
            PivotTableAggregations value = new PivotTableAggregations();
            value.fromXml(rowsEl);
            return value;
        }
        return null;
    }

    @Override
    protected void _toXml(Element element, Object value, App app) {
        // Stale aggregations elements are cleared before writing, so repeated saves do not
        // accumulate copies next to the new output.
        for (Element el : DomUtil.getChildren(element, "chart:aggregations")) {
            element.removeChild(el);
        }
        // The cast assumes a PivotTableAggregations value. A null value fails with
        // NullPointerException on toXml.
        PivotTableAggregations aggregations = (PivotTableAggregations) value;
        aggregations.toXml(element, app);
    }

    @Override
    public List<String> usedXmlTags() {
        // This is the one tag that _toXml clears before the value writes itself.
        return Collections.singletonList("chart:aggregations");
    }
}
