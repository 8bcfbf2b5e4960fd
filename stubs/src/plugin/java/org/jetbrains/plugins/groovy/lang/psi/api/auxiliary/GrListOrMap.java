// Stand-in for the Groovy plug-in's org.jetbrains.plugins.groovy.lang.psi.api.auxiliary.GrListOrMap
// (not in kotlin-compiler): a list or map literal, [a, b] or [k: v], with its entries.
package org.jetbrains.plugins.groovy.lang.psi.api.auxiliary;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrExpression;

public interface GrListOrMap extends GrExpression {

    @NotNull
    GrExpression[] getInitializers();

    @Nullable
    PsiElement getRBrack();
}
