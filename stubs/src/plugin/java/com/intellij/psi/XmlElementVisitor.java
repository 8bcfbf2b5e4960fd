// Stand-in for IntelliJ's com.intellij.psi.XmlElementVisitor (XML PSI, not in kotlin-compiler): a PSI
// visitor with a visit method per XML element kind (dispatched from visitElement and visitFile);
// each one falls back to visitXmlElement, which falls back to the core's visitElement.
package com.intellij.psi;

import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlElement;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlText;

public abstract class XmlElementVisitor extends PsiElementVisitor {

    @Override
    public void visitElement(PsiElement element) {
        // Dispatch by type happens here, unlike IntelliJ, where each XML element's accept calls
        // its own visit method, so an override of visitElement that skips super stops it.
        if (element instanceof XmlTag) {
            visitXmlTag((XmlTag) element);
        } else if (element instanceof XmlAttribute) {
            visitXmlAttribute((XmlAttribute) element);
        } else if (element instanceof XmlAttributeValue) {
            visitXmlAttributeValue((XmlAttributeValue) element);
        } else if (element instanceof XmlText) {
            visitXmlText((XmlText) element);
        } else if (element instanceof XmlDocument) {
            visitXmlDocument((XmlDocument) element);
        } else if (element instanceof XmlElement) {
            visitXmlElement((XmlElement) element);
        } else {
            super.visitElement(element);
        }
    }

    @Override
    public void visitFile(PsiFile file) {
        if (file instanceof XmlFile) {
            visitXmlFile((XmlFile) file);
        } else {
            super.visitFile(file);
        }
    }

    public void visitXmlElement(XmlElement element) {
        super.visitElement(element);
    }

    public void visitXmlFile(XmlFile file) {
        // Goes on to visitXmlElement, where IntelliJ's goes on to visitFile.
        visitXmlElement(file);
    }

    public void visitXmlDocument(XmlDocument document) {
        visitXmlElement(document);
    }

    public void visitXmlTag(XmlTag tag) {
        visitXmlElement(tag);
    }

    public void visitXmlAttribute(XmlAttribute attribute) {
        visitXmlElement(attribute);
    }

    public void visitXmlAttributeValue(XmlAttributeValue value) {
        visitXmlElement(value);
    }

    public void visitXmlText(XmlText text) {
        visitXmlElement(text);
    }
}
