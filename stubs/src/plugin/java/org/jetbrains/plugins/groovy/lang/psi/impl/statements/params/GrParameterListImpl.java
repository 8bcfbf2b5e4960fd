// Stand-in for the Groovy plug-in's parameter list PSI (org.jetbrains.plugins.groovy.lang.psi.impl
// .statements.params, not in kotlin-compiler): a closure's parameters, before its '->'.
package org.jetbrains.plugins.groovy.lang.psi.impl.statements.params;

import com.intellij.lang.ASTNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.params.GrParameter;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.params.GrParameterList;
import org.jetbrains.plugins.groovy.lang.psi.impl.GroovyPsiElementImpl;

public class GrParameterListImpl extends GroovyPsiElementImpl implements GrParameterList {

    public GrParameterListImpl(@NotNull ASTNode node) {
        super(node);
    }

    @Override
    public boolean isEmpty() {
        return children(GrParameter.class).isEmpty();
    }
}
