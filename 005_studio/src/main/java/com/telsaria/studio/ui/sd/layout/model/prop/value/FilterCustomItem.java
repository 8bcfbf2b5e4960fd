package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One "custom" condition of a filter. Its settings are attributes; its body, the condition text,
 * is kept in the WHERE property and written back as the element's text, so it is not lost when the
 * filter is saved.
 */
public class FilterCustomItem extends ValueModel {

    public static final String NAME = "name";
    public static final String CAPTION = "caption";
    public static final String PARAM_CLASS = "paramClass";
    public static final String JOIN = "join";
    public static final String WHERE = "where";

    public FilterCustomItem() {
        this.xmlName = FilterCustomCondition.CUSTOM;
    }

    @Override
    protected void readChildren(Element element) {
    }

    @Override
    protected void readProperties(Element element) {
        super.readProperties(element);

        // The body is the text of the element: CDATA sections and text nodes joined in order.
        StringBuilder content = new StringBuilder();
        NodeList childNodes = element.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node node = childNodes.item(i);
            if (node.getNodeType() == Node.CDATA_SECTION_NODE || node.getNodeType() == Node.TEXT_NODE) {
                content.append(node.getNodeValue());
            }
        }
        getProperties().put(WHERE, new PropertyValue(content.toString().trim()));
    }

    @Override
    protected void writeProperties(Element el) {
        // The body is not an attribute: it is left out of the attributes and written as text.
        PropertyValue whereValue = getProperties().remove(WHERE);
        try {
            super.writeProperties(el);
        } finally {
            if (whereValue != null) {
                getProperties().put(WHERE, whereValue);
            }
        }

        if (whereValue != null
                && !Strings.isNullOrEmpty((String) whereValue.getValue())
                && whereValue.getState() != InheritanceState.PARENT) {
            el.appendChild(el.getOwnerDocument().createTextNode((String) whereValue.getValue()));
        }
    }
}
