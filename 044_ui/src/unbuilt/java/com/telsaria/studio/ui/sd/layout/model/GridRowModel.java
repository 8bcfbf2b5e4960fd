/*
 * Loads a grid row element from XML into the component model. It records the row's id, gives the
 * row a fresh internal UUID and copies each applicable registered property found on the tag. It
 * then builds one child model per sub-tag and stamps each child with grid row, column and any
 * spans. Children take whatever rowNumber holds when fromXml runs, so the row number has to be set
 * before loading.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridRow;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.intellij.psi.xml.XmlTag;

import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ForComponent(classes = GridRow.class, name = "row")
public class GridRowModel extends ComponentModel{

    private Logger log = LoggerFactory.getLogger(getClass());

    private int rowNumber;

    public int getRowNumber() {
        return rowNumber;
    }

    public void setRowNumber(int rowNumber) {
        this.rowNumber = rowNumber;
    }

    @Override
    public void fromXml(XmlTag xml, ComponentModelFactory customFactory, Set<String> ids){
        if (xml == null) return;
        String id = (String) ComponentProperties.ID.fromXml(xml);
        if (id != null) {
            setComponentId(id);
            ids.add(id);
        }
        // A new random UUID is made on every load, so loading the same XML twice gives different
        // internal ids.
        setInternalId(UUID.randomUUID());
        for (ComponentProperty prop : ComponentProperties.getProperties()) {
            // The id was already read and recorded above.
            if ( prop == ComponentProperties.ID ) {
                continue;
            }
            if ( isValid( prop ) ) {
                final Object value = prop.fromXml( xml );
                if ( value != null ) {
                    properties.put( prop, new PropertyValue( value ) );
                }
            }
        }
        // col counts sub-tags from zero and ignores spans: three cells where the first has
        // colspan="2" get columns 0, 1 and 2.
        int col = 0;
        for ( XmlTag tag : xml.getSubTags() ) {
            ComponentModel childModel = customFactory._createModel(tag);
            childComponents.add(childModel);
            childModel.setParent(this);
            childModel.fromXml(tag, customFactory, ids);
            childModel.setProperty(GuiComponentProperties.GRID_ROW, rowNumber);
            childModel.setProperty(GuiComponentProperties.GRID_COLUMN, col);
            String colspan = tag.getAttributeValue("colspan");
            // A non-numeric span makes Integer.valueOf throw NumberFormatException, which ends the
            // load.
            if(!Strings.isNullOrEmpty(colspan)) {
                childModel.setProperty(GuiComponentProperties.GRID_COLSPAN, Integer.valueOf(colspan));
            }
            String rowspan = tag.getAttributeValue("rowspan");
            if(!Strings.isNullOrEmpty(rowspan)) {
                childModel.setProperty(GuiComponentProperties.GRID_ROWSPAN, Integer.valueOf(rowspan));
            }
            col++;
        }
    };
}
