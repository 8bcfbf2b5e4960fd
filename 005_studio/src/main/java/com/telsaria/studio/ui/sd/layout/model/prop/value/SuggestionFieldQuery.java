/*
 * Models the suggestion-field "query" element. The query text lives in the body as CDATA, and the
 * other properties are attributes. readProperties adds the body text under QUERY after the base
 * read. writeProperties emits each non-empty property. toXml skips the whole element when no
 * property holds a non-empty value.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SuggestionFieldQuery extends ValueModel {
    public static final String QUERY = "query";
    public static final String ENTITY_CLASS = "entityClass";
    public static final String ESCAPE_VALUE_FOR_LIKE = "escapeValueForLike";
    public static final String SEARCH_STRING_FORMAT = "searchStringFormat";
    public static final String VIEW = "view";

    public SuggestionFieldQuery() {
        this.xmlName = QUERY;
    }

    @Override
    protected void readChildren(Element element) {
        // Do nothing
    }

    @Override
    public void toXml(Element parentEl, App app) {
        boolean propertyFound = false;
        for (PropertyValue propertyValue : getProperties().values()) {
            // Every value is cast to String, so all properties must hold Strings. A single
            // non-empty value is enough to write the element.
            if (propertyValue.getValue() != null && !Strings.isNullOrEmpty((String) propertyValue.getValue())) {
                propertyFound = true;
            }
        }

        // If every property is null or empty, nothing is appended to parentEl.
        if (propertyFound) {
            super.toXml(parentEl, app);
        }
    }

    @Override
    protected void readProperties(Element element) {
        super.readProperties(element);

        String content = null;

        NodeList childNodes = element.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node node = childNodes.item(i);

            // Any CDATA node is taken, and a text node only when it is the sole child. Indentation
            // text around a CDATA body is therefore ignored, and the last CDATA wins.
            if (node.getNodeType() == Node.CDATA_SECTION_NODE
                    || ((childNodes.getLength() == 1 && node.getNodeType() == Node.TEXT_NODE))) {
                content = node.getTextContent();
            }
        }

        // The value is stored even when null, so QUERY is present after every read.
        getProperties().put(QUERY, new PropertyValue(content));
    }

    @Override
    protected void writeProperties(Element el) {
        for (String property : getProperties().keySet()) {
            PropertyValue value = getProperties().get(property);

            // Skipped are values inherited from the parent, except "id", and values that are null
            // or empty. So "id" is written even when it is inherited.
            if ((value.getState() == InheritanceState.PARENT && !property.equals("id"))
                    || value.getValue() == null
                    || value.getValue().toString().equals("")) {
                continue;
            }

            // The query goes into the body as CDATA, matching how readProperties reads it back.
            // Every other key becomes an attribute.
            if (property.equals(QUERY)) {
                CDATASection queryTextNode = el.getOwnerDocument().createCDATASection((String) value.getValue());
                el.appendChild(queryTextNode);
            } else {
                el.setAttribute(property, value.getValue().toString());
            }
        }
    }
}
