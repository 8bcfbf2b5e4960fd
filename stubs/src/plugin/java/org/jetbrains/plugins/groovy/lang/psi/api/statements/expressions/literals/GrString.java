// Stand-in for the Groovy plug-in's
// org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.literals.GrString (not in
// kotlin-compiler): a GString, a string literal with ${...} parts.
package org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.literals;

public interface GrString extends GrLiteral {
}
