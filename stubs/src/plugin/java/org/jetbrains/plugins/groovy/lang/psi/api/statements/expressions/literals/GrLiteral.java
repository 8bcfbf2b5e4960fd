// Stand-in for the Groovy plug-in's
// org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.literals.GrLiteral (not in
// kotlin-compiler): a literal, e.g. 'com.telsaria.cuba', with its value.
package org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.literals;

import com.intellij.psi.PsiLiteralValue;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrExpression;

public interface GrLiteral extends GrExpression, PsiLiteralValue {

    @Nullable
    @Override
    Object getValue();
}
