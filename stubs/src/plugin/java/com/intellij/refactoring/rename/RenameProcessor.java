// Stand-in for IntelliJ's com.intellij.refactoring.rename.RenameProcessor (not in kotlin-compiler): renames an element and the ones its rename processor adds, updating the references it finds.
package com.intellij.refactoring.rename;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.usageView.UsageInfo;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RenameProcessor extends com.intellij.refactoring.BaseRefactoringProcessor {
    private final Map<PsiElement, String> myAllRenames = new LinkedHashMap<>();
    private final Map<PsiElement, List<UsageInfo>> myUsages = new LinkedHashMap<>();

    public RenameProcessor(@NotNull Project project, @NotNull PsiElement element, @NotNull String newName) {
        super(project);
        myAllRenames.put(element, newName);
    }

    @NotNull
    @Override
    protected UsageInfo[] findUsages() {
        Map<PsiElement, String> added = new LinkedHashMap<>();
        for (Map.Entry<PsiElement, String> entry : myAllRenames.entrySet()) {
            RenamePsiElementProcessor.forElement(entry.getKey())
                    .prepareRenaming(entry.getKey(), entry.getValue(), added, GlobalSearchScope.projectScope(myProject));
        }
        added.forEach(myAllRenames::putIfAbsent);
        List<UsageInfo> all = new ArrayList<>();
        for (Map.Entry<PsiElement, String> entry : myAllRenames.entrySet()) {
            PsiElement element = entry.getKey();
            RenamePsiElementProcessor processor = RenamePsiElementProcessor.forElement(element);
            List<UsageInfo> usages = new ArrayList<>();
            for (PsiReference reference : processor.findReferences(element)) {
                usages.add(new UsageInfo(reference));
            }
            processor.findCollisions(element, entry.getValue(), myAllRenames, usages);
            myUsages.put(element, usages);
            all.addAll(usages);
        }
        return all.toArray(UsageInfo.EMPTY_ARRAY);
    }

    @Override
    protected void performRefactoring(@NotNull UsageInfo[] usages) {
        for (Map.Entry<PsiElement, String> entry : myAllRenames.entrySet()) {
            PsiElement element = entry.getKey();
            if (!element.isValid()) {
                continue;
            }
            List<UsageInfo> own = myUsages.getOrDefault(element, new ArrayList<>());
            // No element listener is passed, so nothing is told of the rename, unlike IntelliJ,
            // which passes the refactoring transaction's listener.
            RenamePsiElementProcessor.forElement(element)
                    .renameElement(element, entry.getValue(), own.toArray(UsageInfo.EMPTY_ARRAY), null);
        }
    }
}
