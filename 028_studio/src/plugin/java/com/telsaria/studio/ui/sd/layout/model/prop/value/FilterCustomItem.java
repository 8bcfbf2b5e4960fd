package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.intellij.psi.xml.XmlTag;

/**
 * One "custom" condition of a filter, read from and written to the descriptor's PSI. Its settings
 * are attributes; its body, the condition text, is kept in the WHERE property and written back as
 * the tag's text.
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
    protected void readChildren(XmlTag xmlTag) {
    }

    @Override
    protected void readProperties(XmlTag xmlTag) {
        super.readProperties(xmlTag);
        // the body is the tag's own text, CDATA included
        getProperties().put(WHERE, new PropertyValue(xmlTag.getValue().getTrimmedText()));
    }

    @Override
    protected void writeProperties(XmlTag tag) {
        // The body is not an attribute: it is left out of the attributes and written as text.
        PropertyValue whereValue = getProperties().remove(WHERE);
        try {
            super.writeProperties(tag);
        } finally {
            if (whereValue != null) {
                getProperties().put(WHERE, whereValue);
            }
        }

        if (whereValue != null
                && !Strings.isNullOrEmpty((String) whereValue.getValue())
                && whereValue.getState() != InheritanceState.PARENT) {
            tag.getValue().setText((String) whereValue.getValue());
        }
    }
}
