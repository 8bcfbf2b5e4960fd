// Stand-in for the Groovy plug-in's org.jetbrains.plugins.groovy.lang.psi.impl.statements.expressions
// .GrConditionalExprImpl (not in kotlin-compiler): a conditional expression, c ? a : b (or a ?: b).
package org.jetbrains.plugins.groovy.lang.psi.impl.statements.expressions;

import com.intellij.lang.ASTNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrConditionalExpression;

public class GrConditionalExprImpl extends GrExpressionImpl implements GrConditionalExpression {

    public GrConditionalExprImpl(@NotNull ASTNode node) {
        super(node);
    }
}
