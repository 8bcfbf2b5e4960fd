/*
 * Each implementation handles one call pattern and returns the entity type a string literal
 * implies, or null when its pattern does not match.
 */
package com.telsaria.studio.intellij.reference.provider;

import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiType;

import org.jetbrains.annotations.Nullable;

interface ViewNameCase {

    @Nullable
    PsiType checkCase(PsiLiteralExpression expression);
}
