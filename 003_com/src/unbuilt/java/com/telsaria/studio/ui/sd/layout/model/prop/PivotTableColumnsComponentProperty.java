/*
 * Exposes a pivot table's column setup as the designer property "columns". Values are read from
 * and set on the PivotTable, loaded from the component's columns child element, and saved by
 * replacing any chart:columns children. PivotTableColumns parses and writes its own content, and
 * PivotTableColumnsEditor edits it.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.NavigationListener;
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

    /**
     * Each call returns a new editor bound to the app and the given screen; the component and
     * listener arguments are ignored.
     */
    @Override
    public ObjectPropertyHandler createHandler(Component component, App app, Screen screen,
                                               NavigationListener navigationListener) {
        PivotTableColumnsEditor editor = new PivotTableColumnsEditor(app);
        editor.setScreen(screen);
        return editor;
    }

    /**
     * Casts directly, so a component other than PivotTable fails with ClassCastException.
     */
    @Override
    public Object getValue(Component component) {
        return ((PivotTable) component).getColumns();
    }

    @Override
    public void setValue(Component component, Object property) {
        ((PivotTable) component).setColumns((PivotTableColumns) property);
    }

    /**
     * Two cases give null: no element, or no columns child. Otherwise the child is parsed into a
     * new PivotTableColumns.
     */
    @Override
    public PivotTableColumns fromXml(Element componentElement) {
        if (componentElement == null) {
            return null;
        }

        Element element = DomUtil.getChild(componentElement, "columns");
        if (element != null) {
            PivotTableColumns columns = new PivotTableColumns();
            columns.fromXml(element);
            return columns;
        }

        return null;
    }

    /**
     * Old chart:columns children are cleared before toXml runs, so only the freshly written one
     * remains.
     */
    @Override
    protected void _toXml(Element componentElement, Object property, App app) {
        List<Element> es = DomUtil.getChildren(componentElement, "chart:columns");
        for (Element element : es) {
            componentElement.removeChild(element);
        }
        PivotTableColumns columns = (PivotTableColumns) property;
        columns.toXml(componentElement, app);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList("chart:columns");
    }
}
