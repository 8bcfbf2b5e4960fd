/*
 * Binds a PivotTable's rows value to the object-property framework. Direct typed accessors serve
 * the component. On load, a rows child element is parsed into a new PivotTableRows. On save, old
 * chart:rows children are removed before the value writes itself. The editor from createHandler is
 * given the current screen.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.CodeNavigator;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.PivotTable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.PivotTableRowsEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableRows;
import com.vaadin.ui.Component;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class PivotTableRowsComponentProperty extends ObjectComponentProperty {

    public PivotTableRowsComponentProperty() {
        super("rows", null, PivotTable.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, App app, Screen screen, CodeNavigator codeNavigator) {
        PivotTableRowsEditor editor = new PivotTableRowsEditor(app);
        editor.setScreen(screen);
        return editor;
    }

    @Override
    public Object getValue(Component component) {
        // Throws ClassCastException if the component is not a PivotTable.
        return ((PivotTable) component).getRows();
    }

    @Override
    public void setValue(Component component, Object value) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        ((PivotTable) component).setRows((PivotTableRows) value);
    }

    @Override
    public PivotTableRows fromXml(Element element) {
        // Null and a missing rows child both map to null.
        if (element == null) {
            return null;
        }
        Element rowsEl = DomUtil.getChild(element, "rows");
        if (rowsEl != null) {
            PivotTableRows value = new PivotTableRows();
            // The new value reads from the rows child, not from the outer element.
            value.fromXml(rowsEl);
            return value;
        }
        return null;
    }

    @Override
    protected void _toXml(Element element, Object value, App app) {
        // Old chart:rows children are removed first, so saves do not accumulate copies.
        for (Element el : DomUtil.getChildren(element, "chart:rows")) {
            element.removeChild(el);
        }
        PivotTableRows rows = (PivotTableRows) value;
        rows.toXml(element, app);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList("chart:rows");
    }
}
