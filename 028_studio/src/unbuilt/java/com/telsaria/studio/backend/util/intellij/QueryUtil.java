/*
 * Wraps a PsiClass query so classes sharing a qualified name are returned once, the names compared
 * by equals and hashCode.
 */
package com.telsaria.studio.backend.util.intellij;

import com.intellij.psi.PsiClass;
import com.intellij.util.Query;
import com.intellij.util.UniqueResultsQuery;

import gnu.trove.TObjectHashingStrategy;

public class QueryUtil {
    public static Query<PsiClass> uniqueByFqn(Query<PsiClass> query) {
        return new UniqueResultsQuery<>(query, TObjectHashingStrategy.CANONICAL, PsiClass::getQualifiedName);
    }
}
