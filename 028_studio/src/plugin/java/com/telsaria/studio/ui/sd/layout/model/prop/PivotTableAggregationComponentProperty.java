package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.UiDesignerAdapter;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.PivotTable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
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
        return UiDesignerAdapter.getInstance(screen.getProject()).createPivotTableAggregationEditor(screen);
    }

    @Override
    public Object getValue(Component component) {
        // The cast throws ClassCastException for any component that is not a PivotTable.
        PivotTable pivotTable = (PivotTable) component;
        return pivotTable.getAggregation();
    }

    @Override
    public void setValue(Component component, Object value) {
        PivotTable pivotTable = (PivotTable) component;
        pivotTable.setAggregation((PivotTableAggregation) value);
    }

    @Override
    public PivotTableAggregation fromXml(XmlTag tag) {
        if (tag == null)
            return null;
        // Only the first match is read; any further chart:aggregation children are ignored on
        // load, and null is returned when there is none.
        XmlTag aggregationTag = tag.findFirstSubTag("chart:aggregation");
        if (aggregationTag != null) {
            PivotTableAggregation result = new PivotTableAggregation();
            result.fromXml(aggregationTag);
            return result;
        }
        return null;
    }

    @Override
    protected void _toXml(XmlTag tag, Object value) {
        // All matching children are removed, not just the first, so no stale copy is left beside
        // whatever the value writes. The cast on the last line throws if the value is not a
        // PivotTableAggregation.
        XmlTag[] aggregationTag = tag.findSubTags("chart:aggregation");
        for (XmlTag xmlTag : aggregationTag) {
            xmlTag.delete();
        }
        ((PivotTableAggregation)value).toXml(tag);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList("chart:aggregation");
    }
}
