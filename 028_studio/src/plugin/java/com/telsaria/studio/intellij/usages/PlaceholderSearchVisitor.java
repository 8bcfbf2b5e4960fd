/*
 * Scans an XML PSI tree for an attribute value or text node that is exactly one placeholder for
 * the given property, either ${name} or ${name?:default}. The result is left in found. Once it is
 * set, visitElement stops further traversal.
 */
package com.telsaria.studio.intellij.usages;

import com.intellij.psi.PsiElement;
import com.intellij.psi.XmlRecursiveElementVisitor;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlText;

class PlaceholderSearchVisitor extends XmlRecursiveElementVisitor {

    boolean found;
    private String plainForm;
    private String defaultForm;

    PlaceholderSearchVisitor(String propertyName) {
        // For the name db.url, plainForm is ${db.url} and defaultForm is ${db.url?:.
        this.plainForm = "${" + propertyName + "}";
        this.defaultForm = "${" + propertyName + "?:";
    }

    @Override
    public void visitXmlAttributeValue(XmlAttributeValue value) {
        /*
         * <xxx @attribute=[${placeholder}]>
         */
        String attributeValue = value.getValue();
        if (attributeValue != null) {
            if (isPlaceholder(attributeValue)) {
                found = true;
                return;
            }
        }
        super.visitXmlAttributeValue(value);
    }

    @Override
    public void visitXmlText(XmlText text) {
        /*
         * <xxx>
         *     [${placeholder}]
         * </xxx>
         */
        String value = text.getText();
        if (value != null) {
            // Text is trimmed, so whitespace and line breaks around the placeholder still match;
            // attribute values are compared untrimmed.
            if (isPlaceholder(value.trim())) {
                found = true;
                return;
            }
        }
        super.visitXmlText(text);
    }

    private boolean isPlaceholder(String value) {
        if (plainForm.equals(value)) {
            return true;
        }
        // ${db.url?:localhost} matches. A placeholder embedded in other text, such as
        // jdbc:${db.url}, matches neither form.
        if (value.startsWith(defaultForm) && value.endsWith("}")) {
            return true;
        }
        return false;
    }

    @Override
    public void visitElement(PsiElement element) {
        if (found) {
            return;
        }

        super.visitElement(element);
    }
}
