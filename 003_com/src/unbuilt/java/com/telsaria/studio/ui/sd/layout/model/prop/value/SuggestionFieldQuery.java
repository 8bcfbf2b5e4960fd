/*
 * Models a suggestion field's "query" element: its attributes hold settings such as entityClass or
 * view, and the query text is carried as element content. Reading merges the attributes and the
 * text into the properties map, with the text under "query". Writing turns that entry back into a
 * CDATA section and the other entries into attributes. The element is left out of the output
 * unless some property holds a non-empty value.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;

import java.util.Set;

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
    }

    @Override
    public void toXml(Element parent, App app) {
        // One non-empty string value anywhere in the map is enough; with none, nothing at all is
        // appended to the parent.
        boolean hasProperty = false;
        for (PropertyValue pv : getProperties().values()) {
            if (pv.getValue() != null && !Strings.isNullOrEmpty((String) pv.getValue())) {
                hasProperty = true;
            }
        }
        if (hasProperty) {
            super.toXml(parent, app);
        }
    }

    @Override
    protected void readProperties(Element element) {
        super.readProperties(element);

        // When several CDATA sections exist the last one wins; a plain text node counts only if it
        // is the element's sole child node, so whitespace beside a CDATA section is ignored.
        String value = null;
        NodeList childNodes = element.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node item = childNodes.item(i);
            if (item.getNodeType() == Node.CDATA_SECTION_NODE) {
                value = item.getTextContent();
            } else if (childNodes.getLength() == 1 && item.getNodeType() == Node.TEXT_NODE) {
                value = item.getTextContent();
            }
        }

        // The entry is always put, even with a null value, and it replaces any "query" attribute
        // that super.readProperties stored.
        getProperties().put(QUERY, new PropertyValue(value));
    }

    @Override
    protected void writeProperties(Element element) {
        Set<String> propertyNames = getProperties().keySet();
        for (String name : propertyNames) {
            PropertyValue propValue = this.getProperties().get(name);

            if ((propValue.getState() != InheritanceState.PARENT || name.equals(ID))
                    && propValue.getValue() != null && !propValue.getValue().toString().equals("")) {

                // The query is written as a CDATA child so its characters go out verbatim, e.g.
                // <query entityClass="x"><![CDATA[...]]></query>, while every other name becomes
                // an attribute.
                if (name.equals(QUERY)) {
                    element.appendChild(element.getOwnerDocument().createCDATASection((String) propValue.getValue()));
                } else {
                    element.setAttribute(name, propValue.getValue().toString());
                }
            }
        }
    }

}
