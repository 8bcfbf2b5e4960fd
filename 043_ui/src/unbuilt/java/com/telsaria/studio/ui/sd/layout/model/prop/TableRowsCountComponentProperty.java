/*
 * Boolean "rowsCount" property for AbstractTable components, default false, stored as the presence
 * of a "rowsCount" child tag rather than as an attribute.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.util.CubaXmlUtil;
import com.telsaria.studio.ui.sd.layout.gui.impl.AbstractTable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.BooleanComponentProperty;
import com.intellij.psi.xml.XmlTag;

import java.util.Collections;
import java.util.List;

public class TableRowsCountComponentProperty extends BooleanComponentProperty {

    public TableRowsCountComponentProperty() {
        super("rowsCount", Boolean.FALSE, AbstractTable.class);
    }

    @Override
    public List<String> usedXmlTags() {
        // The claimed tag name is the property name itself.
        return Collections.singletonList(getProperty());
    }

    @Override
    public Boolean fromXml(XmlTag node) {
        XmlTag subTag = node.findFirstSubTag(getProperty());

        // A present child tag reads as TRUE; an absent one reads as null rather than FALSE.
        return subTag == null ? null : Boolean.TRUE;
    }

    @Override
    public void _toXml(XmlTag node, Object value) {
        // The value must be a non-null Boolean, since the cast unboxes it. True adds a "rowsCount"
        // child; false deletes the first one found, if any.
        if((boolean)value){
            CubaXmlUtil.addSubTag(node, getProperty());
        }else {
            XmlTag xmlTag = node.findFirstSubTag(getProperty());
            if(xmlTag != null){
                xmlTag.delete();
            }
        }
    }
}
