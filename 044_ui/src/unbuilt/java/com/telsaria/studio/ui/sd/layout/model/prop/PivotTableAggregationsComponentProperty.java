/*
 * Edits the "aggregations" object property of PivotTable components. fromXml builds a
 * PivotTableAggregations from the first chart:aggregations child, or returns null when there is
 * none. _toXml removes every chart:aggregations child before the value writes itself. getValue and
 * setValue cast the component to PivotTable and use its typed accessors. createHandler returns a
 * new PivotTableAggregationsEditor bound to the screen.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.PivotTable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.PivotTableAggregationsEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableAggregations;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Collections;
import java.util.List;

public class PivotTableAggregationsComponentProperty extends ObjectComponentProperty {

    public PivotTableAggregationsComponentProperty() {
        super("aggregations", null, PivotTable.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, Screen screen, CodeNavigator codeNavigator) {
        // A new editor is created per call and given both the project and the screen.
        PivotTableAggregationsEditor editor = new PivotTableAggregationsEditor(screen.getProject());
        editor.setScreen(screen);
        return editor;
    }

    @Override
    public Object getValue(Component component) {
        // The unchecked cast means only PivotTable components are expected; any other type throws
        // ClassCastException.
        return ((PivotTable) component).getAggregations();
    }

    @Override
    public void setValue(Component component, Object value) {
        ((PivotTable) component).setAggregations((PivotTableAggregations) value);
    }

    @Override
    public PivotTableAggregations fromXml(XmlTag xmlTag) {
        // Absence is reported as null at both levels: no tag, or no chart:aggregations child.
        if (xmlTag == null) {
            return null;
        }
        XmlTag tag = xmlTag.findFirstSubTag("chart:aggregations");
        if (tag != null) {
            PivotTableAggregations obj = new PivotTableAggregations();
            obj.fromXml(tag);
            return obj;
        }
        return null;
    }

    @Override
    protected void _toXml(XmlTag xmlTag, Object value) {
        // All existing chart:aggregations children are deleted, not just the first, so repeated
        // saves leave only what this write produces.
        XmlTag[] subTags = xmlTag.findSubTags("chart:aggregations");
        for (XmlTag tag : subTags) {
            tag.delete();
        }

        // The value must be a non-null PivotTableAggregations; any other type fails the cast.
        PivotTableAggregations obj = (PivotTableAggregations) value;
        obj.toXml(xmlTag);
    }

    @Override
    public List<String> usedXmlTags() {
        // This is the single tag name this property reads and writes.
        return Collections.singletonList("chart:aggregations");
    }
}
