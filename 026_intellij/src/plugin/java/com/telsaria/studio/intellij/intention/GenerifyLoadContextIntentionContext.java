/*
 * A mutable holder that GenerifyLoadContext.searchContext fills with the entity type from the
 * class-literal argument, the constructor reference, the declared type element and the enclosing
 * declaration.
 */
package com.telsaria.studio.intellij.intention;

import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiDeclarationStatement;
import com.intellij.psi.PsiJavaCodeReferenceElement;
import com.intellij.psi.PsiTypeElement;

class GenerifyLoadContextIntentionContext {

    PsiClassType entityType;
    PsiJavaCodeReferenceElement newClassReference;
    PsiTypeElement variableElement;
    PsiDeclarationStatement declarationStatement;
}
