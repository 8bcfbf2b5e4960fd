/*
 * Stores the rowsCount flag of tables as the mere presence of a "rowsCount" child element, with
 * false as the default.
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
    public Boolean fromXml(Element componentElement) {
        // An absent element yields null rather than Boolean.FALSE.
        return DomUtil.getChild(componentElement, getProperty()) != null ? Boolean.TRUE : null;
    }

    @Override
    public void _toXml(Element componentElement, Object value, App app) {
        // Only true adds an element; false writes nothing, so it reads back as null. Nothing
        // checks for an existing element first.
        if ((boolean)value)
            DomUtil.appendChild(componentElement, getProperty());
    }
}
