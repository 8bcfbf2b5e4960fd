// Stand-in for the Groovy plug-in's
// org.jetbrains.plugins.groovy.lang.psi.api.statements.GrVariableDeclaration (not in
// kotlin-compiler): a declaration statement, e.g. def coreModule = project(':app-core').
package org.jetbrains.plugins.groovy.lang.psi.api.statements;

import org.jetbrains.annotations.NotNull;

public interface GrVariableDeclaration extends GrStatement {

    @NotNull
    GrVariable[] getVariables();
}
