package com.telsaria.studio.ui.sd.layout.model.prop.value;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

/**
 * One column of a field group. Column attributes are properties; the fields nested in the column
 * are read as children.
 */
public class FieldGroupColumn extends ValueModel {

    public static final String COLUMN = "column";

    public static final String FLEX = "flex";
    public static final String WIDTH = "width";
    public static final String FIELD_CAPTION_WIDTH = "fieldCaptionWidth";

    public FieldGroupColumn() {
        this.xmlName = COLUMN;
    }

    @Override
    protected void readChildren(Element element) {
        // Each direct field child becomes a FieldGroupField child, in document order.
        for (Element fieldEl : DomUtil.getChildren(element, FieldGroupField.FIELD)) {
            FieldGroupField field = new FieldGroupField();
            field.fromXml(fieldEl);
            getChildren().add(field);
        }
    }
}
