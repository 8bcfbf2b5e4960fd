/*
 * Stores the Table "rowsCount" boolean as the presence of a "rowsCount" child element rather than
 * as an attribute, defaulting to false.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.gui.impl.Table;
import com.telsaria.studio.ui.sd.layout.model.baseprop.BooleanComponentProperty;

import java.util.Collections;
import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class TableRowsCountComponentProperty extends BooleanComponentProperty {

    public TableRowsCountComponentProperty() {
        super("rowsCount", Boolean.FALSE, Table.class);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList(getProperty());
    }

    @Override
    public Boolean fromXml(Element element) {
        // A present element reads as TRUE, and an absent one gives null rather than FALSE.
        return DomUtil.getChild(element, getProperty()) == null ? null : Boolean.TRUE;
    }

    @Override
    public void _toXml(Element element, Object value, App app) {
        // Only true appends the element and false writes nothing; a null value would throw when
        // unboxed.
        if ((Boolean) value) {
            DomUtil.appendChild(element, getProperty());
        }
    }
}
