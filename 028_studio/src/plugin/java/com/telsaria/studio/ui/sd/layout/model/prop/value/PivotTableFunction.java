package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.intellij.psi.xml.XmlTag;

/**
 * A JavaScript function of a pivot table under the element name given by the caller. Its body is kept
 * in the FUNCTION property and written back as CDATA.
 */
public class PivotTableFunction extends PivotTableValueModel {

    public static final String FUNCTION = "function";

    @Override
    protected void readChildren(XmlTag xmlTag) {
    }

    public PivotTableFunction(String xmlName) {
        super(xmlName);
    }

    @Override
    protected void readProperties(XmlTag xmlTag) {
        super.readProperties(xmlTag);

        // The body is the text of the element, CDATA included; the key is stored even when there is
        // no body.
        getProperties().put(FUNCTION, new PropertyValue(Strings.emptyToNull(xmlTag.getValue().getTrimmedText())));
    }

    @Override
    protected void writeProperties(XmlTag tag) {
        PropertyValue contentValue = getProperties().get(FUNCTION);

        // Empty bodies and inherited values are not written at all.
        if (contentValue.getValue() == null
                || Strings.isNullOrEmpty((String) contentValue.getValue())
                || contentValue.getState() == InheritanceState.PARENT)
            return;

        tag.getValue().setEscapedText("<![CDATA[" + contentValue.getValue() + "]]>");
    }
}
