/*
 * Keeps a table's datasource inside a "rows" child tag. It passes that child to the inherited
 * fromXml and _toXml, so they work on rows rather than on the table tag.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.impl.Table;
import com.telsaria.studio.ui.util.CubaXmlUtil;
import com.intellij.psi.xml.XmlTag;

import java.util.Collections;
import java.util.List;

public class TableDatasourceComponentProperty extends DatasourceComponentProperty {

    public static final String TAG = "rows";

    public TableDatasourceComponentProperty() {
        super("datasource", null, Table.class);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList(TAG);
    }

    @Override
    public String fromXml(XmlTag xmlTag) {
        XmlTag rowsTag = xmlTag.findFirstSubTag(TAG);
        // A table without a rows child reads as having no datasource.
        return rowsTag == null ? null : super.fromXml(rowsTag);
    }

    @Override
    protected void _toXml(XmlTag xmlTag, Object newValue) {
        XmlTag rowsTag = xmlTag.findFirstSubTag(TAG);
        // The rows child is created on first write, so a table without one gains it when a
        // datasource is set.
        if (rowsTag == null) {
            rowsTag = CubaXmlUtil.addSubTag(xmlTag, TAG);
        }
        super._toXml(rowsTag, newValue);
    }

    @Override
    public boolean isValid(Class clazz) {
        // Accepts Table and any of its subclasses without consulting super.isValid.
        return Table.class.isAssignableFrom(clazz);
    }
}
