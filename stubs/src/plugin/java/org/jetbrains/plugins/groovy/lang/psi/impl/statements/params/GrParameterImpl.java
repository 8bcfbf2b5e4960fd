// Stand-in for the Groovy plug-in's org.jetbrains.plugins.groovy.lang.psi.impl.statements.params
// .GrParameterImpl (not in kotlin-compiler): a closure's parameter, [type] name.
package org.jetbrains.plugins.groovy.lang.psi.impl.statements.params;

import com.intellij.lang.ASTNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.params.GrParameter;
import org.jetbrains.plugins.groovy.lang.psi.impl.statements.GrVariableImpl;

public class GrParameterImpl extends GrVariableImpl implements GrParameter {

    public GrParameterImpl(@NotNull ASTNode node) {
        super(node);
    }
}
