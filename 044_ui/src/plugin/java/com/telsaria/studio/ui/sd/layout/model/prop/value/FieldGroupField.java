/*
 * Models one field entry of a field group read from layout XML: the base fromXml stores its
 * attributes, then readChildren turns nested validator and formatter tags into typed models and
 * wraps every other subtag in a generic XmlElementValue. The property attribute, or the id when
 * property is blank, gives the key the field is bound to.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.intellij.psi.xml.XmlTag;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class FieldGroupField extends ValueModel {

    /**
     * Element name of a field entry; the constructor assigns it to xmlName, which makes the base
     * fromXml read attributes and toXml emit a tag of this name.
     */
    public static final String FIELD = "field";

    /**
     * Attribute and subtag names used as keys into the inherited property map; VALIDATOR and
     * FORMATTER also decide which subtags readChildren parses as typed children.
     */
    public static final String PROPERTY = "property";
    public static final String CAPTION = "caption";
    public static final String DESCRIPTION = "description";
    public static final String REQUIRED_MESSAGE = "requiredMessage";
    public static final String WIDTH = "width";
    public static final String CUSTOM = "custom";
    public static final String VISIBLE = "visible";
    public static final String EDITABLE = "editable";
    public static final String DATASOURCE = "datasource";
    public static final String OPTIONS_DATASOURCE = "optionsDatasource";
    public static final String VALIDATOR = "validator";
    public static final String REQUIRED = "required";
    public static final String FORMATTER = "formatter";
    public static final String MASK = "mask";
    public static final String ROWS = "rows";
    public static final String COLS = "cols";
    public static final String MAX_LENGTH = "maxLength";
    public static final String VALUE_MODE = "valueMode";
    public static final String TAB_INDEX = "tabIndex";

    public static final String DATE_FORMAT = "dateFormat";
    public static final String RESOLUTION = "resolution";
    public static final String SHOW_SECONDS = "showSeconds";

    public static final String GENERATOR = "generator";

    public static final String INPUT_PROMPT = "inputPrompt";
    public static final String CONTEXT_HELP_TEXT = "contextHelpText";
    public static final String CONTEXT_HELP_TEXT_HTML_ENABLED = "contextHelpTextHtmlEnabled";

    public FieldGroupField() {
        this.xmlName = FIELD;
    }

    @Override
    protected void readChildren(XmlTag rootTag) {
        XmlTag[] subTags = rootTag.getSubTags();

        // Two passes: validators and formatters are appended first in document order, then every
        // remaining subtag, so the children list is not in document order; for example validator,
        // custom tag, formatter becomes validator, formatter, custom tag.
        for (XmlTag subTag : subTags) {
            if (subTag.getLocalName().equals(VALIDATOR)) {
                ValidatorValue validator = new ValidatorValue();
                validator.fromXml(subTag);
                getChildren().add(validator);
            } else if (subTag.getLocalName().equals(FORMATTER)) {
                FormatterValue formatter = new FormatterValue();
                formatter.fromXml(subTag);
                getChildren().add(formatter);
            }
        }

        List<XmlTag> otherTags = Arrays.stream(subTags)
                .filter(element -> !FORMATTER.equals(element.getLocalName()) &&
                        !VALIDATOR.equals(element.getLocalName()))
                .collect(Collectors.toList());

        for (XmlTag subTag : otherTags) {
            XmlElementValue element = new XmlElementValue();
            element.fromXml(subTag);
            getChildren().add(element);
        }
    }

    public String getProperty() {
        return getPropertyValue(PROPERTY);
    }

    public String getPropertyId() {
        // Falls back to the id attribute when property is null, empty or whitespace, e.g. no
        // property and id "name" gives "name"; a non-blank property always wins.
        return StringUtils.isBlank(getProperty()) ?
                getId() : getProperty();
    }
}
