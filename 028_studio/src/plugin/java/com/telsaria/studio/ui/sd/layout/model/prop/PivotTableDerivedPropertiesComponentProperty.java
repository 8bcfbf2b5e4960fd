package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.UiDesignerAdapter;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.PivotTable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableDerivedProperties;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Collections;
import java.util.List;

public class PivotTableDerivedPropertiesComponentProperty extends ObjectComponentProperty {

    public PivotTableDerivedPropertiesComponentProperty() {
        super("derivedProperties", null, PivotTable.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, Screen screen, CodeNavigator codeNavigator) {
        return UiDesignerAdapter.getInstance(screen.getProject()).createPivotTableDerivedPropertiesEditor(screen);
    }

    @Override
    public Object getValue(Component component) {
        // Non-PivotTable components make this cast throw ClassCastException.
        PivotTable pivotTable = (PivotTable) component;
        return pivotTable.getDerivedProperties();
    }

    @Override
    public void setValue(Component component, Object value) {
        PivotTable pivotTable = (PivotTable) component;
        pivotTable.setDerivedProperties((PivotTableDerivedProperties) value);
    }

    @Override
    public PivotTableDerivedProperties fromXml(XmlTag tag) {
        if (tag == null)
            return null;
        // When the parent holds several chart:derivedProperties children, only the first is read;
        // with none, null is returned.
        XmlTag derivedPropertiesTag = tag.findFirstSubTag("chart:derivedProperties");
        if (derivedPropertiesTag != null) {
            PivotTableDerivedProperties result = new PivotTableDerivedProperties();
            result.fromXml(derivedPropertiesTag);
            return result;
        }
        return null;
    }

    @Override
    protected void _toXml(XmlTag tag, Object value) {
        // Deleting all matches, not only the first, keeps at most what the value itself writes.
        // The final cast throws if the value is not a PivotTableDerivedProperties.
        XmlTag[] derivedPropertiesTag = tag.findSubTags("chart:derivedProperties");
        for (XmlTag xmlTag : derivedPropertiesTag) {
            xmlTag.delete();
        }
        ((PivotTableDerivedProperties)value).toXml(tag);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList("chart:derivedProperties");
    }
}
