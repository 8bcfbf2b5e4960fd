// Stand-in for the Groovy plug-in's
// org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.path.GrMethodCallExpression (not
// in kotlin-compiler): a method call written with parentheses or a trailing closure, e.g. maven {
// }.
package org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.path;

import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrMethodCall;

public interface GrMethodCallExpression extends GrMethodCall {
}
