/*
 * Handles safe deletion of screen controller classes, both current and legacy. findUsages runs the
 * generic usage search and hides usages that are the screen attribute of menu items tied to this
 * controller; prepareForDeletion undefines those menu items. getAdditionalElementsToDelete finds
 * the controller's descriptor XML files and, after one confirmation, adds them to the deletion.
 * The answer to that confirmation is kept per thread and cleared by a task posted to the event
 * queue. Search flags are read from and written to the global RefactoringSettings.
 */
package com.telsaria.studio.intellij.savedelete;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.model.MenuScreenItem;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.VcsShowConfirmationOption;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlFile;
import com.intellij.refactoring.RefactoringSettings;
import com.intellij.refactoring.safeDelete.NonCodeUsageSearchInfo;
import com.intellij.refactoring.safeDelete.SafeDeleteProcessor;
import com.intellij.refactoring.safeDelete.SafeDeleteProcessorDelegateBase;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.ui.ConfirmationDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ScreenControllerDeleteProcessor extends SafeDeleteProcessorDelegateBase {

    /**
     * Cached answer to the descriptor prompt for this thread; null means the user has not been
     * asked yet in this pass.
     */
    private ThreadLocal<Boolean> alsoDeleteDescriptorAnswer = new ThreadLocal<>();

    @Override
    public boolean handlesElement(PsiElement element) {
        return element instanceof PsiClass && (CubaWindows.isScreenController(element) || CubaWindows.isLegacyScreenController(((PsiClass) element)));
    }

    @Nullable
    @Override
    public NonCodeUsageSearchInfo findUsages(@NotNull PsiElement element, @NotNull PsiElement[] allElementsToDelete, @NotNull List<UsageInfo> result) {
        ArrayList<UsageInfo> localResult = new ArrayList<>();
        // The generic search looks for references of any kind, not Java-specific ones.
        SafeDeleteProcessor.findGenericElementUsages(element, localResult, allElementsToDelete);
        if (element instanceof PsiClass) {
            // Usages are matched against this set with equals and hashCode, not isEquivalentTo.
            Set<XmlAttributeValue> screenAtributeElements = StreamEx.of(ScreenSafeDeleteUtils.findScreenMenuItems(element))
                    .map(mi -> mi.getConfigItem().getScreen().getXmlAttributeValue())
                    .toSet();
            for (UsageInfo usageInfo : localResult) {
                PsiElement ue = usageInfo.getElement();
                // A usage with a null element is kept and passed on.
                if (ue != null && screenAtributeElements.contains(ue)) {
                    //skip
                } else {
                    result.add(usageInfo);
                }
            }
        } else {
            // For elements that are not classes, every usage is kept.
            result.addAll(localResult);
        }
        // The default inside-deleted condition treats occurrences located inside other elements
        // being deleted as not blocking.
        return new NonCodeUsageSearchInfo(SafeDeleteProcessor.getDefaultInsideDeletedCondition(allElementsToDelete), element);
    }

    @Override
    public void prepareForDeletion(PsiElement element) {
        WriteAction.run(() -> {
            if (element instanceof PsiClass) {
                Collection<MenuScreenItem> menuItems = ScreenSafeDeleteUtils.findScreenMenuItems(element);
                // Undefining these menu items removes the references that findUsages hid, so they
                // do not remain after the class is gone.
                menuItems.forEach(m -> m.getConfigItem().undefine());
            }
        });
    }

    @Nullable
    @Override
    public UsageInfo[] preprocessUsages(Project project, UsageInfo[] usages) {
        // Usages are returned unchanged.
        return usages;
    }

    @Nullable
    @Override
    public Collection<PsiElement> getAdditionalElementsToDelete(@NotNull PsiElement element, @NotNull Collection<PsiElement> allElementsToDelete, boolean askUser) {
        // This cast relies on handlesElement having accepted only PsiClass.
        PsiClass psiClass = ((PsiClass) element);
        Set<PsiElement> result = new HashSet<>();
        WindowDescriptorService descriptorService = WindowDescriptorService.getInstance(psiClass.getProject());
        List<XmlFile> files = new ArrayList<>();
        // Matching descriptors are collected through a callback into the list.
        descriptorService.findCorrespondingDescriptors(psiClass, files::add);
        // Descriptors already being deleted are dropped, so the user is not asked about them and
        // they are not added twice; if none remain, there is no prompt and the result is empty.
        files.removeAll(allElementsToDelete);
        if (!files.isEmpty()) {
            boolean isOK;
            if (alsoDeleteDescriptorAnswer.get() == null) {
                // When askUser is false, isOK is true without any dialog, so the descriptors are
                // added silently.
                isOK = !askUser ||
                        ConfirmationDialog.requestForConfirmation( VcsShowConfirmationOption.STATIC_SHOW_CONFIRMATION,
                                psiClass.getProject(),
                                "Also delete screen descriptor(s)?",
                                "Screen controller removal",
                                AllIcons.General.InformationDialog);
                // Caching the answer means that when two controllers are deleted in one action,
                // only the first asks and the second reuses the reply; the queued task clears it
                // afterwards.
                alsoDeleteDescriptorAnswer.set(isOK);
                ApplicationManager.getApplication().invokeLater(() -> {
                    alsoDeleteDescriptorAnswer.remove();
                });
            } else {
                // Reuses the earlier answer from this thread.
                isOK = alsoDeleteDescriptorAnswer.get();
            }
            if (isOK) {
                result.addAll(files);
            }
        }
        return result;
    }

    @Nullable
    @Override
    public Collection<String> findConflicts(@NotNull PsiElement element, @NotNull PsiElement[] allElementsToDelete) {
        // No conflicts are ever reported for controllers.
        return Collections.emptyList();
    }

    @Override
    public boolean isToSearchInComments(PsiElement element) {
        // These flags live in the global refactoring settings, so they are shared with every other
        // safe delete that reads them.
        return RefactoringSettings.getInstance().SAFE_DELETE_SEARCH_IN_COMMENTS;
    }

    @Override
    public boolean isToSearchForTextOccurrences(PsiElement element) {
        return RefactoringSettings.getInstance().SAFE_DELETE_SEARCH_IN_NON_JAVA;
    }

    @Override
    public void setToSearchInComments(PsiElement element, boolean enabled) {
        RefactoringSettings.getInstance().SAFE_DELETE_SEARCH_IN_COMMENTS = enabled;
    }

    @Override
    public void setToSearchForTextOccurrences(PsiElement element, boolean enabled) {
        RefactoringSettings.getInstance().SAFE_DELETE_SEARCH_IN_NON_JAVA = enabled;
    }

    @Nullable
    @Override
    public Collection<? extends PsiElement> getElementsToSearch(@NotNull PsiElement element, @Nullable Module module, @NotNull Collection<PsiElement> allElementsToDelete) {
        // Every element in the deletion is searched, not only this one.
        return allElementsToDelete;
    }
}
