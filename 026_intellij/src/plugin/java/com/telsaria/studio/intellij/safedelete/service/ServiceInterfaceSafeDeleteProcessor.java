/*
 * Safe delete for interfaces that are registered as middleware services. An interface is handled
 * only if MiddlewareServiceSearch reports a registration whose service class is that interface.
 * Usage search combines the standard Java search with each matching registration tag, which is
 * queued for plain removal. Java usages that lie inside those tags are dropped so they are not
 * reported twice. Implementing classes are offered as extra deletions, and the comment and
 * text-search options read and write the global RefactoringSettings.
 */
package com.telsaria.studio.intellij.safedelete.service;

import com.telsaria.studio.intellij.safedelete.SafeDeleteUtils;
import com.telsaria.studio.intellij.spring.MiddlewareServiceSearch;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.searches.ClassInheritorsSearch;
import com.intellij.refactoring.RefactoringSettings;
import com.intellij.refactoring.safeDelete.JavaSafeDeleteProcessor;
import com.intellij.refactoring.safeDelete.NonCodeUsageSearchInfo;
import com.intellij.refactoring.safeDelete.SafeDeleteProcessor;
import com.intellij.refactoring.safeDelete.SafeDeleteProcessorDelegateBase;
import com.intellij.refactoring.safeDelete.usageInfo.SafeDeleteReferenceSimpleDeleteUsageInfo;
import com.intellij.usageView.UsageInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ServiceInterfaceSafeDeleteProcessor extends SafeDeleteProcessorDelegateBase {

    /**
     * Shared instance that ServiceBeanSafeDeleteProcessor calls directly when a bean's interface
     * is deleted with it.
     */
    static final ServiceInterfaceSafeDeleteProcessor INSTANCE = new ServiceInterfaceSafeDeleteProcessor();

    /**
     * Plain Java processor used for the ordinary code-usage search, whose results are merged in
     * findUsages.
     */
    private final JavaSafeDeleteProcessor myBaseHandler = new JavaSafeDeleteProcessor();

    public boolean handlesElement(PsiElement element) {
        if (!(element instanceof PsiClass) || !((PsiClass) element).isInterface())
            return false;
        // AtomicBoolean lets the lambda below record a match, since a captured local cannot be
        // reassigned.
        AtomicBoolean result = new AtomicBoolean(false);

        MiddlewareServiceSearch.getInstance(element.getProject())
                .walk(element, registrationInfo -> {
                    if (registrationInfo.serviceClass.isEquivalentTo(element)) {
                        result.set(true);
                        // Returning false stops the walk at the first match; returning true keeps
                        // scanning.
                        return false;
                    }
                    return true;
                });

        return result.get();
    }

    @Nullable
    public NonCodeUsageSearchInfo findUsages(@NotNull PsiElement element,
                                             @NotNull PsiElement[] allElementsToDelete,
                                             @NotNull List<UsageInfo> result) {

        ArrayList<UsageInfo> infos = new ArrayList<>();
        // The cast relies on handlesElement having accepted only PsiClass interfaces; a null from
        // the base search is passed on as null.
        if (myBaseHandler.findUsages(((PsiClass) element), allElementsToDelete, infos) == null) {
            return null;
        }

        MiddlewareServiceSearch.getInstance(element.getProject())
                .walk(element, registrationInfo -> {
                    if (registrationInfo.serviceClass.isEquivalentTo(element)) {
                        // Each registration tag that names this interface is removed along with
                        // it.
                        result.add(new SafeDeleteReferenceSimpleDeleteUsageInfo(registrationInfo.regTag, element, true));
                    }
                    return true;
                });

        // Navigation elements of every usage already in result, including ones added before this
        // call, are used to filter the Java usages.
        Set<PsiElement> resultElements = StreamEx.of(result).filter(e -> e instanceof UsageInfo)
                .map(e -> ((UsageInfo) e).getElement()).nonNull()
                .map(PsiElement::getNavigationElement).toSet();

        for (UsageInfo usage : infos) {
            // A Java reference lying inside, for example, a registration tag already queued for
            // removal is skipped so the tag is not reported twice.
            if (!SafeDeleteUtils.isInside(usage, resultElements)) {
                result.add(usage);
            }
        }

        // Usages inside any element being deleted are treated as harmless.
        return new NonCodeUsageSearchInfo(SafeDeleteProcessor.getDefaultInsideDeletedCondition(allElementsToDelete), element);
    }

    @Nullable
    public Collection<PsiElement> getAdditionalElementsToDelete(@NotNull PsiElement element,
                                                                @NotNull Collection<PsiElement> allElementsToDelete,
                                                                boolean askUser) {

        // Deep search that includes indirect implementors and excludes anonymous classes, limited
        // to the interface's use scope.
        List<PsiElement> inheritors = new ArrayList<>(ClassInheritorsSearch.search(((PsiClass) element),
                element.getUseScope(), true, true, false).findAll());

        inheritors = SafeDeleteUtils.resolveNavigationalElements(inheritors);

        // Removal happens after resolution so that entries compare in the same form the caller
        // used; for example, two implementors with one already selected leaves one to ask about.
        inheritors.removeAll(allElementsToDelete);

        // When no implementor is left, no dialog is shown and nothing is added.
        if (!inheritors.isEmpty()) {

            boolean warnOnServiceDeletion = ApplicationManager.getApplication().isUnitTestMode() ||
                    !askUser ||
                    Messages.showYesNoDialog("Also Delete Service Beans?", "Service Removal", Messages.getQuestionIcon()) == Messages.YES;


            // A true value means the implementors are deleted; answering no adds nothing.
            if (warnOnServiceDeletion) {
                return SafeDeleteUtils.resolveNavigationalElements(inheritors);
            }
        }

        return Collections.emptyList();
    }

    @Nullable
    public UsageInfo[] preprocessUsages(Project project, UsageInfo[] infos) {
        // Usages pass through unchanged.
        return infos;
    }


    public void prepareForDeletion(PsiElement element) {

    }

    @Nullable
    public Collection<String> findConflicts(@NotNull PsiElement element, @NotNull PsiElement[] allElementsToDelete) {
        // No conflicts are reported beyond those found through the usages.
        return null;
    }

    public boolean isToSearchInComments(PsiElement element) {
        // Options are read from the global refactoring settings, so they match every other
        // safe-delete run.
        return RefactoringSettings.getInstance().SAFE_DELETE_SEARCH_IN_COMMENTS;
    }

    public boolean isToSearchForTextOccurrences(PsiElement element) {
        return RefactoringSettings.getInstance().SAFE_DELETE_SEARCH_IN_NON_JAVA;
    }

    public void setToSearchInComments(PsiElement element, boolean enabled) {
        // Writing these settings changes the option for later safe-delete runs as well.
        RefactoringSettings.getInstance().SAFE_DELETE_SEARCH_IN_COMMENTS = enabled;
    }

    public void setToSearchForTextOccurrences(PsiElement element, boolean enabled) {
        RefactoringSettings.getInstance().SAFE_DELETE_SEARCH_IN_NON_JAVA = enabled;
    }

    @Nullable
    public Collection<? extends PsiElement> getElementsToSearch(@NotNull PsiElement element,
                                                                @Nullable Module module,
                                                                @NotNull Collection<PsiElement> allElementsToDelete) {
        // Every element being deleted is searched, not only the one passed in.
        return allElementsToDelete;
    }

}
