/*
 * Reads a field group's layout from a tag, with no element name of its own. Column sub-tags become
 * FieldGroupColumn children, and field sub-tags then become FieldGroupField children.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.intellij.psi.xml.XmlTag;

public class FieldsValue extends ValueModel {

    public static final String COLUMN = "column";
    public static final String FIELD = "field";

    public FieldsValue() {
        this.xmlName = null;
    }

    @Override
    protected void readChildren(XmlTag xmlTag) {
        for (XmlTag element : xmlTag.findSubTags(FieldGroupColumn.COLUMN)) {
            FieldGroupColumn column = new FieldGroupColumn();
            column.fromXml(element);
            this.getChildren().add(column);
        }

        // Fields always follow all columns in the child list, whatever their order in the XML.
        for (XmlTag element : xmlTag.findSubTags(FieldGroupField.FIELD)) {
            FieldGroupField field = new FieldGroupField();
            field.fromXml(element);
            this.getChildren().add(field);
        }
    }

    @Override
    public void fromXml(XmlTag xmlTag) {
        // Properties are read from the given tag itself, before its children.
        readProperties(xmlTag);
        readChildren(xmlTag);
    }
}
