// Stand-in for the Groovy plug-in's
// org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrCommandArgumentList (not in
// kotlin-compiler): the arguments of a call written without parentheses.
package org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions;

import org.jetbrains.plugins.groovy.lang.psi.api.statements.arguments.GrArgumentList;

public interface GrCommandArgumentList extends GrArgumentList {
}
