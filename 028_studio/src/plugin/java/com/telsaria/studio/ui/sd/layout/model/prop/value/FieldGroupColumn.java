/*
 * Models a field group column element with flex, width and fieldCaptionWidth as attribute keys. It
 * holds one FieldGroupField child per field sub-tag.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.intellij.psi.xml.XmlTag;

public class FieldGroupColumn extends ValueModel {

    public static final String COLUMN = "column";

    public static final String FLEX = "flex";
    public static final String WIDTH = "width";
    public static final String FIELD_CAPTION_WIDTH = "fieldCaptionWidth";

    public FieldGroupColumn() {
        this.xmlName = "column";
    }

    @Override
    protected void readChildren(XmlTag xmlTag) {
        // Only field tags are read, so other nested elements of the column are skipped.
        for (XmlTag element : xmlTag.findSubTags(FieldGroupField.FIELD)) {
            FieldGroupField field = new FieldGroupField();
            field.fromXml(element);
            this.getChildren().add(field);
        }
    }
}
