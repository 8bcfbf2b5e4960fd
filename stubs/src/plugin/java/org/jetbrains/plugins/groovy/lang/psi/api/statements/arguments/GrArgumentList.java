// Stand-in for the Groovy plug-in's
// org.jetbrains.plugins.groovy.lang.psi.api.statements.arguments.GrArgumentList (not in
// kotlin-compiler): the arguments of a call, all of them or only the named or expression ones.
package org.jetbrains.plugins.groovy.lang.psi.api.statements.arguments;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.groovy.lang.psi.GroovyPsiElement;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrExpression;

public interface GrArgumentList extends GroovyPsiElement {

    @NotNull
    GroovyPsiElement[] getAllArguments();

    @NotNull
    GrNamedArgument[] getNamedArguments();

    @NotNull
    GrExpression[] getExpressionArguments();

    @Nullable
    PsiElement getRightParen();

    @NotNull
    GrNamedArgument addNamedArgument(@NotNull GrNamedArgument namedArgument);
}
