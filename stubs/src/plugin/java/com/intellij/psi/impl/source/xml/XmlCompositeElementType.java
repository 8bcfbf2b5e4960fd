// Part of the XML language written for the host (IntelliJ's XML support is not in kotlin-compiler): the
// type of a composite XML element; the core's AST factory asks it for the node, which is its own PSI.
package com.intellij.psi.impl.source.xml;

import com.intellij.lang.ASTNode;
import com.intellij.lang.xml.XMLLanguage;
import com.intellij.psi.tree.ICompositeElementType;
import com.intellij.psi.tree.IElementType;

import java.util.function.Function;

public class XmlCompositeElementType extends IElementType implements ICompositeElementType {
    private final Function<IElementType, ASTNode> factory;

    public XmlCompositeElementType(String debugName, Function<IElementType, ASTNode> factory) {
        super(debugName, XMLLanguage.INSTANCE);
        this.factory = factory;
    }

    @Override
    public ASTNode createCompositeNode() {
        return factory.apply(this);
    }
}
