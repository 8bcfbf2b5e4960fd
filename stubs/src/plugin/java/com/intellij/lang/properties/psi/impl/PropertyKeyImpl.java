// Stand-in for IntelliJ's com.intellij.lang.properties.psi.impl.PropertyKeyImpl (Properties plug-in,
// not in kotlin-compiler): the key part of a property as a leaf of the core's PSI tree.
package com.intellij.lang.properties.psi.impl;

import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.tree.IElementType;

public class PropertyKeyImpl extends LeafPsiElement {

    public PropertyKeyImpl(IElementType type, CharSequence text) {
        super(type, text);
    }
}
