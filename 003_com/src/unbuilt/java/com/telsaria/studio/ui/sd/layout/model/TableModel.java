/*
 * On save, adds an empty rows child to a table that has no datasource value.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.gui.impl.Table;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

@ForComponent(classes = {Table.class}, name = "table")
public class TableModel extends ComponentModel {

    @Override
    protected Element _toXml(Element parent, App app) {
        Element el = super._toXml(parent, app);
        PropertyValue dsValue = properties.get(GuiComponentProperties.TABLE_DATASOURCE);
        // Both a missing datasource property and one with a null value count as unset. The
        // existing-child check keeps a second rows element from being appended.
        if ((dsValue == null || dsValue.getValue() == null) && DomUtil.getChild(el, "rows") == null) {
            DomUtil.appendChild(el, "rows");
        }
        return el;
    }
}
