/*
 * Models a table column element: attributes go into the inherited property map, and readChildren
 * keeps only validator, formatter and aggregation subtags as typed children in document order.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.intellij.psi.xml.XmlTag;

public class TableColumn extends ValueModel {

    /**
     * Names of the column element, its attributes and the subtags recognised by readChildren.
     */
    public static final String COLUMN = "column";
    public static final String CAPTION = "caption";
    public static final String COLLAPSED = "collapsed";
    public static final String EDITABLE = "editable";
    public static final String FORMATTER = "formatter";
    public static final String SORTABLE = "sortable";
    public static final String AGGREGATION = "aggregation";
    public static final String ALIGN = "align";
    public static final String CAPTION_PROPERTY = "captionProperty";
    public static final String DESCRIPTION = "description";
    public static final String GENERATOR = "generator";
    public static final String GROUP = "group";
    public static final String MAX_TEXT_LENGTH = "maxTextLength";
    public static final String OPTIONS_DATASOURCE = "optionsDatasource";
    public static final String VALIDATOR = "validator";
    public static final String VISIBLE = "visible";
    public static final String WIDTH = "width";
    public static final String COLLAPSIBLE = "collapsible";
    public static final String COLLAPSING_TOGGLE_CAPTION = "collapsingToggleCaption";
    public static final String EXPAND_RATIO = "expandRatio";
    public static final String MAXIMUM_WIDTH = "maximumWidth";
    public static final String MININMUM_WIDTH = "minimumWidth";
    public static final String PROPERTY = "property";
    public static final String RESIZABLE = "resizable";

    public TableColumn() {
        this.xmlName = COLUMN;
    }


    @Override
    protected void readChildren(XmlTag rootTag) {
        // Subtags with any other local name are not turned into children, so toXml, which writes
        // only properties and children, does not emit them.
        for (XmlTag subTag : rootTag.getSubTags()) {
            // Matching is on the local name, so a prefixed tag such as x:validator still counts as
            // a validator.
            if (subTag.getLocalName().equals(VALIDATOR)) {
                ValidatorValue validator = new ValidatorValue();
                validator.fromXml(subTag);
                getChildren().add(validator);
            } else if (subTag.getLocalName().equals(FORMATTER)) {
                FormatterValue formatter = new FormatterValue();
                formatter.fromXml(subTag);
                getChildren().add(formatter);
            } else if (subTag.getLocalName().equals(AGGREGATION)) {
                // Aggregation subtags share the children list with validators and formatters, so
                // callers tell them apart by type.
                AggregationValue value = new AggregationValue();
                value.fromXml(subTag);
                getChildren().add(value);
            }
        }
    }

}
