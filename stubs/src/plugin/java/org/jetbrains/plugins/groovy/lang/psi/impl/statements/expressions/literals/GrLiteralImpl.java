// Stand-in for the Groovy plug-in's
// org.jetbrains.plugins.groovy.lang.psi.impl.statements.expressions.literals.GrLiteralImpl (not in
// kotlin-compiler): the PSI class of a literal, on the core's ASTWrapperPsiElement; callers only
// test for it and cast to it.
package org.jetbrains.plugins.groovy.lang.psi.impl.statements.expressions.literals;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.literals.GrLiteral;

public abstract class GrLiteralImpl extends ASTWrapperPsiElement implements GrLiteral {

    public GrLiteralImpl(@NotNull ASTNode node) {
        super(node);
    }
}
