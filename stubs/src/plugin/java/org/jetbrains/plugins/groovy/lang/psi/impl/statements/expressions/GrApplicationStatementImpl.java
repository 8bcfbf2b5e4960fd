// Stand-in for the Groovy plug-in's
// org.jetbrains.plugins.groovy.lang.psi.impl.statements.expressions.GrApplicationStatementImpl (not
// in kotlin-compiler): the PSI class of a call without parentheses, on the core's
// ASTWrapperPsiElement; callers only test for it and cast to it.
package org.jetbrains.plugins.groovy.lang.psi.impl.statements.expressions;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrApplicationStatement;

public abstract class GrApplicationStatementImpl extends ASTWrapperPsiElement implements GrApplicationStatement {

    public GrApplicationStatementImpl(@NotNull ASTNode node) {
        super(node);
    }
}
