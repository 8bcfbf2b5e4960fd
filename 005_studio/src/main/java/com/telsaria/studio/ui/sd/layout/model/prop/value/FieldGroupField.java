package com.telsaria.studio.ui.sd.layout.model.prop.value;

import java.util.List;
import java.util.stream.Collectors;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

/**
 * One field of a field group. Validators and formatters become typed children; any other nested
 * element is kept verbatim as an XmlElementValue.
 */
public class FieldGroupField extends ValueModel {

    public static final String FIELD = "field";
    public static final String PROPERTY = "property";
    public static final String CAPTION = "caption";
    public static final String DESCRIPTION = "description";
    public static final String REQUIRED_MESSAGE = "requiredMessage";
    public static final String WIDTH = "width";
    public static final String CUSTOM = "custom";
    public static final String VISIBLE = "visible";
    public static final String EDITABLE = "editable";
    public static final String ENABLE = "enable";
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
    protected void readChildren(Element element) {
        // Validators and formatters become typed children first, and all other child elements
        // follow as XmlElementValue. The child list therefore does not follow overall document
        // order.
        List<Element> childElements = DomUtil.getChildren(element);
        for (Element childEl : childElements) {
            if (VALIDATOR.equals(DomUtil.getLocalName(childEl))) {
                ValidatorValue value = new ValidatorValue();
                value.fromXml(childEl);
                getChildren().add(value);
            } else if (FORMATTER.equals(DomUtil.getLocalName(childEl))) {
                FormatterValue value = new FormatterValue();
                value.fromXml(childEl);
                getChildren().add(value);
            }
        }

        // Excludes formatter and validator elements so they are not read twice.
        List<Element> filtered = childElements.stream()
                .filter(e -> !FORMATTER.equals(DomUtil.getLocalName(e))
                        && !VALIDATOR.equals(DomUtil.getLocalName(e))
                ).collect(Collectors.toList());
        for (Element xmlElement : filtered) {
            XmlElementValue value = new XmlElementValue();
            value.fromXml(xmlElement);
            getChildren().add(value);
        }
    }

    public String getProperty() {
        return (String) this.getPropertyValue(PROPERTY);
    }

    public String getPropertyId() {
        // Falls back to the id when the property attribute is blank.
        return StringUtils.isBlank(getProperty()) ? getId() : getProperty();
    }
}
