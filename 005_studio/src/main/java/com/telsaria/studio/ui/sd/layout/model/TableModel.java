/*
 * Model for tables, registered as "table"; after the inherited serialization it appends an empty
 * "rows" child element when no datasource value is set.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.gui.impl.Table;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

@ForComponent(classes = Table.class, name = "table")
public class TableModel extends ComponentModel {

    @Override
    protected Element _toXml(Element parentEl, App app) {
        Element tableElement = super._toXml(parentEl, app);
        PropertyValue dsValue = properties.get(GuiComponentProperties.TABLE_DATASOURCE);

        // A rows child is added only when the TABLE_DATASOURCE entry or its value is null and no
        // rows child exists yet, so an existing one is never duplicated.
        if (dsValue == null || dsValue.getValue() == null) {
            Element rowsElement = DomUtil.getChild(tableElement, "rows");
            if (rowsElement == null) {
                DomUtil.appendChild(tableElement, "rows");
            }
        }

        return tableElement;
    }
}
