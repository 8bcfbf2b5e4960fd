/*
 * Connects a pivot table's aggregation setting to the layout designer. It reads and writes the
 * value on the PivotTable component, creates the editor used to change it, and converts it to and
 * from screen XML. Reading looks for an "aggregation" child of the component element and passes it
 * to PivotTableAggregation.fromXml. Writing first removes every existing "chart:aggregation" child
 * and then lets PivotTableAggregation.toXml write the new content, so repeated saves do not pile
 * up copies.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.CodeNavigator;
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
    public ObjectPropertyHandler createHandler(Component c, App app, Screen screen, CodeNavigator navigator) {
        // The editor takes the app and then the screen; the component and navigator arguments are
        // not used.
        PivotTableAggregationEditor editor = new PivotTableAggregationEditor(app);
        editor.setScreen(screen);
        return editor;
    }

    @Override
    public Object getValue(Component c) {
        // c must be a PivotTable, or the cast throws ClassCastException.
        return ((PivotTable) c).getAggregation();
    }

    @Override
    public void setValue(Component c, Object value) {
        ((PivotTable) c).setAggregation((PivotTableAggregation) value);
    }

    @Override
    public PivotTableAggregation fromXml(Element componentElement) {
        // A null element and an element without the child both give null, not an empty
        // aggregation.
        if (componentElement == null) {
            return null;
        }
        Element aggregationElement = DomUtil.getChild(componentElement, "aggregation");
        if (aggregationElement != null) {
            PivotTableAggregation aggregation = new PivotTableAggregation();
            aggregation.fromXml(aggregationElement);
            return aggregation;
        }
        return null;
    }

    @Override
    protected void _toXml(Element componentElement, Object value, App app) {
        List<Element> oldProperties = DomUtil.getChildren(componentElement, "chart:aggregation");
        for (Element oldElement : oldProperties) {
            componentElement.removeChild(oldElement);
        }
        // value must be a PivotTableAggregation, which writes itself into the component element.
        PivotTableAggregation aggregation = (PivotTableAggregation) value;
        aggregation.toXml(componentElement, app);
    }

    @Override
    public List<String> usedXmlTags() {
        // This single tag is the same one that _toXml clears.
        return Collections.singletonList("chart:aggregation");
    }
}
