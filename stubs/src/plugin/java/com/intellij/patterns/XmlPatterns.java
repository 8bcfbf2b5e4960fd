// Stand-in for IntelliJ's com.intellij.patterns.XmlPatterns (XML patterns, not in
// kotlin-compiler): the starting points of the XML patterns that the callers use.
package com.intellij.patterns;

import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.util.ProcessingContext;

import java.util.Arrays;

public class XmlPatterns {

    /** A pattern that matches any XML tag, to be narrowed by its with... methods. */
    public static XmlTagPattern.Capture xmlTag() {
        return new XmlTagPattern.Capture();
    }

    /** A pattern that matches XML attributes of the given name. */
    public static XmlAttributePattern xmlAttribute(String name) {
        return new XmlAttributePattern().with(new PatternCondition<XmlAttribute>("withName") {
            @Override
            public boolean accepts(XmlAttribute attribute, ProcessingContext context) {
                return name.equals(attribute.getName());
            }
        });
    }

    /** A pattern that matches any XML attribute value. */
    public static XmlAttributeValuePattern xmlAttributeValue() {
        return new XmlAttributeValuePattern();
    }

    /** A pattern that matches the values of attributes with one of the given names. */
    public static XmlAttributeValuePattern xmlAttributeValue(String... attributeNames) {
        return xmlAttributeValue().with(new PatternCondition<XmlAttributeValue>("withAttributeName") {
            @Override
            public boolean accepts(XmlAttributeValue value, ProcessingContext context) {
                PsiElement parent = value.getParent();
                return parent instanceof XmlAttribute
                        && Arrays.asList(attributeNames).contains(((XmlAttribute) parent).getName());
            }
        });
    }

    /** A pattern that matches the values of attributes that the attribute pattern matches. */
    public static XmlAttributeValuePattern xmlAttributeValue(ElementPattern<? extends XmlAttribute> attributePattern) {
        return xmlAttributeValue().withParent(attributePattern);
    }

    /** A pattern that matches any XML file. */
    public static XmlFilePattern.Capture xmlFile() {
        return new XmlFilePattern.Capture();
    }

    /** A pattern that matches any XML text. */
    public static XmlElementPattern.XmlTextPattern xmlText() {
        return new XmlElementPattern.XmlTextPattern();
    }
}
