// Stand-in for the Groovy plug-in's
// org.jetbrains.plugins.groovy.lang.psi.api.statements.GrStatement (not in kotlin-compiler): a
// statement of a Groovy script or closure.
package org.jetbrains.plugins.groovy.lang.psi.api.statements;

import org.jetbrains.plugins.groovy.lang.psi.GroovyPsiElement;

public interface GrStatement extends GroovyPsiElement {
}
