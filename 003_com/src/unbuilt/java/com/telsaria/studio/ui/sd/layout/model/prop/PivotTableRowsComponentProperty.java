/*
 * Binds the rows setting of a PivotTable screen component to a PivotTableRows value, its editor
 * and its XML form. getValue and setValue cast the component to PivotTable and pass the value
 * straight through. fromXml looks for a "rows" child and has a new PivotTableRows fill itself from
 * it. _toXml clears existing "chart:rows" children before the value writes itself onto the pivot
 * table element, and usedXmlTags reports that same tag.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.NavigationListener;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.PivotTable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.PivotTableRowsEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableRows;
import com.vaadin.ui.Component;

import java.util.Collections;
import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class PivotTableRowsComponentProperty extends ObjectComponentProperty {

    public PivotTableRowsComponentProperty() {
        super("rows", null, PivotTable.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component screenComponent, App app, Screen screen, NavigationListener navigationListener) {
        
        // The editor gets only the App and the screen; the component and navigation listener
        // arguments are not used here.
        PivotTableRowsEditor handler = new PivotTableRowsEditor(app);
        handler.setScreen(screen);
        
        return handler;
    }

    @Override
    public Object getValue(Component screenComponent) {
    	PivotTable pivotTableComponent = (PivotTable) screenComponent;
    	
        return pivotTableComponent.getRows();
    }

    @Override
    public void setValue(Component screenComponent, Object value) {
    	PivotTable pivotTableComponent = (PivotTable) screenComponent;
    	
        pivotTableComponent.setRows((PivotTableRows) value);
    }

    @Override
    public PivotTableRows fromXml(Element e) {
        // A null element and an element without a "rows" child both give null, so callers see no
        // value in either case.
        if (e == null)
            return null;
        
        Element rowsElement = DomUtil.getChild(e, "rows");
        
        // When the child exists, a fresh PivotTableRows reads that child rather than the outer
        // element.
        if(rowsElement != null) {
        	PivotTableRows val = new PivotTableRows();
            val.fromXml(rowsElement);
            return val;	
        }
        
        return null;
    }

    @Override
    protected void _toXml(Element pivotTableElement, Object value, App app) {
    	// Removing every earlier "chart:rows" child first means whatever toXml writes replaces the
    	// old rows instead of sitting beside them.
    	List<Element> rowsElements = DomUtil.getChildren(pivotTableElement, "chart:rows");
        for (Element rowsElement : rowsElements) {
        	pivotTableElement.removeChild(rowsElement);
        }
        
        // The value must be a PivotTableRows; any other type fails on this cast.
        PivotTableRows componentValue = (PivotTableRows)value;
        componentValue.toXml(pivotTableElement, app);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList("chart:rows");
    }
}
