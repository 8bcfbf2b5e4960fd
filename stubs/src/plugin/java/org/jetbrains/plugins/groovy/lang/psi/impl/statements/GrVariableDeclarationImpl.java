// Stand-in for the Groovy plug-in's org.jetbrains.plugins.groovy.lang.psi.impl.statements
// .GrVariableDeclarationImpl (not in kotlin-compiler): a declaration statement, def name = value, with
// its variables.
package org.jetbrains.plugins.groovy.lang.psi.impl.statements;

import com.intellij.lang.ASTNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.GrVariable;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.GrVariableDeclaration;
import org.jetbrains.plugins.groovy.lang.psi.impl.GroovyPsiElementImpl;

public class GrVariableDeclarationImpl extends GroovyPsiElementImpl implements GrVariableDeclaration {

    public GrVariableDeclarationImpl(@NotNull ASTNode node) {
        super(node);
    }

    @NotNull
    @Override
    public GrVariable[] getVariables() {
        return children(GrVariable.class).toArray(new GrVariable[0]);
    }
}
