// Stands in for IntelliJ's com.intellij.psi.impl.source.xml.XmlTagValueImpl (XML PSI, not in
// kotlin-compiler): the body of a tag, its text and the edits of it.
package com.intellij.psi.impl.source.xml;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.TokenType;
import com.intellij.psi.xml.XmlElementType;
import com.intellij.psi.xml.XmlTagChild;
import com.intellij.psi.xml.XmlTagValue;
import com.intellij.psi.xml.XmlText;
import com.intellij.psi.xml.XmlTokenType;
import com.intellij.xml.util.XmlUtil;

import java.util.ArrayList;
import java.util.List;

public class XmlTagValueImpl implements XmlTagValue {
    private final XmlTagImpl tag;

    XmlTagValueImpl(XmlTagImpl tag) {
        this.tag = tag;
    }

    /** The body as written, sub-tags included. */
    @Override
    public String getText() {
        StringBuilder text = new StringBuilder();
        for (ASTNode node : tag.bodyNodes()) {
            text.append(node.getText());
        }
        return text.toString();
    }

    /** The body's own text (not its sub-tags'), references and CDATA sections as the characters they stand for, trimmed. */
    @Override
    public String getTrimmedText() {
        StringBuilder text = new StringBuilder();
        for (ASTNode node : tag.bodyNodes()) {
            if (node.getElementType() == XmlElementType.XML_TEXT) {
                appendValue(node, text);
            } else if (node.getElementType() == TokenType.WHITE_SPACE) {
                text.append(node.getText());
            }
        }
        return text.toString().trim();
    }

    private static void appendValue(ASTNode node, StringBuilder text) {
        if (node.getFirstChildNode() == null) {
            if (node.getElementType() == XmlTokenType.XML_ENTITY_REF_TOKEN
                    || node.getElementType() == XmlTokenType.XML_CHAR_ENTITY_REF) {
                text.append(decode(node.getText()));
            } else if (node.getElementType() != XmlTokenType.XML_CDATA_START
                    && node.getElementType() != XmlTokenType.XML_CDATA_END) {
                text.append(node.getText());
            }
        }
        for (ASTNode child = node.getFirstChildNode(); child != null; child = child.getTreeNext()) {
            appendValue(child, text);
        }
    }

    private static String decode(String reference) {
        if (reference.startsWith("&#x")) {
            return new String(Character.toChars(Integer.parseInt(reference.substring(3, reference.length() - 1), 16)));
        } else if (reference.startsWith("&#")) {
            return new String(Character.toChars(Integer.parseInt(reference.substring(2, reference.length() - 1))));
        }
        return XmlUtil.unescape(reference);
    }

    /** Puts the text, its reserved characters escaped, in place of the body. */
    @Override
    public void setText(String value) {
        setBody(StringUtil.escapeXmlEntities(value));
    }

    /**
     * This stub escapes the value just as setText does, whereas IntelliJ's setEscapedText takes a
     * value that is already escaped and does not escape it again.
     */
    @Override
    public void setEscapedText(String value) {
        setBody(StringUtil.escapeXmlEntities(value));
    }

    private void setBody(String xml) {
        tag.ensureBody();
        List<ASTNode> body = tag.bodyNodes();
        if (!body.isEmpty()) {
            tag.removeRange(body.get(0), tag.bodyEnd());
        }
        if (!xml.isEmpty()) {
            XmlTagImpl parsed = tag.parseTag("<a>" + xml + "</a>");
            for (ASTNode node : parsed.bodyNodes()) {
                tag.addChild(node.copyElement(), tag.bodyEnd());
            }
        }
    }

    @Override
    public XmlTagChild[] getChildren() {
        List<XmlTagChild> children = new ArrayList<>();
        for (ASTNode node : tag.bodyNodes()) {
            PsiElement psi = node.getPsi();
            if (psi instanceof XmlTagChild) {
                children.add((XmlTagChild) psi);
            }
        }
        return children.toArray(new XmlTagChild[0]);
    }

    @Override
    public XmlText[] getTextElements() {
        List<XmlText> texts = new ArrayList<>();
        for (ASTNode node : tag.bodyNodes()) {
            if (node.getElementType() == XmlElementType.XML_TEXT) {
                texts.add((XmlText) node.getPsi());
            }
        }
        return texts.toArray(new XmlText[0]);
    }
}
