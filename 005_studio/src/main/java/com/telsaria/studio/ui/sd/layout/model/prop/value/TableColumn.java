/*
 * Models a table "column" element. The string constants are names used as property keys or as tag
 * names. readChildren turns nested validator, formatter and aggregation elements into
 * ValidatorValue, FormatterValue and AggregationValue children. They keep document order, and any
 * other nested element is dropped.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class TableColumn extends ValueModel {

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
    protected void readChildren(Element element) {
        // All direct child elements are scanned in one pass, so the three kinds stay interleaved
        // in document order. For example, formatter then validator yields FormatterValue then
        // ValidatorValue.
        List<Element> elements = DomUtil.getChildren(element);

        for (Element child : elements) {
            // getTagName returns the qualified name, so a prefixed tag such as "x:validator" does
            // not match.
            if (child.getTagName().equals(VALIDATOR)) {
                ValidatorValue validator = new ValidatorValue();
                validator.fromXml(child);
                getChildren().add(validator);
            } else if (child.getTagName().equals(FORMATTER)) {
                FormatterValue formatter = new FormatterValue();
                formatter.fromXml(child);
                getChildren().add(formatter);
            } else if (child.getTagName().equals(AGGREGATION)) {
                AggregationValue aggregation = new AggregationValue();
                aggregation.fromXml(child);
                getChildren().add(aggregation);
            }
        }
    }
}
