// Stand-in for the Groovy plug-in's
// org.jetbrains.plugins.groovy.lang.psi.api.statements.blocks.GrClosableBlock (not in
// kotlin-compiler): a closure { ... }, e.g. the block of dependencies { }.
package org.jetbrains.plugins.groovy.lang.psi.api.statements.blocks;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrExpression;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.params.GrParameterList;

public interface GrClosableBlock extends GrExpression {

    @Nullable
    PsiElement getLBrace();

    @Nullable
    PsiElement getRBrace();

    @NotNull
    GrParameterList getParameterList();
}
