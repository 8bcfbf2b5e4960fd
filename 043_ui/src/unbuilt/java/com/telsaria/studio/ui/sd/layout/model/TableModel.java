/*
 * Writes a table model through the base serialisation and adds an empty rows sub-tag when the
 * table has neither a data container nor a datasource.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.backend.util.CubaXmlUtil;
import com.telsaria.studio.ui.sd.layout.gui.impl.Table;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.intellij.psi.xml.XmlTag;

import org.jetbrains.annotations.NotNull;

@ForComponent(
    classes = {Table.class},
    name = "table"
)
public class TableModel extends ComponentModel {

    @NotNull
    @Override
    protected XmlTag _toXml(XmlTag tag) {
        tag = super._toXml(tag);
        PropertyValue datasourceProperty = properties.get(GuiComponentProperties.TABLE_DATASOURCE);
        PropertyValue containerProperty = properties.get(GuiComponentProperties.DATA_CONTAINER);

        // A property counts as unset when it is absent or holds a null value. Only when both are
        // unset is rows added, and an existing rows sub-tag is kept rather than duplicated.
        if ((containerProperty == null || containerProperty.getValue() == null)
                && (datasourceProperty == null || datasourceProperty.getValue() == null)) {
            if (tag.findFirstSubTag("rows") == null) {
                CubaXmlUtil.addSubTag(tag, null,"rows");
            }
        }

        return tag;
    }
}
