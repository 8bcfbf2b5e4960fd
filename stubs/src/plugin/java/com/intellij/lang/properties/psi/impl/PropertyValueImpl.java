// Stand-in for IntelliJ's com.intellij.lang.properties.psi.impl.PropertyValueImpl (Properties plug-in,
// not in kotlin-compiler): the value part of a property as a leaf of the core's PSI tree.
package com.intellij.lang.properties.psi.impl;

import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.tree.IElementType;

public class PropertyValueImpl extends LeafPsiElement {

    public PropertyValueImpl(IElementType type, CharSequence text) {
        super(type, text);
    }
}
