package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.UiDesignerAdapter;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.PivotTable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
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
        return UiDesignerAdapter.getInstance(screen.getProject()).createPivotTableAggregationsEditor(screen);
    }

    @Override
    public Object getValue(Component component) {
        // A component that is not a PivotTable makes this cast throw ClassCastException.
        PivotTable pivotTable = (PivotTable) component;
        return pivotTable.getAggregations();
    }

    @Override
    public void setValue(Component component, Object value) {
        PivotTable pivotTable = (PivotTable) component;
        pivotTable.setAggregations((PivotTableAggregations) value);
    }

    @Override
    public PivotTableAggregations fromXml(XmlTag tag) {
        if (tag == null)
            return null;
        // findFirstSubTag yields only the first chart:aggregations child; when none is present the
        // method returns null.
        XmlTag aggregationsTag = tag.findFirstSubTag("chart:aggregations");
        if (aggregationsTag != null) {
            PivotTableAggregations result = new PivotTableAggregations();
            result.fromXml(aggregationsTag);
            return result;
        }
        return null;
    }

    @Override
    protected void _toXml(XmlTag tag, Object value) {
        // The loop clears duplicates as well as the single expected element, so earlier saves
        // cannot leave extra copies. The value must be a PivotTableAggregations or the cast below
        // fails.
        XmlTag[] aggregationsTag = tag.findSubTags("chart:aggregations");
        for (XmlTag xmlTag : aggregationsTag) {
            xmlTag.delete();
        }
        ((PivotTableAggregations)value).toXml(tag);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList("chart:aggregations");
    }
}
