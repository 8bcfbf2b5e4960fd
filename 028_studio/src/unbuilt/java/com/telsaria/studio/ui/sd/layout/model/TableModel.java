/*
 * Model for tables that writes the usual XML and then adds an empty rows child when the table has
 * no data source of either kind. The rows tag is added only if one is not already present.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.sd.layout.gui.impl.Table;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.util.CubaXmlUtil;
import com.intellij.psi.xml.XmlTag;

import org.jetbrains.annotations.NotNull;

@ForComponent(classes = Table.class, name = "table")
public class TableModel extends ComponentModel {

    @Override
    @NotNull
    protected XmlTag _toXml(XmlTag parentTag) {
        XmlTag xmlTag = super._toXml(parentTag);

        PropertyValue datasourceProperty = properties.get(GuiComponentProperties.TABLE_DATASOURCE);
        PropertyValue containerProperty = properties.get(GuiComponentProperties.DATA_CONTAINER);
        // A property counts as missing when it is absent or holds a null value, so a table with
        // neither a container nor a datasource gets a rows tag.
        if ((containerProperty == null || containerProperty.getValue() == null)
                && (datasourceProperty == null || datasourceProperty.getValue() == null)
                && xmlTag.findFirstSubTag("rows") == null) {
            CubaXmlUtil.addSubTag(xmlTag, null, "rows");
        }

        return xmlTag;
    }
}
