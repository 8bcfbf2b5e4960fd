// Stand-in for the Groovy plug-in's
// org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrConditionalExpression (not in
// kotlin-compiler): a conditional expression, a ? b : c.
package org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions;

public interface GrConditionalExpression extends GrExpression {
}
