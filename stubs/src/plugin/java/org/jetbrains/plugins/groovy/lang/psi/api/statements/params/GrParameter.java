// Stand-in for the Groovy plug-in's org.jetbrains.plugins.groovy.lang.psi.api.statements.params
// .GrParameter (not in kotlin-compiler): a parameter, e.g. of a closure.
package org.jetbrains.plugins.groovy.lang.psi.api.statements.params;

import org.jetbrains.plugins.groovy.lang.psi.api.statements.GrVariable;

public interface GrParameter extends GrVariable {
}
