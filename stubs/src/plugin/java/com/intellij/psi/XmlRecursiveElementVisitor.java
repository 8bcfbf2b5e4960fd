// Stand-in for IntelliJ's com.intellij.psi.XmlRecursiveElementVisitor (XML PSI, not in
// kotlin-compiler): a visitor that walks an XML element and all its children, as the core's
// recursive PSI visitor does; XML elements go through XmlElementVisitor's visit methods first.
package com.intellij.psi;

import com.intellij.psi.xml.XmlElement;

public abstract class XmlRecursiveElementVisitor extends XmlElementVisitor implements PsiRecursiveVisitor {

    @Override
    public void visitElement(PsiElement element) {
        if (element instanceof XmlElement) {
            super.visitElement(element);
        } else {
            element.acceptChildren(this);
        }
    }

    @Override
    public void visitXmlElement(XmlElement element) {
        element.acceptChildren(this);
    }
}
