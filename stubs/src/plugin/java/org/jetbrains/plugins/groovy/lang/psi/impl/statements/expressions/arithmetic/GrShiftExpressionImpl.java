// Stand-in for the Groovy plug-in's
// org.jetbrains.plugins.groovy.lang.psi.impl.statements.expressions.arithmetic.GrShiftExpressionImpl
// (not in kotlin-compiler): the PSI class of a shift expression, a << b, on the core's
// ASTWrapperPsiElement; callers only test for it and cast to it.
package org.jetbrains.plugins.groovy.lang.psi.impl.statements.expressions.arithmetic;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrExpression;

public abstract class GrShiftExpressionImpl extends ASTWrapperPsiElement implements GrExpression {

    public GrShiftExpressionImpl(@NotNull ASTNode node) {
        super(node);
    }
}
