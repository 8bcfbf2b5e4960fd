// Stand-in for the Groovy plug-in's
// org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrExpression (not in
// kotlin-compiler): a Groovy expression, with its type where one is known.
package org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions;

import com.intellij.psi.PsiType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.GrStatement;

public interface GrExpression extends GrStatement {

    @Nullable
    PsiType getType();

    /** Puts newExpr in this expression's place and returns it as it stands in the tree. */
    @NotNull
    GrExpression replaceWithExpression(@NotNull GrExpression newExpr, boolean removeUnnecessaryParentheses);
}
