// Stands in for IntelliJ's com.intellij.psi.impl.source.xml.XmlCommentImpl (XML PSI, not in
// kotlin-compiler): an XML comment, "&lt;!--" text "--&gt;".
package com.intellij.psi.impl.source.xml;

import com.intellij.lang.ASTNode;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.xml.XmlComment;
import com.intellij.psi.xml.XmlElementType;
import com.intellij.psi.xml.XmlTokenType;

public class XmlCommentImpl extends XmlElementImpl implements XmlComment {

    public XmlCommentImpl() {
        super(XmlElementType.XML_COMMENT);
    }

    @Override
    public String getCommentText() {
        ASTNode text = findChildByType(XmlTokenType.XML_COMMENT_CHARACTERS);
        return text == null ? "" : text.getText();
    }

    @Override
    public IElementType getTokenType() {
        return getElementType();
    }
}
