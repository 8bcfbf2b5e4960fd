/*
 * Stores a table's row-count flag as the presence of an empty child element named after the
 * property, not as an attribute: present reads as TRUE, absent reads as null.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.gui.impl.AbstractTable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.BooleanComponentProperty;

import java.util.Collections;
import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class TableRowsCountComponentProperty extends BooleanComponentProperty {

    public TableRowsCountComponentProperty() {
        super("rowsCount", Boolean.FALSE, AbstractTable.class);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList(getProperty());
    }

    @Override
    public Boolean fromXml(Element element) {
        // Absence gives null rather than FALSE, and the child's content and attributes are
        // ignored.
        return DomUtil.getChild(element, getProperty()) == null ? null : Boolean.TRUE;
    }

    @Override
    public void _toXml(Element element, Object value, App app) {
        // Expects a Boolean; FALSE writes nothing, so it reads back as null.
        if ((Boolean) value) {
            DomUtil.appendChild(element, getProperty());
        }
    }
}
