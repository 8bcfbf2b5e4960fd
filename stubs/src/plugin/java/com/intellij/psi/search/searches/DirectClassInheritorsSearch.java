// Stand-in for IntelliJ's com.intellij.psi.search.searches.DirectClassInheritorsSearch (IDE
// platform, not in kotlin-compiler): the classes that extend or implement the given class directly,
// found by ClassInheritorsSearch's walk of the project's content roots.
package com.intellij.psi.search.searches;

import com.intellij.psi.PsiClass;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.AbstractQuery;
import com.intellij.util.Processor;
import com.intellij.util.Query;

import org.jetbrains.annotations.NotNull;

public class DirectClassInheritorsSearch {

    @NotNull
    public static Query<PsiClass> search(@NotNull PsiClass aClass) {
        return new AbstractQuery<PsiClass>() {
            @Override
            protected boolean processResults(@NotNull Processor<? super PsiClass> consumer) {
                return ClassInheritorsSearch.processInheritors(aClass,
                        GlobalSearchScope.allScope(aClass.getProject()), false, true, consumer);
            }
        };
    }
}
