/*
 * Pairs a PSI element that can carry modifiers with an annotation string for that element; both
 * are fixed once constructed.
 */
package com.telsaria.studio.intellij.generator.jpa;

import com.intellij.psi.PsiModifierListOwner;

public class AnnotationInfo {

    private PsiModifierListOwner element;

    private String annotation;

    public AnnotationInfo(PsiModifierListOwner element, String annotation) {
        this.element = element;
        this.annotation = annotation;
    }

    public PsiModifierListOwner getElement() {
        return element;
    }

    public String getAnnotation() {
        return annotation;
    }
}
