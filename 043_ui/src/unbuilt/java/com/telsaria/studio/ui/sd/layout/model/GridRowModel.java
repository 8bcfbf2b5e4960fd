/*
 * Model for one grid row. It reads the row's id, a fresh internal id and its applicable
 * properties. It then turns every child tag into a cell model, placed at this row's number and at
 * a column counted from 0 in document order, with optional colspan and rowspan. GridLayoutModel
 * sets the row number before calling fromXml.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridRow;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.psi.xml.XmlTag;

import java.util.UUID;

@ForComponent(classes = GridRow.class, name = "row")
public class GridRowModel extends ComponentModel {

    private Logger log = Logger.getInstance(getClass());

    /**
     * Defaults to 0 until GridLayoutModel sets it. If it is never set, every cell is placed in row
     * 0.
     */
    private int rowNumber;

    public int getRowNumber() {
        return rowNumber;
    }

    public void setRowNumber(int rowNumber) {
        this.rowNumber = rowNumber;
    }

    @Override
    public void fromXml(XmlTag xmlTag, ComponentModelFactory factory) {
        if (xmlTag == null)
            return;

        String id = (String) ComponentProperties.ID.fromXml(xmlTag);
        if (id != null)
            setComponentId(id);
        setInternalId(UUID.randomUUID());

        for (ComponentProperty option : ComponentProperties.getProperties()) {
            if (option == ComponentProperties.ID)
                continue;
            if (!isValid(option))
                continue;
            Object value = option.fromXml(xmlTag);
            if (value != null) {
                properties.put(option, new PropertyValue(value));
            }
        }

        int col = 0;
        // Unlike the form models, no tags are skipped here. Every child advances the column by
        // exactly one, whatever its span. Example: in row 2, cells a with colspan 2 and then b are
        // placed at columns 0 and 1, not 0 and 2.
        for (XmlTag child : xmlTag.getSubTags()) {
            ComponentModel childComponent = factory._createModel(child);
            childComponents.add(childComponent);
            childComponent.setParent(this);

            childComponent.fromXml(child, factory);
            // Set after the cell's own fromXml, so these are the last values written for the grid
            // keys.
            childComponent.setProperty(GuiComponentProperties.GRID_ROW, rowNumber);
            childComponent.setProperty(GuiComponentProperties.GRID_COLUMN, col);

            String colspan = child.getAttributeValue("colspan");
            if (!Strings.isNullOrEmpty(colspan))
                childComponent.setProperty(GuiComponentProperties.GRID_COLSPAN, Integer.valueOf(colspan));

            // Integer.valueOf throws NumberFormatException for a non-numeric span, and nothing
            // here catches it.
            String rowspan = child.getAttributeValue("rowspan");
            if (!Strings.isNullOrEmpty(rowspan))
                childComponent.setProperty(GuiComponentProperties.GRID_ROWSPAN, Integer.valueOf(rowspan));

            col++;
        }
    }

}
