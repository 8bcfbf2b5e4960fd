// Stand-in for the Groovy plug-in's org.jetbrains.plugins.groovy.lang.psi.impl.statements.expressions
// .GrAssignmentExpressionImpl (not in kotlin-compiler): an assignment, its left and right sides.
package org.jetbrains.plugins.groovy.lang.psi.impl.statements.expressions;

import com.intellij.lang.ASTNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrAssignmentExpression;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrExpression;

import java.util.List;

public class GrAssignmentExpressionImpl extends GrExpressionImpl implements GrAssignmentExpression {

    public GrAssignmentExpressionImpl(@NotNull ASTNode node) {
        super(node);
    }

    @NotNull
    @Override
    public GrExpression getLValue() {
        return children(GrExpression.class).get(0);
    }

    @Nullable
    @Override
    public GrExpression getRValue() {
        List<GrExpression> sides = children(GrExpression.class);
        return sides.size() > 1 ? sides.get(1) : null;
    }
}
