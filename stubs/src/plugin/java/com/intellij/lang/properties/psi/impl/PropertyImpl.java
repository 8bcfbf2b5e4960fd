// Stand-in for IntelliJ's com.intellij.lang.properties.psi.impl.PropertyImpl (Properties plug-in, not
// in kotlin-compiler): a property as stub-based PSI over the core's base class. With a stub only (as
// the callers' placeholder property is made) it has its stub's key and no value; over a tree node it
// reads "key=value" (or "key: value", "key value") from the node's text, and a new value or key, or
// its removal, changes the file's tree.
package com.intellij.lang.properties.psi.impl;

import com.intellij.extapi.psi.StubBasedPsiElementBase;
import com.intellij.lang.ASTFactory;
import com.intellij.lang.ASTNode;
import com.intellij.lang.properties.parsing.PropertiesTokenTypes;
import com.intellij.lang.properties.psi.PropertiesElementFactory;
import com.intellij.lang.properties.psi.PropertiesFile;
import com.intellij.lang.properties.psi.Property;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.TokenType;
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
        return text.substring(sep).replaceFirst("^\\s*[=:]?\\s*", "");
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

    /** The value is written escaped, after the property's separator ('=' where it has none). */
    @Override
    public void setValue(String value) {
        PropertyImpl created = (PropertyImpl) PropertiesElementFactory.createProperty(getProject(), "k", value, '=');
        ASTNode newValue = created.getValueNode();
        ASTNode oldValue = getValueNode();
        if (oldValue != null && newValue != null) {
            getNode().replaceChild(oldValue, newValue.copyElement());
        } else if (oldValue != null) {
            getNode().removeChild(oldValue);
        } else if (newValue != null) {
            if (getNode().findChildByType(PropertiesTokenTypes.KEY_VALUE_SEPARATOR) == null) {
                getNode().addChild(created.getNode().findChildByType(PropertiesTokenTypes.KEY_VALUE_SEPARATOR).copyElement(), null);
            }
            getNode().addChild(newValue.copyElement(), null);
        }
    }

    /** The property and the line break that ends its line. */
    @Override
    public void delete() {
        ASTNode next = getNode().getTreeNext();
        if (next != null && next.getElementType() == TokenType.WHITE_SPACE && next.getText().startsWith("\n")) {
            String rest = next.getText().substring(1);
            if (rest.isEmpty()) {
                next.getTreeParent().removeChild(next);
            } else {
                next.getTreeParent().replaceChild(next, ASTFactory.whitespace(rest));
            }
        }
        getNode().getTreeParent().removeChild(getNode());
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
        if (getStub() != null) {
            throw new IncorrectOperationException("A property without a tree node has no key to rename");
        }
        ASTNode key = getNode().findChildByType(PropertiesTokenTypes.KEY_CHARACTERS);
        getNode().replaceChild(key, ASTFactory.leaf(PropertiesTokenTypes.KEY_CHARACTERS, name));
        return this;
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
