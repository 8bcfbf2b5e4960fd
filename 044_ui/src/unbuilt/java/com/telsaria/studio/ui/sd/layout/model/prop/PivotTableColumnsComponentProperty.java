/*
 * Edits the "columns" object property of PivotTable components, stored in a chart:columns child
 * tag. Reading builds a PivotTableColumns from the first such child. Writing deletes every
 * existing chart:columns child and then calls the value's toXml. getValue and setValue use the
 * PivotTable's typed column accessors. createHandler gives a new PivotTableColumnsEditor bound to
 * the screen.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.PivotTable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.PivotTableColumnsEditor;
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
        // A fresh editor is made on each call, with the project and then the screen.
        PivotTableColumnsEditor editor = new PivotTableColumnsEditor(screen.getProject());
        editor.setScreen(screen);
        return editor;
    }

    @Override
    public Object getValue(Component component) {
        // The component is cast without a check, so it must be a PivotTable.
        return ((PivotTable) component).getColumns();
    }

    @Override
    public void setValue(Component component, Object value) {
        ((PivotTable) component).setColumns((PivotTableColumns) value);
    }

    @Override
    public PivotTableColumns fromXml(XmlTag xmlTag) {
        // Returns null for a null tag or when no chart:columns child exists.
        if (xmlTag == null) {
            return null;
        }
        XmlTag tag = xmlTag.findFirstSubTag("chart:columns");
        if (tag != null) {
            PivotTableColumns obj = new PivotTableColumns();
            obj.fromXml(tag);
            return obj;
        }
        return null;
    }

    @Override
    protected void _toXml(XmlTag xmlTag, Object value) {
        // Every old chart:columns child is removed first, so the tag is left with only the columns
        // that obj.toXml writes.
        XmlTag[] subTags = xmlTag.findSubTags("chart:columns");
        for (XmlTag tag : subTags) {
            tag.delete();
        }

        // Assumes a non-null PivotTableColumns; a null value would fail on toXml.
        PivotTableColumns obj = (PivotTableColumns) value;
        obj.toXml(xmlTag);
    }

    @Override
    public List<String> usedXmlTags() {
        // The name matches the tag used by fromXml and _toXml.
        return Collections.singletonList("chart:columns");
    }
}
