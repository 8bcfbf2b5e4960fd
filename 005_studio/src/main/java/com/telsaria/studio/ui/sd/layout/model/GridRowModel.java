/*
 * Holds one row of a grid and reads its cells from XML. The parent grid must call setRowNumber
 * before fromXml, because each cell's GRID_ROW is taken from that number. The id and properties
 * are read the same way as for the grid. Each child element becomes a cell that gets a
 * GRID_COLUMN, plus GRID_COLSPAN or GRID_ROWSPAN when those attributes are non-empty. Writing is
 * left to the inherited ComponentModel code.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridRow;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;

import java.util.Set;
import java.util.UUID;

import net.sf.practicalxml.DomUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

@ForComponent(classes = GridRow.class, name = "row")
public class GridRowModel extends ComponentModel {

    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * A zero-based row index set by the parent grid; it stays 0 if the parent never sets it.
     */
    private int rowNumber;


    public int getRowNumber() {
        return rowNumber;
    }

    public void setRowNumber(int rowNumber) {
        this.rowNumber = rowNumber;
    }

    @Override
    public void fromXml(Element element, ComponentModelFactory factory, Set<String> componentIds) {
        // A null element leaves the row unchanged.
        if (element == null) return;
        String id = (String) ComponentProperties.ID.fromXml(element);
        if (id != null) {
            setComponentId(id);
            componentIds.add(id);
        }
        // Each parse assigns a new random internal id.
        setInternalId(UUID.randomUUID());
        for (ComponentProperty property : ComponentProperties.getProperties()) {
            if (property == ComponentProperties.ID)
                continue;
            boolean valid = true;
            // A property is read only if it is valid for every class in componentClasses.
            for (Class componentClass : componentClasses) {
                if (!property.isValid(componentClass)) {
                    valid = false;
                    break;
                }
            }
            if (valid) {
                Object value = property.fromXml(element);
                if (value != null)
                    properties.put(property, new PropertyValue(value));
            }
        }
        int i = 0;
        // Every child element is taken as a cell, whatever its tag. The column advances by each
        // cell's colspan: after a colspan-2 cell at column 0, the next cell gets column 2.
        for (Element columnEl: DomUtil.getChildren(element)) {
            // The factory picks the cell's model class from the child element's tag.
            ComponentModel childModel = factory.createModel(columnEl.getLocalName());
            childComponents.add(childModel);
            childModel.setParent(this);
            childModel.fromXml(columnEl, factory, componentIds);
            // The grid position is set after the cell's own fromXml, so these values overwrite
            // anything that parse stored for the same properties.
            childModel.setProperty(GuiComponentProperties.GRID_ROW, rowNumber);
            childModel.setProperty(GuiComponentProperties.GRID_COLUMN, i);
            String colspan = columnEl.getAttribute("colspan");
            if (!Strings.isNullOrEmpty(colspan)) {
                // A colspan that is not a whole number makes Integer.valueOf throw
                // NumberFormatException, which ends the parse of the whole row.
                childModel.setProperty(GuiComponentProperties.GRID_COLSPAN, Integer.valueOf(colspan));
            }
            String rowspan = columnEl.getAttribute("rowspan");
            if (!Strings.isNullOrEmpty(rowspan)) {
                childModel.setProperty(GuiComponentProperties.GRID_ROWSPAN, Integer.valueOf(rowspan));
            }
            // Only colspan moves the column counter. Rowspan does not change the column numbers of
            // later cells, either in this row or in the rows below.
            i += Strings.isNullOrEmpty(colspan) ? 1 : Integer.valueOf(colspan);
        }
    }
}
