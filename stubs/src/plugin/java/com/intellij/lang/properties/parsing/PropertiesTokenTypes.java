// Stands in for IntelliJ's com.intellij.lang.properties.parsing.PropertiesTokenTypes (Properties plug-in,
// not in kotlin-compiler): the tokens of the host's properties lexer. A key and a value are leaves of
// their own PSI classes (PropertyKeyImpl, PropertyValueImpl), as the callers find them.
package com.intellij.lang.properties.parsing;

import com.intellij.lang.ASTNode;
import com.intellij.lang.properties.PropertiesLanguage;
import com.intellij.lang.properties.psi.impl.PropertyKeyImpl;
import com.intellij.lang.properties.psi.impl.PropertyValueImpl;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.ILeafElementType;

public interface PropertiesTokenTypes {
    IElementType KEY_CHARACTERS = new LeafType("KEY_CHARACTERS") {
        @Override
        public ASTNode createLeafNode(CharSequence leafText) {
            return new PropertyKeyImpl(this, leafText);
        }
    };
    IElementType VALUE_CHARACTERS = new LeafType("VALUE_CHARACTERS") {
        @Override
        public ASTNode createLeafNode(CharSequence leafText) {
            return new PropertyValueImpl(this, leafText);
        }
    };
    IElementType KEY_VALUE_SEPARATOR = new IElementType("KEY_VALUE_SEPARATOR", PropertiesLanguage.INSTANCE);
    IElementType END_OF_LINE_COMMENT = new IElementType("END_OF_LINE_COMMENT", PropertiesLanguage.INSTANCE);

    abstract class LeafType extends IElementType implements ILeafElementType {
        LeafType(String debugName) {
            super(debugName, PropertiesLanguage.INSTANCE);
        }
    }
}
