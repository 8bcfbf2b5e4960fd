/*
 * Pattern matching an XML token that sits inside the value of a given attribute on a given tag.
 * The condition first lets InitialPatternCondition check that the object is an XmlToken. It then
 * walks up from the token to the attribute value, the attribute and its tag, and rejects as soon
 * as any step fails.
 */
package com.telsaria.studio.intellij.pattern;

import com.intellij.patterns.InitialPatternCondition;
import com.intellij.patterns.ObjectPattern;
import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlToken;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.Nullable;

public class XmlTokenPattern extends ObjectPattern<XmlToken, XmlTokenPattern> {
    public XmlTokenPattern(String tagName, String attributeName) {
        super(new TokenPatternCondition(attributeName, tagName));
    }

    static class TokenPatternCondition extends InitialPatternCondition<XmlToken> {
        private String attributeName;
        private String tagName;

        public TokenPatternCondition(String attributeName, String tagName) {
            super(XmlToken.class);
            this.attributeName = attributeName;
            this.tagName = tagName;
        }

        @Override
        public boolean accepts(@Nullable Object o, ProcessingContext context) {
            // super.accepts performs the XmlToken type check, and the walk below then repeats that
            // check itself.
            return super.accepts(o, context) && attributeAndTagTheSame(o);
        }

        private boolean attributeAndTagTheSame(Object o) {
            if (!(o instanceof XmlToken)) {
                return false;
            }

            PsiElement parent = ((XmlToken) o).getParent();
            // Tokens from an attribute name or tag text have other parents and fail here, so only
            // value tokens can match.
            if (!(parent instanceof XmlAttributeValue)) {
                return false;
            }

            PsiElement parentOfParent = parent.getParent();
            if (!(parentOfParent instanceof XmlAttribute)) {
                return false;
            }

            XmlAttribute attribute = ((XmlAttribute) parentOfParent);
            // Names are compared with String.equals, so case matters. For tag "screen" and
            // attribute "class", a token in <screen class="x"> passes, while one in <item
            // class="x"> fails at the tag check.
            if (!attributeName.equals(attribute.getName())) {
                return false;
            }

            XmlTag parentTag = attribute.getParent();
            if (!(tagName.equals(parentTag.getName()))) {
                return false;
            }

            return true;
        }
    }
}
