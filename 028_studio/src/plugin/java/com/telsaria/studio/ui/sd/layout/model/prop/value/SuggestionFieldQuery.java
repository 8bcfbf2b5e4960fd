/*
 * Models a query element whose query string lives in the tag body, while its other settings, such
 * as entityClass or view, are attributes. Reading stores the trimmed body under the query key.
 * Writing puts the body back as CDATA and leaves out the whole element when no property holds
 * text.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.intellij.psi.xml.XmlTag;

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
    protected void readChildren(XmlTag xmlTag) {

    }

    /**
     * An element whose values are all null or empty is left out entirely, so an untouched query
     * adds no empty tag.
     */
    @Override
    public void toXml(XmlTag xmlTag) {
        boolean hasNotNullValue = false;
        for (PropertyValue propertyValue : getProperties().values()) {
            if(propertyValue.getValue() != null && !Strings.isNullOrEmpty((String)propertyValue.getValue())) {
                hasNotNullValue = true;
            }
        }
        if(hasNotNullValue) {
            super.toXml(xmlTag);
        }
    }

    @Override
    protected void readProperties(XmlTag xmlTag) {
        super.readProperties(xmlTag);
        String tagText = xmlTag.getValue().getTrimmedText();
        // The body text is stored even when it is empty, and it replaces any attribute that was
        // also named query.
        getProperties().put(QUERY, new PropertyValue(tagText));
    }

    @Override
    protected void writeProperties(XmlTag xmlTag) {
        // Unlike the base method, this does not consult unusedProperties. Values inherited from a
        // parent are skipped, except the id.
        for (String propertyName : getProperties().keySet()) {
            PropertyValue propertyValue = getProperties().get(propertyName);
            if(propertyValue.getState() != InheritanceState.PARENT || propertyName.equals(ID) ) {
                String value = (String) propertyValue.getValue();
                if (value != null && !value.equals("")) {
                    if (propertyName.equals(QUERY)) {
                        // the query goes into the tag body as CDATA, other properties become attributes
                        String tagValue = "<![CDATA[" + value + "]]>";
                        xmlTag.getValue().setEscapedText(tagValue);
                    } else {
                        xmlTag.setAttribute(propertyName, value);
                    }
                }
            }
        }
    }
}
