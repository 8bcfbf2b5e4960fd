// Stand-in for the IDE's JPA plug-in's com.intellij.jpa.ql.psi.QlQueryExpression (not in
// kotlin-compiler): a JPQL query in the PSI, with its select, from and where clauses.
package com.intellij.jpa.ql.psi;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.Nullable;

public interface QlQueryExpression extends PsiElement {
    @Nullable
    PsiElement getSelectClause();

    @Nullable
    PsiElement getFromClause();

    @Nullable
    PsiElement getWhereClause();
}
