/*
 * Wraps a PsiClass query so that classes sharing a fully qualified name are reported once. It
 * builds the wrapper reflectively, trying a UniqueResultsQuery constructor that takes a hashing
 * strategy and then one that does not.
 */
package com.telsaria.studio.backend.util.intellij;

import com.intellij.psi.PsiClass;
import com.intellij.util.Function;
import com.intellij.util.Query;
import com.intellij.util.UniqueResultsQuery;

import gnu.trove.TObjectHashingStrategy;

import java.lang.reflect.Constructor;

public class QueryUtil {

    public static Query<PsiClass> uniqueByFqn(Query<PsiClass> query) {
        TObjectHashingStrategy<PsiClass> strategy =
                TObjectHashingStrategy.CANONICAL;
        // The qualified name is the uniqueness key, so two PsiClass results with the same name
        // count as duplicates.
        Function<PsiClass, String> fun = PsiClass::getQualifiedName;

        Class<? extends UniqueResultsQuery> delegateClass = UniqueResultsQuery.class;
        try {
            Constructor<? extends UniqueResultsQuery> constructor =
                    delegateClass.getConstructor(Query.class,
                            TObjectHashingStrategy.class,
                            Function.class);
            // Any Throwable from the lookup or from the constructor call itself leads to the
            // two-argument attempt below.
            return constructor.newInstance(query, strategy, fun);
        } catch (Throwable e) {
            // fall back to the constructor without a hashing strategy
            try {
                Constructor<? extends UniqueResultsQuery> constructor =
                        delegateClass.getConstructor(Query.class,
                                Function.class);
                return constructor.newInstance(query, fun);
            } catch (Throwable e1) {
                throw new IllegalStateException("Can't instantiate UniqueResultsQuery class");
            }
        }
    }
}
