// Stand-in for the Groovy plug-in's
// org.jetbrains.plugins.groovy.lang.psi.impl.statements.expressions.arithmetic.GrShiftExpressionImpl
// (not in kotlin-compiler): the PSI class of a shift expression, a << b: its operands are its first and
// last children.
package org.jetbrains.plugins.groovy.lang.psi.impl.statements.expressions.arithmetic;

import com.intellij.lang.ASTNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.groovy.lang.psi.impl.statements.expressions.GrExpressionImpl;

public class GrShiftExpressionImpl extends GrExpressionImpl {

    public GrShiftExpressionImpl(@NotNull ASTNode node) {
        super(node);
    }
}
