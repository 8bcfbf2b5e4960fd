// Stand-in for IntelliJ's com.intellij.psi.search.searches.AnnotatedElementsSearch, which
// kotlin-compiler 1.4.32 lacks. The search runs on the host's index: the host registers a
// Searcher as a project service; without one the query finds nothing.
package com.intellij.psi.search.searches;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifierListOwner;
import com.intellij.psi.search.SearchScope;
import com.intellij.util.AbstractQuery;
import com.intellij.util.Processor;
import com.intellij.util.Query;

public class AnnotatedElementsSearch {

    /**
     * Searcher is this stub's own hook, looked up as a project service; IntelliJ's
     * AnnotatedElementsSearch instead runs the executors registered on its
     * com.intellij.annotatedElementsSearch extension point.
     */
    public interface Searcher {
        boolean process(PsiClass annotationClass, SearchScope scope,
                        Class<? extends PsiModifierListOwner>[] types,
                        Processor<? super PsiModifierListOwner> consumer);
    }

    @SafeVarargs
    public static <T extends PsiModifierListOwner> Query<T> searchElements(PsiClass annotationClass,
                                                                          SearchScope scope,
                                                                          Class<? extends T>... types) {
        return new AbstractQuery<T>() {
            @Override
            @SuppressWarnings("unchecked")
            protected boolean processResults(Processor<? super T> consumer) {
                Searcher searcher = ServiceManager.getService(annotationClass.getProject(), Searcher.class);
                if (searcher == null) {
                    return true;
                }
                return searcher.process(annotationClass, scope, (Class<? extends PsiModifierListOwner>[]) types,
                        element -> {
                            for (Class<? extends T> type : types) {
                                if (type.isInstance(element)) {
                                    return consumer.process((T) element);
                                }
                            }
                            return true;
                        });
            }
        };
    }

    public static Query<PsiClass> searchPsiClasses(PsiClass annotationClass, SearchScope scope) {
        return searchElements(annotationClass, scope, PsiClass.class);
    }

    public static Query<PsiMethod> searchPsiMethods(PsiClass annotationClass, SearchScope scope) {
        return searchElements(annotationClass, scope, PsiMethod.class);
    }
}
