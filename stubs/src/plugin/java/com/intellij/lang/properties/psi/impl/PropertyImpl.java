// Stand-in for IntelliJ's com.intellij.lang.properties.psi.impl.PropertyImpl (Properties plug-in, not
// in kotlin-compiler): a property as stub-based PSI over the core's base class. With a stub only (as
// the callers' placeholder property is made) it has its stub's key and no value; over a tree node it
// reads "key=value" (or "key: value", "key value") from the node's text.
package com.intellij.lang.properties.psi.impl;

import com.intellij.extapi.psi.StubBasedPsiElementBase;
import com.intellij.lang.ASTNode;
import com.intellij.lang.properties.psi.PropertiesFile;
import com.intellij.lang.properties.psi.Property;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.util.IncorrectOperationException;

public class PropertyImpl extends StubBasedPsiElementBase<PropertyStubImpl> implements Property {

    public PropertyImpl(PropertyStubImpl stub, IStubElementType nodeType) {
        super(stub, nodeType);
    }

    public PropertyImpl(ASTNode node) {
        super(node);
    }

    /** The index of the key/value separator in the text, or -1. */
    private static int separator(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\') {
                i++;
            } else if (c == '=' || c == ':' || Character.isWhitespace(c)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public String getKey() {
        PropertyStubImpl stub = getStub();
        if (stub != null) {
            return stub.getKey();
        }
        String text = getText().trim();
        int sep = separator(text);
        return sep < 0 ? text : text.substring(0, sep);
    }

    @Override
    public String getValue() {
        if (getStub() != null) {
            return null;
        }
        String text = getText().trim();
        int sep = separator(text);
        if (sep < 0) {
            return "";
        }
        String rest = text.substring(sep).replaceFirst("^\\s*[=:]?\\s*", "");
        return rest;
    }

    @Override
    public String getUnescapedValue() {
        String value = getValue();
        if (value == null) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                char n = value.charAt(++i);
                switch (n) {
                    case 'n': out.append('\n'); break;
                    case 't': out.append('\t'); break;
                    case 'r': out.append('\r'); break;
                    case 'f': out.append('\f'); break;
                    case '\n': while (i + 1 < value.length() && Character.isWhitespace(value.charAt(i + 1))) i++; break;
                    default: out.append(n);
                }
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    @Override
    public void setValue(String value) {
        throw new IncorrectOperationException("Properties are not editable without the Properties plug-in");
    }

    /** The tree node of the value part (a PropertyValueImpl leaf), or null when there is none or only a stub. */
    public ASTNode getValueNode() {
        if (getStub() != null) {
            return null;
        }
        for (ASTNode child : getNode().getChildren(null)) {
            if (child.getPsi() instanceof PropertyValueImpl) {
                return child;
            }
        }
        return null;
    }

    @Override
    public String getName() {
        return getKey();
    }

    @Override
    public PsiNamedElement setName(String name) {
        throw new IncorrectOperationException("Properties are not editable without the Properties plug-in");
    }

    @Override
    public PsiElement getPsiElement() {
        return this;
    }

    @Override
    public PropertiesFile getPropertiesFile() {
        PsiFile file = getContainingFile();
        return file instanceof PropertiesFile ? (PropertiesFile) file : null;
    }
}
