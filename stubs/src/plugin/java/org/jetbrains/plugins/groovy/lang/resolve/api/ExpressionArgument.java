// Stand-in for the Groovy plug-in's
// org.jetbrains.plugins.groovy.lang.resolve.api.ExpressionArgument (not in kotlin-compiler): an
// argument of a call given as an expression.
package org.jetbrains.plugins.groovy.lang.resolve.api;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrExpression;

public class ExpressionArgument {

    private final GrExpression expression;

    public ExpressionArgument(@NotNull GrExpression expression) {
        this.expression = expression;
    }

    @NotNull
    public GrExpression getExpression() {
        return expression;
    }
}
