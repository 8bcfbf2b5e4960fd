// Stand-in for the Groovy plug-in's
// org.jetbrains.plugins.groovy.lang.psi.impl.statements.expressions.path.GrMethodCallExpressionImpl
// (not in kotlin-compiler): the PSI class of a method call expression, on the core's
// ASTWrapperPsiElement; callers only test for it and cast to it.
package org.jetbrains.plugins.groovy.lang.psi.impl.statements.expressions.path;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.path.GrMethodCallExpression;

public abstract class GrMethodCallExpressionImpl extends ASTWrapperPsiElement implements GrMethodCallExpression {

    public GrMethodCallExpressionImpl(@NotNull ASTNode node) {
        super(node);
    }
}
