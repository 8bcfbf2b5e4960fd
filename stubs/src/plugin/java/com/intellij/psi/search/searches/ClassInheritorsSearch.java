// Stand-in for IntelliJ's com.intellij.psi.search.searches.ClassInheritorsSearch (IDE platform, not
// in kotlin-compiler): the search(...) forms the callers use. Without the IDE's index it walks the
// classes of the files under the project modules' content roots (inner, local and, when asked,
// anonymous ones too) and keeps those of the scope that inherit from the given class through the
// core's PSI; library classes are not walked.
package com.intellij.psi.search.searches;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiAnonymousClass;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassOwner;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.AbstractQuery;
import com.intellij.util.Processor;
import com.intellij.util.Query;

import org.jetbrains.annotations.NotNull;


public class ClassInheritorsSearch {

    @NotNull
    public static Query<PsiClass> search(@NotNull PsiClass aClass, @NotNull SearchScope scope, boolean checkDeep,
                                         boolean checkInheritance, boolean includeAnonymous) {
        return new AbstractQuery<PsiClass>() {
            @Override
            protected boolean processResults(@NotNull Processor<? super PsiClass> consumer) {
                return processInheritors(aClass, scope, checkDeep, includeAnonymous, consumer);
            }
        };
    }

    @NotNull
    public static Query<PsiClass> search(@NotNull PsiClass aClass, @NotNull SearchScope scope, boolean checkDeep) {
        return search(aClass, scope, checkDeep, true, true);
    }

    @NotNull
    public static Query<PsiClass> search(@NotNull PsiClass aClass) {
        return search(aClass, GlobalSearchScope.allScope(aClass.getProject()), true);
    }

    static boolean processInheritors(PsiClass base, SearchScope scope, boolean checkDeep, boolean includeAnonymous,
                                     Processor<? super PsiClass> consumer) {
        Project project = base.getProject();
        PsiManager psiManager = PsiManager.getInstance(project);
        for (VirtualFile file : FilenameIndex.findFiles(project, scope, f -> !f.isDirectory())) {
            PsiFile psiFile = psiManager.findFile(file);
            if (!(psiFile instanceof PsiClassOwner)) {
                continue;
            }
            for (PsiClass candidate : PsiTreeUtil.findChildrenOfType(psiFile, PsiClass.class)) {
                if (!includeAnonymous && candidate instanceof PsiAnonymousClass) {
                    continue;
                }
                if (candidate.isInheritor(base, checkDeep) && !consumer.process(candidate)) {
                    return false;
                }
            }
        }
        return true;
    }
}
