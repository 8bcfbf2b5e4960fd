/*
 * Model for one row of a grid. fromXml reads the row's own properties the same way GridLayoutModel
 * does, then turns every sub tag into a child cell model. Each cell then gets grid position
 * properties: GRID_ROW from rowNumber, which the grid sets before reading, a GRID_COLUMN worked
 * out from the colspans of earlier cells, and GRID_COLSPAN and GRID_ROWSPAN when those attributes
 * are present.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridRow;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.psi.xml.XmlTag;

import java.util.Set;
import java.util.UUID;

@ForComponent(classes = GridRow.class, name = "row")
public class GridRowModel extends ComponentModel {

    private Logger log  = Logger.getInstance(getClass());
    /**
     * Zero-based row position. It defaults to 0 and is assigned by GridLayoutModel.fromXml before
     * this row's fromXml runs.
     */
    private int rowNumber;

    public int getRowNumber() {
        return rowNumber;
    }

    public void setRowNumber(int rowNumber) {
        this.rowNumber = rowNumber;
    }

    @Override
    public void fromXml(XmlTag xml, ComponentModelFactory factory, Set<String> gids) {
        if (xml == null)
            return;

        Object idVal = ComponentProperties.ID.fromXml(xml);
        if (idVal != null) {
            setComponentId((String) idVal);
            gids.add((String)idVal);
        }
        setInternalId(UUID.randomUUID());

        for (ComponentProperty prop : ComponentProperties.getProperties()) {
            if (prop == ComponentProperties.ID)
                continue;
            if (isValid(prop)) {
                Object propVal = prop.fromXml(xml);
                if (propVal != null) {
                    properties.put(prop, new PropertyValue(propVal));
                }
            }
        }

        // columnIndex advances by each cell's colspan. A cell with colspan 2 followed by another
        // cell gives columns 0 and 2.
        int columnIndex = 0;
        for (XmlTag ch : xml.getSubTags()) {
            // Every sub tag becomes a cell, whatever its name.
            ComponentModel cm = factory._createModel(ch);
            childComponents.add(cm);
            cm.setParent(this);
            cm.fromXml(ch, factory, gids);
            // set layout params
            cm.setProperty(GuiComponentProperties.GRID_ROW, rowNumber);
            cm.setProperty(GuiComponentProperties.GRID_COLUMN, columnIndex);
            String temp = ch.getAttributeValue("colspan");
            if (!Strings.isNullOrEmpty(temp)) {
                // Integer.valueOf throws NumberFormatException on a non-numeric colspan or
                // rowspan, which stops reading the row.
                cm.setProperty(GuiComponentProperties.GRID_COLSPAN, Integer.valueOf(temp));
            }
            temp = ch.getAttributeValue("rowspan");
            if (!Strings.isNullOrEmpty(temp)) {
                cm.setProperty(GuiComponentProperties.GRID_ROWSPAN, Integer.valueOf(temp));
            }

            String colspan = ch.getAttributeValue("colspan");
            // Rowspan only sets a property; columnIndex ignores it, so columns taken by cells
            // spanning down from earlier rows are not skipped.
            columnIndex += Strings.isNullOrEmpty(colspan) ? 1 : Integer.valueOf(colspan);
        }
    }
}
