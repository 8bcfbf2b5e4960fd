/*
 * Models a field element inside a field group. When reading, the validator and formatter sub-tags
 * become typed children first, and every other sub-tag follows as a generic XmlElementValue.
 * Property ids are taken from the property attribute, falling back to the id.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.intellij.psi.xml.XmlTag;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class FieldGroupField extends ValueModel {

	public static final String FIELD = "field";
	public static final String PROPERTY = "property";
	public static final String CAPTION = "caption";
	public static final String DESCRIPTION = "description";
	public static final String REQUIRED_MESSAGE = "requiredMessage";
	public static final String WIDTH = "width";
	public static final String CUSTOM = "custom";
	public static final String VISIBLE = "visible";
	public static final String EDITABLE= "editable";
	public static final String ENABLE= "enable";
	public static final String DATASOURCE= "datasource";
	public static final String OPTIONS_DATASOURCE= "optionsDatasource";
	public static final String VALIDATOR= "validator";
	public static final String REQUIRED= "required";
	public static final String FORMATTER= "formatter";
	public static final String MASK= "mask";
	public static final String ROWS= "rows";
    public static final String COLS= "cols";
	public static final String MAX_LENGTH= "maxLength";
	public static final String VALUE_MODE= "valueMode";
	public static final String TAB_INDEX= "tabIndex";
	public static final String DATE_FORMAT= "dateFormat";
    public static final String RESOLUTION = "resolution";
    public static final String SHOW_SECONDS = "showSeconds";
    public static final String GENERATOR = "generator";
    public static final String INPUT_PROMPT = "inputPrompt";
    public static final String CONTEXT_HELP_TEXT = "contextHelpText";
    public static final String CONTEXT_HELP_TEXT_HTML_ENABLED = "contextHelpTextHtmlEnabled";

	
	public FieldGroupField() {
		xmlName = FIELD;
	}
	
	@Override
	protected void readChildren(XmlTag tag) {
	    XmlTag[] subTags = tag.getSubTags();
	    
        // The first pass keeps only validator and formatter tags, in document order.
        for (XmlTag subTag : subTags) {
            if (subTag.getLocalName().equals(VALIDATOR)) {
                ValidatorValue value = new ValidatorValue();
                value.fromXml(subTag);
                getChildren().add(value);
            } else if (subTag.getLocalName().equals(FORMATTER)) {
                FormatterValue value = new FormatterValue();
                value.fromXml(subTag);
                getChildren().add(value);
            }
        }
        
        // Because the other tags come from a second pass, children are grouped, not kept in
        // document order: sub-tags [custom, validator, formatter] become children [validator,
        // formatter, custom].
        for (XmlTag subTag : Arrays.stream(subTags)
        	.filter(x -> !FORMATTER.equals(x.getLocalName()) && !VALIDATOR.equals(x.getLocalName()))
        	.collect(Collectors.toList())) {
           
            XmlElementValue value = new XmlElementValue();
            value.fromXml(subTag);
            getChildren().add(value);
		}

    }

    public String getProperty() {
        return (String) getPropertyValue(PROPERTY);
    }

    public String getPropertyId() {
        // A blank property, such as "" or "  ", falls back to getId(). For example, a field with
        // id "name" and no property attribute returns "name".
        return StringUtils.isBlank(getProperty()) ? getId() : getProperty();
    }
    
}
