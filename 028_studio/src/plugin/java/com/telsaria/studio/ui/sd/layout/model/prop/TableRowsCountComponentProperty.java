/*
 * Treats a table's rowsCount setting as the presence of a child element rather than an attribute.
 * Reading gives TRUE when the child exists and null otherwise; writing adds the child for true and
 * deletes the first one for false.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.impl.AbstractTable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.BooleanComponentProperty;
import com.telsaria.studio.ui.util.CubaXmlUtil;
import com.intellij.psi.xml.XmlTag;

import java.util.Collections;
import java.util.List;

public class TableRowsCountComponentProperty extends BooleanComponentProperty {

    public TableRowsCountComponentProperty() {
        super("rowsCount", Boolean.FALSE, AbstractTable.class);
    }

    @Override
    public List<String> usedXmlTags() {
        // The property name also serves as the child tag name, so it is the only tag reported.
        return Collections.singletonList(getProperty());
    }

    @Override
    public Boolean fromXml(XmlTag element) {
        // When the child is absent the result is null, not FALSE.
        return element.findFirstSubTag(getProperty()) == null ? null : Boolean.TRUE;
    }

    @Override
    public void _toXml(XmlTag element, Object value) {
        if ((Boolean)value) {
            CubaXmlUtil.addSubTag(element, getProperty());
        } else {
            XmlTag rowsCountElem = element.findFirstSubTag(getProperty());
            if (rowsCountElem != null) {
                rowsCountElem.delete();
            }
        }
    }
}
