package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.UiDesignerAdapter;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.PivotTable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableProperties;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Collections;
import java.util.List;

public class PivotTablePropertiesComponentProperty extends ObjectComponentProperty {

    public PivotTablePropertiesComponentProperty() {
        super("properties", null, PivotTable.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, Screen screen, CodeNavigator codeNavigator) {
        return UiDesignerAdapter.getInstance(screen.getProject()).createPivotTablePropertiesEditor(screen);
    }

    @Override
    public Object getValue(Component component) {
        PivotTable pivotTable = (PivotTable) component;
        // The cast throws ClassCastException when the component is not a PivotTable.
        return pivotTable.getProperties();
    }

    @Override
    public void setValue(Component component, Object value) {
        PivotTable pivotTable = (PivotTable) component;
        pivotTable.setProperties((PivotTableProperties) value);
    }

    @Override
    public PivotTableProperties fromXml(XmlTag tag) {
        if (tag == null)
            return null;
        // Any further chart:properties children are ignored, and a missing child yields null
        // rather than an empty object.
        XmlTag propertiesTag = tag.findFirstSubTag("chart:properties");
        if (propertiesTag != null) {
            PivotTableProperties result = new PivotTableProperties();
            result.fromXml(propertiesTag);
            return result;
        }
        return null;
    }

    @Override
    protected void _toXml(XmlTag tag, Object value) {
        // Clearing every match, not just the first, keeps earlier copies from surviving the save.
        // The following cast requires a PivotTableProperties value.
        XmlTag[] propertiesTag = tag.findSubTags("chart:properties");
        for (XmlTag xmlTag : propertiesTag) {
            xmlTag.delete();
        }
        ((PivotTableProperties)value).toXml(tag);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList("chart:properties");
    }
}
