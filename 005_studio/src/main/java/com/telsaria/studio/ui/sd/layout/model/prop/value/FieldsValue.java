package com.telsaria.studio.ui.sd.layout.model.prop.value;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

/**
 * The columns and fields of a field group. It has no element of its own: columns and fields are
 * read from, and written into, the field group element itself.
 */
public class FieldsValue extends ValueModel {

    public static final String COLUMN = "column";
    public static final String FIELD = "field";

    public FieldsValue() {
        // No element of its own; columns and fields are read from the given element.
        this.xmlName = null;
    }

    @Override
    protected void readChildren(Element element) {
        // All columns are added before the top-level fields, whatever their order in the XML.
        for (Element columnEl : DomUtil.getChildren(element, FieldGroupColumn.COLUMN)) {
            FieldGroupColumn column = new FieldGroupColumn();
            column.fromXml(columnEl);
            getChildren().add(column);
        }
        for (Element fieldEl : DomUtil.getChildren(element, FieldGroupField.FIELD)) {
            FieldGroupField field = new FieldGroupField();
            field.fromXml(fieldEl);
            getChildren().add(field);
        }
    }

    @Override
    public void fromXml(Element element) {
        // Reads simple properties and children straight from the given element.
        readProperties(element);
        readChildren(element);
    }
}
