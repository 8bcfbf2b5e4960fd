// Part of the XML language written for the host (IntelliJ's XML support is not in kotlin-compiler): the
// type of an XML token; the core's AST factory asks it for the leaf, an XmlToken.
package com.intellij.psi.impl.source.xml;

import com.intellij.lang.ASTNode;
import com.intellij.lang.xml.XMLLanguage;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.ILeafElementType;

public class XmlTokenElementType extends IElementType implements ILeafElementType {

    public XmlTokenElementType(String debugName) {
        super(debugName, XMLLanguage.INSTANCE);
    }

    @Override
    public ASTNode createLeafNode(CharSequence text) {
        return new XmlTokenImpl(this, text);
    }
}
