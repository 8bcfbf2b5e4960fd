package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.UiDesignerAdapter;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.PivotTable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableColumns;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Collections;
import java.util.List;

public class PivotTableColumnsComponentProperty extends ObjectComponentProperty {

    public PivotTableColumnsComponentProperty() {
        super("columns", null, PivotTable.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, Screen screen, CodeNavigator codeNavigator) {
        return UiDesignerAdapter.getInstance(screen.getProject()).createPivotTableColumnsEditor(screen);
    }

    @Override
    public Object getValue(Component component) {
        // The cast requires the component to be a PivotTable; any other type raises
        // ClassCastException.
        PivotTable pivotTable = (PivotTable) component;
        return pivotTable.getColumns();
    }

    @Override
    public void setValue(Component component, Object value) {
        PivotTable pivotTable = (PivotTable) component;
        pivotTable.setColumns((PivotTableColumns) value);
    }

    @Override
    public PivotTableColumns fromXml(XmlTag tag) {
        if (tag == null)
            return null;
        // Later chart:columns children are ignored, and a tag without one yields null instead of
        // an empty PivotTableColumns.
        XmlTag columnsTag = tag.findFirstSubTag("chart:columns");
        if (columnsTag != null) {
            PivotTableColumns result = new PivotTableColumns();
            result.fromXml(columnsTag);
            return result;
        }
        return null;
    }

    @Override
    protected void _toXml(XmlTag tag, Object value) {
        // Every matching child is deleted, even when there are several, before the new value is
        // written. A value that is not a PivotTableColumns fails at the cast that follows.
        XmlTag[] columnsTag = tag.findSubTags("chart:columns");
        for (XmlTag xmlTag : columnsTag) {
            xmlTag.delete();
        }
        ((PivotTableColumns)value).toXml(tag);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList("chart:columns");
    }
}
