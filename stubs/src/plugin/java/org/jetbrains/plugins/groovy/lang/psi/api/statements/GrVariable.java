// Stand-in for the Groovy plug-in's org.jetbrains.plugins.groovy.lang.psi.api.statements.GrVariable
// (not in kotlin-compiler): a declared variable with its name and initializer.
package org.jetbrains.plugins.groovy.lang.psi.api.statements;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.groovy.lang.psi.GroovyPsiElement;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrExpression;

public interface GrVariable extends GroovyPsiElement {

    @NotNull
    String getName();

    @Nullable
    GrExpression getInitializerGroovy();

    void setInitializerGroovy(@Nullable GrExpression initializer);

    PsiElement setName(@NotNull String name);
}
