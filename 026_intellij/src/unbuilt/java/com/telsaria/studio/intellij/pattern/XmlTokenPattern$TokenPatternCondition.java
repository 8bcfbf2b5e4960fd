/*
 * Matches an XML token that sits directly inside the value of an attribute with a given name, on a
 * tag with a given name. accepts first applies the superclass class check for XmlToken. It then
 * walks up from token to attribute value, attribute and tag, rejecting at the first parent of the
 * wrong kind or name.
 */
package com.telsaria.studio.intellij.pattern;

import com.intellij.patterns.InitialPatternCondition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlToken;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.Nullable;

class XmlTokenPattern$TokenPatternCondition extends InitialPatternCondition<XmlToken> {

    private String attributeName;
    private String tagName;

    public XmlTokenPattern$TokenPatternCondition(String attributeName, String tagName) {
        super(XmlToken.class);
        this.attributeName = attributeName;
        this.tagName = tagName;
    }

    @Override
    public boolean accepts(@Nullable Object o, ProcessingContext context) {
        return super.accepts(o, context)
                && attributeAndTagTheSame(o);
    }

    private boolean attributeAndTagTheSame(Object o) {
        if (!(o instanceof XmlToken)) {
            return false;
        }

        PsiElement parent = ((XmlToken) o).getParent();
        if (!(parent instanceof XmlAttributeValue)) {
            return false;
        }

        if (!(parent.getParent() instanceof XmlAttribute)) {
            return false;
        }

        // The cast holds because the check above has already confirmed the grandparent's type.
        XmlAttribute attribute = (XmlAttribute) parent.getParent();
        if (!attributeName.equals(attribute.getName())) {
            return false;
        }

        XmlTag tag = attribute.getParent();
        // Both names are compared exactly, case included, through String.equals.
        return tagName.equals(tag.getName());
    }
}
