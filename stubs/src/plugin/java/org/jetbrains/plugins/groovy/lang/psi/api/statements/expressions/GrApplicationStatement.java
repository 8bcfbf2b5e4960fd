// Stand-in for the Groovy plug-in's
// org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrApplicationStatement (not in
// kotlin-compiler): a method call written without parentheses, e.g. url 'x'.
package org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions;

public interface GrApplicationStatement extends GrMethodCall {
}
