/*
 * Datasource property for Table components stored on the table's "rows" child tag instead of on
 * the table tag itself. Reading finds the first "rows" child and lets the inherited parser read
 * it; writing creates that child when absent and then lets the inherited writer fill it.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.util.CubaXmlUtil;
import com.telsaria.studio.ui.sd.layout.gui.impl.Table;
import com.intellij.psi.xml.XmlTag;

import java.util.Collections;
import java.util.List;

public class TableDatasourceComponentProperty extends DatasourceComponentProperty {

    public static final String TAG = "rows";

    public TableDatasourceComponentProperty() {
        super("datasource", null, Table.class, false);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList(TAG);
    }

    @Override
    public String fromXml(XmlTag node) {
        XmlTag subTag = node.findFirstSubTag(TAG);

        // A table with no "rows" child reads as null.
        return subTag == null ? null : super.fromXml(subTag);
    }

    @Override
    protected void _toXml(XmlTag node, Object value) {
        XmlTag subTag = node.findFirstSubTag(TAG);
        if (subTag == null) {
            subTag = CubaXmlUtil.addSubTag(node, TAG);
        }
        super._toXml(subTag, value);
    }

    @Override
    public boolean isValid(Class clazz) {
        // The class check accepts Table and its subclasses only.
        return Table.class.isAssignableFrom(clazz);
    }
}
