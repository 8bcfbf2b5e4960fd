/*
 * Models an element whose body is script text, with the tag name supplied by the caller. The same
 * type therefore serves both "function" and "colorScaleGeneratorFunction". readProperties runs the
 * base read first, then stores the body text under FUNCTION. writeProperties writes only that text
 * back, as a CDATA section, and does not call the base method.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PivotTableFunction extends PivotTableValueModel {

    public static final String FUNCTION = "function";

    @Override
    protected void readChildren(Element element) {
    }

    public PivotTableFunction(String xmlName) {
        super(xmlName);
    }

    @Override
    protected void readProperties(Element element) {
        super.readProperties(element);

        String content = null;

        NodeList childNodes = element.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node node = childNodes.item(i);

            // Any CDATA node is taken. A plain text node is taken only when it is the sole child.
            // For newline, CDATA, newline, that is three nodes: the whitespace text is skipped and
            // the CDATA content is kept. With several CDATA nodes the last one wins.
            if (node.getNodeType() == Node.CDATA_SECTION_NODE
                    || ((childNodes.getLength() == 1 && node.getNodeType() == Node.TEXT_NODE))) {
                content = node.getTextContent();
            }
        }

        // The value is put even when it is null, so the FUNCTION key exists after every read.
        getProperties().put(FUNCTION, new PropertyValue(content));
    }

    @Override
    protected void writeProperties(Element el) {
        PropertyValue contentValue = getProperties().get(FUNCTION);

        // Nothing is appended when the text is null, empty, or inherited from the parent. The
        // value must be a String for this cast.
        if (contentValue.getValue() == null
                || Strings.isNullOrEmpty((String) contentValue.getValue())
                || contentValue.getState() == InheritanceState.PARENT)
            return;

        CDATASection functionTextNode = el.getOwnerDocument().createCDATASection((String) contentValue.getValue());
        el.appendChild(functionTextNode);
    }
}
