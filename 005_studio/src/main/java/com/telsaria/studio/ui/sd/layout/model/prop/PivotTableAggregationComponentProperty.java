/*
 * Binds the PivotTable "aggregation" property to a PivotTableAggregation value object. The
 * component is read and written through its typed accessors, and editing uses a
 * PivotTableAggregationEditor bound to the screen. XML work is delegated to the value. fromXml
 * parses the aggregation child, and _toXml drops existing "chart:aggregation" children before the
 * value writes itself.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.CodeNavigator;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.PivotTable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.PivotTableAggregationEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableAggregation;
import com.vaadin.ui.Component;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class PivotTableAggregationComponentProperty extends ObjectComponentProperty {

    public PivotTableAggregationComponentProperty() {
        super("aggregation", null, PivotTable.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, App app, Screen screen, CodeNavigator codeNavigator) {
        PivotTableAggregationEditor editor = new PivotTableAggregationEditor(app);
        editor.setScreen(screen);
        return editor;
    }

    @Override
    public Object getValue(Component component) {
        // The cast is direct, so the component must be a PivotTable or a ClassCastException
        // follows.
        return ((PivotTable) component).getAggregation();
    }

    @Override
    public void setValue(Component component, Object value) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        ((PivotTable) component).setAggregation((PivotTableAggregation) value);
    }

    @Override
    public PivotTableAggregation fromXml(Element element) {
        // A null element, or one without an aggregation child, yields null, meaning no aggregation
        // is set. Otherwise a new value parses that child.
        if (element == null)
            return null;
        Element aggregationEl = DomUtil.getChild(element, "aggregation");
        if (aggregationEl != null) {
            PivotTableAggregation value = new PivotTableAggregation();
            value.fromXml(aggregationEl);
            return value;
        }
        return null;
    }

    @Override
    protected void _toXml(Element element, Object value, App app) {
        // Existing children are removed first so that writing again does not leave earlier
        // aggregation elements beside the new one.
        for (Element el : DomUtil.getChildren(element, "chart:aggregation")) {
            element.removeChild(el);
        }
        // value must be a non-null PivotTableAggregation, because a null value reaches toXml and
        // throws NullPointerException.
        PivotTableAggregation aggregation = (PivotTableAggregation) value;
        aggregation.toXml(element, app);
    }

    @Override
    public List<String> usedXmlTags() {
        // Reports the single tag that this property clears and writes in _toXml.
        return Collections.singletonList("chart:aggregation");
    }
}
