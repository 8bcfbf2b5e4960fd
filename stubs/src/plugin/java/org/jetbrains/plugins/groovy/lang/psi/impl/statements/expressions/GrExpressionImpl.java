// Stand-in for the Groovy plug-in's expression PSI (org.jetbrains.plugins.groovy.lang.psi.impl.statements
// .expressions, not in kotlin-compiler): the base of the host's Groovy expressions, and the class of those
// it does not model further (parenthesized, unary, binary, new and index expressions). Their type is not
// inferred.
package org.jetbrains.plugins.groovy.lang.psi.impl.statements.expressions;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrExpression;
import org.jetbrains.plugins.groovy.lang.psi.impl.GroovyPsiElementImpl;

public class GrExpressionImpl extends GroovyPsiElementImpl implements GrExpression {

    public GrExpressionImpl(@NotNull ASTNode node) {
        super(node);
    }

    @Nullable
    @Override
    public PsiType getType() {
        return null;
    }

    @NotNull
    @Override
    public GrExpression replaceWithExpression(@NotNull GrExpression newExpr, boolean removeUnnecessaryParentheses) {
        return (GrExpression) replace(newExpr);
    }
}
