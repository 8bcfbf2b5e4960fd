package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The "templateContents" element of an HtmlBox. Its HTML body is kept in the "templateContents"
 * property and written back as CDATA.
 */
public class HtmlBoxTemplateContent extends ValueModel {

    public static final String TEMPLATE_CONTENTS = "templateContents";

    public HtmlBoxTemplateContent() {
        this.xmlName = TEMPLATE_CONTENTS;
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
        getProperties().put(TEMPLATE_CONTENTS, new PropertyValue(content.toString().trim()));
    }

    @Override
    protected void writeProperties(Element el) {
        PropertyValue contentValue = getProperties().get(TEMPLATE_CONTENTS);

        // Empty bodies and inherited values are not written.
        if (contentValue == null
                || Strings.isNullOrEmpty((String) contentValue.getValue())
                || contentValue.getState() == InheritanceState.PARENT)
            return;

        CDATASection contentNode = el.getOwnerDocument().createCDATASection((String) contentValue.getValue());
        el.appendChild(contentNode);
    }
}
