// Stand-in for the Groovy plug-in's
// org.jetbrains.plugins.groovy.lang.psi.impl.statements.expressions.path.GrMethodCallExpressionImpl
// (not in kotlin-compiler): the PSI class of a call with parentheses or a trailing closure: the invoked
// expression, the argument list (empty, without parentheses, before a closure alone) and the closures.
package org.jetbrains.plugins.groovy.lang.psi.impl.statements.expressions.path;

import com.intellij.lang.ASTNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.path.GrMethodCallExpression;
import org.jetbrains.plugins.groovy.lang.psi.impl.statements.expressions.GrMethodCallImpl;

public class GrMethodCallExpressionImpl extends GrMethodCallImpl implements GrMethodCallExpression {

    public GrMethodCallExpressionImpl(@NotNull ASTNode node) {
        super(node);
    }
}
