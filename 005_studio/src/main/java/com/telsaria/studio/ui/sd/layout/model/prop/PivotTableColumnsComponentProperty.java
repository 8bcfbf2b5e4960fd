/*
 * Binds the PivotTable "columns" property to a PivotTableColumns value object. Reading and writing
 * go straight through the component's getColumns and setColumns, and editing opens a
 * PivotTableColumnsEditor tied to the screen. fromXml parses the columns child into a new value.
 * _toXml strips existing "chart:columns" children and then delegates writing to the value.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.CodeNavigator;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.PivotTable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.PivotTableColumnsEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableColumns;
import com.vaadin.ui.Component;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class PivotTableColumnsComponentProperty extends ObjectComponentProperty {

    public PivotTableColumnsComponentProperty() {
        super("columns", null, PivotTable.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, App app, Screen screen, CodeNavigator codeNavigator) {
        PivotTableColumnsEditor editor = new PivotTableColumnsEditor(app);
        editor.setScreen(screen);
        return editor;
    }

    @Override
    public Object getValue(Component component) {
        // Relies on the component being a PivotTable; any other component throws
        // ClassCastException.
        return ((PivotTable) component).getColumns();
    }

    @Override
    public void setValue(Component component, Object value) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        ((PivotTable) component).setColumns((PivotTableColumns) value);
    }

    @Override
    public PivotTableColumns fromXml(Element element) {
        // A null element or a missing columns child returns null, meaning no columns are
        // configured.
        if (element == null)
            return null;
        Element columnsEl = DomUtil.getChild(element, "columns");
        if (columnsEl != null) {
            PivotTableColumns value = new PivotTableColumns();
            value.fromXml(columnsEl);
            return value;
        }
        return null;
    }

    @Override
    protected void _toXml(Element element, Object value, App app) {
        // Removing old children first keeps a single columns element after the value writes again.
        for (Element el : DomUtil.getChildren(element, "chart:columns")) {
            element.removeChild(el);
        }
        // value must be a non-null PivotTableColumns, otherwise the cast or the toXml call throws.
        PivotTableColumns columns = (PivotTableColumns) value;
        columns.toXml(element, app);
    }

    @Override
    public List<String> usedXmlTags() {
        // Lists the one tag this property clears and writes.
        return Collections.singletonList("chart:columns");
    }
}
