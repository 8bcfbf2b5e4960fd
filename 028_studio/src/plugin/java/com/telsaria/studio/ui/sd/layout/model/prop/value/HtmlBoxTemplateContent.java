package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.intellij.psi.xml.XmlTag;

/**
 * The "templateContents" element of an HtmlBox, read from and written to the descriptor's PSI. Its HTML body is
 * kept in the "templateContents" property and written back as CDATA.
 */
public class HtmlBoxTemplateContent extends ValueModel {

    public static final String TEMPLATE_CONTENTS = "templateContents";

    public HtmlBoxTemplateContent() {
        this.xmlName = TEMPLATE_CONTENTS;
    }

    @Override
    protected void readChildren(XmlTag xmlTag) {
    }

    @Override
    protected void readProperties(XmlTag xmlTag) {
        super.readProperties(xmlTag);

        // The body is the text of the element, CDATA included.
        getProperties().put(TEMPLATE_CONTENTS, new PropertyValue(xmlTag.getValue().getTrimmedText()));
    }

    @Override
    protected void writeProperties(XmlTag tag) {
        PropertyValue contentValue = getProperties().get(TEMPLATE_CONTENTS);

        // Empty bodies and inherited values are not written.
        if (contentValue == null
                || Strings.isNullOrEmpty((String) contentValue.getValue())
                || contentValue.getState() == InheritanceState.PARENT)
            return;

        tag.getValue().setEscapedText("<![CDATA[" + contentValue.getValue() + "]]>");
    }
}
