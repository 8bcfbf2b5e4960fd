/*
 * Models one table column element. Its settings are plain attributes named by the constants below,
 * while validator, formatter and aggregation sub-elements become child models in document order.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.intellij.psi.xml.XmlTag;

public class TableColumn extends ValueModel {
    /**
     * Tag name of every column, and the name that TableColumns and TableGroup search for when they
     * read columns.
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
    public static final String OPTIONS_CONTAINER = "optionsContainer";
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

    /**
     * Each sub-element is matched by local name, so a namespace prefix does not prevent a match. A
     * sub-element with any other name is not kept as a child and so is not written back by toXml.
     */
    @Override
    protected void readChildren(XmlTag xmlTag) {
        for (XmlTag child : xmlTag.getSubTags()) {
            // A column with two validator tags gets two ValidatorValue children, kept in the order
            // they appear.
            if(child.getLocalName().equals(VALIDATOR)) {
                ValidatorValue validatorValue = new ValidatorValue();
                validatorValue.fromXml(child);
                this.getChildren().add(validatorValue);
            }
            else if(child.getLocalName().equals(FORMATTER)) {
                FormatterValue formatter = new FormatterValue();
                formatter.fromXml(child);
                getChildren().add(formatter);
            }
            else if(child.getLocalName().equals(AGGREGATION)) {
                AggregationValue aggregationValue = new AggregationValue();
                aggregationValue.fromXml(child);
                getChildren().add(aggregationValue);
            }
        }
    }
}
