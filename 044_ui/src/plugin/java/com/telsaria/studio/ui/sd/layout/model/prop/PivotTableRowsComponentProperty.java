/*
 * Handles the "rows" property of a PivotTable. Get and set go through the component after a cast
 * to PivotTable, and the editor comes from UiDesignerAdapter. The XML form lives in the child tag
 * "chart:rows": fromXml and _toXml are the two directions of that mapping, and usedXmlTags names
 * the one tag this property owns.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.UiDesignerAdapter;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.PivotTable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableRows;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Collections;
import java.util.List;

@SuppressWarnings("unchecked")
public class PivotTableRowsComponentProperty extends ObjectComponentProperty {
    public PivotTableRowsComponentProperty() {
        super("rows", null, PivotTable.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, Screen screen, CodeNavigator codeNavigator) {
        return UiDesignerAdapter.getInstance(screen.getProject()).createPivotTableRowsEditor(screen);
    }

    @Override
    public Object getValue(Component component) {
        // The cast throws ClassCastException for any component that is not a PivotTable.
        return ((PivotTable) component).getRows();
    }

    @Override
    public void setValue(Component component, Object value) {
        ((PivotTable) component).setRows((PivotTableRows) value);
    }

    @Override
    public PivotTableRows fromXml(XmlTag root) {
        if (root == null) {
            return null;
        }

        // A null root or a missing tag gives null; a found tag is parsed into a fresh
        // PivotTableRows.
        XmlTag sub = root.findFirstSubTag("chart:rows");
        if (sub != null) {
            PivotTableRows res = new PivotTableRows();
            res.fromXml(sub);
            return res;
        }

        return null;
    }

    @Override
    protected void _toXml(XmlTag root, Object value) {
        // Old rows tags are all deleted first, so the value's own toXml is the only writer of this
        // tag.
        XmlTag[] subTags = root.findSubTags("chart:rows");
        for (XmlTag tag : subTags) {
            tag.delete();
        }

        PivotTableRows arts = (PivotTableRows) value;
        arts.toXml(root);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList("chart:rows");
    }
}
