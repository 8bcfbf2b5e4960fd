/*
 * Edits the "aggregation" object property of PivotTable components. fromXml turns the first
 * chart:aggregation child into a PivotTableAggregation. _toXml deletes every existing
 * chart:aggregation child and then lets the value write itself. getValue and setValue pass the
 * object straight to and from the PivotTable. createHandler gives a fresh
 * PivotTableAggregationEditor bound to the screen.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.PivotTable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.PivotTableAggregationEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableAggregation;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Collections;
import java.util.List;

public class PivotTableAggregationComponentProperty extends ObjectComponentProperty {

    public PivotTableAggregationComponentProperty() {
        super("aggregation", null, PivotTable.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, Screen screen, CodeNavigator codeNavigator) {
        // A new editor is made on each call, with the project and then the screen.
        PivotTableAggregationEditor editor = new PivotTableAggregationEditor(screen.getProject());
        editor.setScreen(screen);
        return editor;
    }

    @Override
    public Object getValue(Component component) {
        // The cast is unchecked, so a component that is not a PivotTable throws
        // ClassCastException.
        return ((PivotTable) component).getAggregation();
    }

    @Override
    public void setValue(Component component, Object value) {
        ((PivotTable) component).setAggregation((PivotTableAggregation) value);
    }

    @Override
    public PivotTableAggregation fromXml(XmlTag xmlTag) {
        // A null tag or a missing chart:aggregation child gives null, not an empty aggregation.
        if (xmlTag == null) {
            return null;
        }
        XmlTag tag = xmlTag.findFirstSubTag("chart:aggregation");
        if (tag != null) {
            PivotTableAggregation obj = new PivotTableAggregation();
            obj.fromXml(tag);
            return obj;
        }
        return null;
    }

    @Override
    protected void _toXml(XmlTag xmlTag, Object value) {
        // Clearing every old child first means the tag holds only what obj.toXml writes, even if
        // earlier content had several such children.
        XmlTag[] subTags = xmlTag.findSubTags("chart:aggregation");
        for (XmlTag tag : subTags) {
            tag.delete();
        }

        // The value must be a non-null PivotTableAggregation for the cast and the toXml call.
        PivotTableAggregation obj = (PivotTableAggregation) value;
        obj.toXml(xmlTag);
    }

    @Override
    public List<String> usedXmlTags() {
        // The tag name carries the same "chart:" prefix used by fromXml and _toXml.
        return Collections.singletonList("chart:aggregation");
    }
}
