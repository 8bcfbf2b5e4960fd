/*
 * Handles the pivot table's "columns" property for the layout designer. Values move between the
 * PivotTable component and the property sheet through its getColumns and setColumns methods, and a
 * screen-aware PivotTableColumnsEditor edits them. When a screen is loaded, a "columns" child
 * element becomes a new PivotTableColumns. When it is saved, all existing "chart:columns" children
 * are removed first and the value then writes itself, so the component element ends up with only
 * the current content.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.CodeNavigator;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.PivotTable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.PivotTableColumnsEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableColumns;
import com.vaadin.ui.Component;

import java.util.Collections;
import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class PivotTableColumnsComponentProperty extends ObjectComponentProperty {
    public PivotTableColumnsComponentProperty() {
        super("columns", null, PivotTable.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component c, App app, Screen screen, CodeNavigator navigator) {
        // The editor is created per call and given the current screen; the component and navigator
        // parameters are not used.
        PivotTableColumnsEditor editor = new PivotTableColumnsEditor(app);
        editor.setScreen(screen);
        return editor;
    }

    @Override
    public Object getValue(Component c) {
        // Assumes c is a PivotTable; another component type throws ClassCastException.
        return ((PivotTable) c).getColumns();
    }

    @Override
    public void setValue(Component c, Object value) {
        ((PivotTable) c).setColumns((PivotTableColumns) value);
    }

    @Override
    public PivotTableColumns fromXml(Element componentElement) {
        // A null element or the absence of a "columns" child both result in null.
        if (componentElement == null) {
            return null;
        }
        Element columnsElement = DomUtil.getChild(componentElement, "columns");
        if (columnsElement != null) {
            PivotTableColumns columns = new PivotTableColumns();
            columns.fromXml(columnsElement);
            return columns;
        }
        return null;
    }

    @Override
    protected void _toXml(Element componentElement, Object value, App app) {
        // Clearing runs before writing, so stale columns from an earlier save are not left beside
        // the new ones.
        List<Element> oldProperties = DomUtil.getChildren(componentElement, "chart:columns");
        for (Element oldElement : oldProperties) {
            componentElement.removeChild(oldElement);
        }
        // value must be a PivotTableColumns; its toXml decides what is written under the component
        // element.
        PivotTableColumns columns = (PivotTableColumns) value;
        columns.toXml(componentElement, app);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList("chart:columns");
    }
}
