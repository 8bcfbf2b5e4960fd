// Stand-in for IntelliJ's com.intellij.patterns.XmlTagPattern (XML patterns, not in
// kotlin-compiler): matches XML tags by name, local name and attributes; Capture is the pattern
// that XmlPatterns.xmlTag() starts.
package com.intellij.patterns;

import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ProcessingContext;

import java.util.Arrays;

public class XmlTagPattern<Self extends XmlTagPattern<Self>> extends XmlElementPattern<XmlTag, Self> {

    protected XmlTagPattern() {
        super(XmlTag.class);
    }

    /** The tag's name is one of the given names. */
    public Self withName(String... names) {
        return with(new PatternCondition<XmlTag>("withName") {
            @Override
            public boolean accepts(XmlTag tag, ProcessingContext context) {
                return Arrays.asList(names).contains(tag.getName());
            }
        });
    }

    /** The tag's local name (without prefix) is one of the given names. */
    public Self withLocalName(String... names) {
        return with(new PatternCondition<XmlTag>("withLocalName") {
            @Override
            public boolean accepts(XmlTag tag, ProcessingContext context) {
                return Arrays.asList(names).contains(tag.getLocalName());
            }
        });
    }

    /** The tag's local name (without prefix) is accepted by the given pattern. */
    public Self withLocalName(ElementPattern<String> localName) {
        return with(new PatternCondition<XmlTag>("withLocalName") {
            @Override
            public boolean accepts(XmlTag tag, ProcessingContext context) {
                return localName.accepts(tag.getLocalName(), context);
            }
        });
    }

    /** The tag's namespace is the given one. */
    public Self withNamespace(String namespace) {
        return with(new PatternCondition<XmlTag>("withNamespace") {
            @Override
            public boolean accepts(XmlTag tag, ProcessingContext context) {
                return namespace.equals(tag.getNamespace());
            }
        });
    }

    /** The tag has at least one of the given attributes. */
    public Self withAnyAttribute(String... names) {
        return with(new PatternCondition<XmlTag>("withAnyAttribute") {
            @Override
            public boolean accepts(XmlTag tag, ProcessingContext context) {
                for (String name : names) {
                    if (tag.getAttribute(name) != null) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /** The tag's attribute of the given name has the given value. */
    public Self withAttributeValue(String name, String value) {
        return with(new PatternCondition<XmlTag>("withAttributeValue") {
            @Override
            public boolean accepts(XmlTag tag, ProcessingContext context) {
                return value.equals(tag.getAttributeValue(name));
            }
        });
    }

    /** One of the tag's sub-tags matches the given pattern. */
    public Self withChild(ElementPattern<? extends XmlTag> pattern) {
        return with(new PatternCondition<XmlTag>("withChild") {
            @Override
            public boolean accepts(XmlTag tag, ProcessingContext context) {
                for (XmlTag subTag : tag.getSubTags()) {
                    if (pattern.accepts(subTag, context)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    public static class Capture extends XmlTagPattern<Capture> {
    }
}
