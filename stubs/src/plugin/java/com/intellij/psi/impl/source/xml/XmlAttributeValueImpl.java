// Stands in for IntelliJ's com.intellij.psi.impl.source.xml.XmlAttributeValueImpl (XML PSI, not in
// kotlin-compiler): an attribute's quoted value.
package com.intellij.psi.impl.source.xml;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.LiteralTextEscaper;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlElementType;
import com.intellij.psi.xml.XmlTokenType;

public class XmlAttributeValueImpl extends XmlElementImpl implements XmlAttributeValue {

    public XmlAttributeValueImpl() {
        super(XmlElementType.XML_ATTRIBUTE_VALUE);
    }

    /** The text between the quotes, as written. */
    @Override
    public String getValue() {
        ASTNode value = findChildByType(XmlTokenType.XML_ATTRIBUTE_VALUE_TOKEN);
        return value == null ? "" : value.getText();
    }

    @Override
    public TextRange getValueTextRange() {
        ASTNode value = findChildByType(XmlTokenType.XML_ATTRIBUTE_VALUE_TOKEN);
        if (value != null) {
            return value.getTextRange();
        }
        ASTNode start = findChildByType(XmlTokenType.XML_ATTRIBUTE_VALUE_START_DELIMITER);
        int offset = start == null ? getStartOffset() : start.getTextRange().getEndOffset();
        return new TextRange(offset, offset);
    }

    @Override
    public boolean isValidHost() {
        return true;
    }

    /** Puts the text, quotes included, in place of this value's. */
    @Override
    public PsiLanguageInjectionHost updateText(String text) {
        XmlAttribute attribute = parseTag("<a a=" + text + "/>").getAttributes()[0];
        replaceAllChildrenToChildrenOf(attribute.getValueElement().getNode());
        return this;
    }

    @Override
    public LiteralTextEscaper<? extends PsiLanguageInjectionHost> createLiteralTextEscaper() {
        // A simple escaper, so injected text sees entities such as &amp; as written, unlike
        // IntelliJ's attribute escaper, which decodes them.
        return LiteralTextEscaper.createSimple(this);
    }
}
