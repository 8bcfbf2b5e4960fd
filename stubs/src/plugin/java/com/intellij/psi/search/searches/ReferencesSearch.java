// Stand-in for IntelliJ's com.intellij.psi.search.searches.ReferencesSearch (IDE platform, not in
// kotlin-compiler): the references to an element. Without the IDE's index it reads the files of the
// search scope (under the project modules' content roots) that hold the element's name as a word and
// keeps the references there that point to the element (the core's isReferenceTo); then the
// searchers of the com.intellij.referencesSearch extension point run, and the word searches they ask
// for through the optimizer. The effective scope is the element's use scope, widened by the
// com.intellij.useScopeEnlarger extensions, within the asked scope.
package com.intellij.psi.search.searches;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.extensions.ExtensionsArea;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;
import com.intellij.psi.impl.cache.CacheManager;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.SearchRequestCollector;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.UseScopeEnlarger;
import com.intellij.util.AbstractQuery;
import com.intellij.util.Processor;
import com.intellij.util.Query;
import com.intellij.util.QueryExecutor;

import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ReferencesSearch {

    public static final String EP_NAME = "com.intellij.referencesSearch";

    public static class SearchParameters {
        private final PsiElement elementToSearch;
        private final SearchScope scope;
        private final boolean ignoreAccessScope;
        private final SearchRequestCollector optimizer;

        public SearchParameters(@NotNull PsiElement elementToSearch, @NotNull SearchScope scope, boolean ignoreAccessScope,
                                SearchRequestCollector optimizer) {
            this.elementToSearch = elementToSearch;
            this.scope = scope;
            this.ignoreAccessScope = ignoreAccessScope;
            this.optimizer = optimizer != null ? optimizer : new SearchRequestCollector();
        }

        public SearchParameters(@NotNull PsiElement elementToSearch, @NotNull SearchScope scope, boolean ignoreAccessScope) {
            this(elementToSearch, scope, ignoreAccessScope, null);
        }

        @NotNull
        public PsiElement getElementToSearch() {
            return elementToSearch;
        }

        @NotNull
        public Project getProject() {
            return elementToSearch.getProject();
        }

        public boolean isIgnoreAccessScope() {
            return ignoreAccessScope;
        }

        @NotNull
        public SearchScope getScopeDeterminedByUser() {
            return scope;
        }

        @NotNull
        public SearchRequestCollector getOptimizer() {
            return optimizer;
        }

        @NotNull
        public SearchScope getEffectiveSearchScope() {
            if (ignoreAccessScope) {
                return scope;
            }
            SearchScope useScope = elementToSearch.getUseScope();
            for (UseScopeEnlarger enlarger : ReferencesSearch.<UseScopeEnlarger>extensions(UseScopeEnlarger.EP_NAME)) {
                SearchScope additional = enlarger.getAdditionalUseScope(elementToSearch);
                if (additional != null) {
                    useScope = useScope.union(additional);
                }
            }
            return scope.intersectWith(useScope);
        }
    }

    @NotNull
    public static Query<PsiReference> search(@NotNull PsiElement element) {
        return search(element, GlobalSearchScope.allScope(element.getProject()));
    }

    @NotNull
    public static Query<PsiReference> search(@NotNull PsiElement element, @NotNull SearchScope searchScope) {
        return search(element, searchScope, false);
    }

    @NotNull
    public static Query<PsiReference> search(@NotNull PsiElement element, @NotNull SearchScope searchScope, boolean ignoreAccessScope) {
        return search(new SearchParameters(element, searchScope, ignoreAccessScope));
    }

    @NotNull
    public static Query<PsiReference> search(@NotNull SearchParameters parameters) {
        return new AbstractQuery<PsiReference>() {
            @Override
            protected boolean processResults(@NotNull Processor<? super PsiReference> consumer) {
                Set<PsiReference> seen = Collections.synchronizedSet(new HashSet<>());
                Processor<PsiReference> once = ref -> !seen.add(ref) || consumer.process(ref);
                PsiElement target = parameters.getElementToSearch();
                String name = target instanceof PsiNamedElement ? ((PsiNamedElement) target).getName() : null;
                // The search for the element's name runs here directly, while in IntelliJ it is
                // done by a searcher registered on the referencesSearch extension point like the
                // others.
                if (name != null && !searchWord(name, parameters.getEffectiveSearchScope(), true, target, once)) {
                    return false;
                }
                for (QueryExecutor<PsiReference, SearchParameters> executor :
                        ReferencesSearch.<QueryExecutor<PsiReference, SearchParameters>>extensions(EP_NAME)) {
                    if (!executor.execute(parameters, once)) {
                        return false;
                    }
                }
                for (SearchRequestCollector.WordRequest request : parameters.getOptimizer().takeRequests()) {
                    if (!searchWord(request.word, request.scope, request.caseSensitively, request.target, once)) {
                        return false;
                    }
                }
                return true;
            }
        };
    }

    /** The references to the target in the files of the scope that hold the word. */
    private static boolean searchWord(String word, SearchScope scope, boolean caseSensitively, PsiElement target,
                                      Processor<PsiReference> consumer) {
        Project project = target.getProject();
        PsiManager manager = PsiManager.getInstance(project);
        Iterable<PsiElement> roots;
        if (scope instanceof LocalSearchScope) {
            // A local scope's elements are walked whole, whether or not they hold the word, where
            // IntelliJ looks only at the word's occurrences inside them.
            roots = java.util.Arrays.asList(((LocalSearchScope) scope).getScope());
        } else {
            java.util.List<PsiElement> files = new java.util.ArrayList<>();
            for (VirtualFile file : FilenameIndex.findFiles(project, scope, f -> !f.isDirectory() && !f.getFileType().isBinary())) {
                PsiFile psiFile = manager.findFile(file);
                if (psiFile != null && CacheManager.containsWord(psiFile.getText(), word, caseSensitively)) {
                    files.add(psiFile);
                }
            }
            roots = files;
        }
        boolean[] goOn = {true};
        for (PsiElement root : roots) {
            root.accept(new PsiRecursiveElementWalkingVisitor() {
                @Override
                public void visitElement(@NotNull PsiElement element) {
                    // Every element of a matching file or scope has its references checked, with
                    // no search-context mask; IntelliJ checks only the elements at the word's
                    // occurrences within the usage-search contexts asked for.
                    for (PsiReference ref : element.getReferences()) {
                        if (ref.isReferenceTo(target) && !consumer.process(ref)) {
                            goOn[0] = false;
                            stopWalking();
                            return;
                        }
                    }
                    super.visitElement(element);
                }
            });
            if (!goOn[0]) {
                return false;
            }
        }
        return true;
    }

    static <T> List<T> extensions(String name) {
        ExtensionsArea area = ApplicationManager.getApplication().getExtensionArea();
        if (!area.hasExtensionPoint(name)) {
            return Collections.emptyList();
        }
        return area.<T>getExtensionPoint(name).getExtensionList();
    }
}
