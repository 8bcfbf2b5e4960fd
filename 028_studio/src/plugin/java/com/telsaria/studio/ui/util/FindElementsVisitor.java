/*
 * Recursive XML PSI visitor that appends each visited element the pattern accepts to the caller's
 * list, then goes on into its children.
 */
package com.telsaria.studio.ui.util;

import com.intellij.patterns.ElementPattern;
import com.intellij.psi.PsiElement;
import com.intellij.psi.XmlRecursiveElementVisitor;
import com.intellij.psi.xml.XmlElement;

import java.util.List;

final class FindElementsVisitor extends XmlRecursiveElementVisitor {
    final ElementPattern pattern;
    final List result;


    FindElementsVisitor(ElementPattern pattern, List result) {
        this.pattern = pattern;
        this.result = result;
    }

    @Override
    public void visitElement(PsiElement element) {
        if (pattern.accepts(element)) {
            // Matches are added in pre-order, so a parent comes before its children.
            result.add((XmlElement)element);
        }
        super.visitElement(element);
    }
}
