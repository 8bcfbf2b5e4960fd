/*
 * Handles safe deletion of screen descriptor XML files, working as the counterpart of the
 * controller handler. findUsages runs the generic usage search and hides usages that are screen
 * attributes of two kinds: screen config items that point at this descriptor, and menu items for
 * it. prepareForDeletion undefines both kinds inside one write action.
 * getAdditionalElementsToDelete offers the descriptor's controllers for deletion, behind a
 * confirmation that is asked once per pass and cached per thread. Search flags are stored in the
 * global RefactoringSettings.
 */
package com.telsaria.studio.intellij.savedelete;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.model.MenuScreenItem;
import com.telsaria.studio.backend.screen.dommodel.ScreenConfigItem;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.VcsShowConfirmationOption;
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

public class ScreenDescriptorDeleteProcessor extends SafeDeleteProcessorDelegateBase {

    /**
     * Cached answer to the controller prompt for this thread; null means the user has not been
     * asked yet.
     */
    private ThreadLocal<Boolean> alsoDeleteControllerAnswer = new ThreadLocal<>();

    @Override
    public boolean handlesElement(PsiElement element) {
        // Only XML files that CubaWindows identifies as window descriptors are handled here.
        return element instanceof XmlFile && CubaWindows.isWindowDescriptor(element);
    }

    @Nullable
    @Override
    public NonCodeUsageSearchInfo findUsages(@NotNull PsiElement element, @NotNull PsiElement[] allElementsToDelete, @NotNull List<UsageInfo> result) {
        ArrayList<UsageInfo> localResult = new ArrayList<>();
        // Usages go into a local list so that registration and menu references can be filtered
        // out.
        SafeDeleteProcessor.findGenericElementUsages(element, localResult, allElementsToDelete);
        if (element instanceof XmlFile) {
            // Screen attribute values of the screen config items that point at this descriptor.
            final Set<XmlAttributeValue> screenAtributeElements = StreamEx.of(ScreenSafeDeleteUtils.findScreenConfigItems(element))
                    .map(c -> c.getScreen().getXmlAttributeValue())
                    .toSet();

            // Screen attribute values of the menu items that point at this descriptor.
            final Set<XmlAttributeValue> menuAtributeElements = StreamEx.of(ScreenSafeDeleteUtils.findScreenMenuItems(element))
                    .map(mi -> mi.getConfigItem().getScreen().getXmlAttributeValue())
                    .toSet();
            for (UsageInfo usageInfo : localResult) {
                PsiElement ue = usageInfo.getElement();
                // A usage is dropped if its element is in either set, matched with equals; a null
                // element is always kept.
                if (ue != null && (screenAtributeElements.contains(ue) || menuAtributeElements.contains(ue))) {
                    //skip
                } else {
                    result.add(usageInfo);
                }
            }
        } else {
            result.addAll(localResult);
        }
        // Occurrences located inside other elements being deleted are treated as not blocking.
        return new NonCodeUsageSearchInfo(SafeDeleteProcessor.getDefaultInsideDeletedCondition(allElementsToDelete), element);
    }

    @Override
    public void prepareForDeletion(PsiElement element) {
        // Both kinds of reference hidden in findUsages are undefined here, menu items first and
        // then config items, within one write action.
        WriteAction.run(() -> {
            if (element instanceof XmlFile) {
                Collection<MenuScreenItem> menuItems = ScreenSafeDeleteUtils.findScreenMenuItems(element);
                menuItems.forEach(m -> m.getConfigItem().undefine());
                List<ScreenConfigItem> configItems = ScreenSafeDeleteUtils.findScreenConfigItems(element);
                configItems.forEach(ScreenConfigItem::undefine);
            }
        });
    }

    @Nullable
    @Override
    public Collection<PsiElement> getAdditionalElementsToDelete(@NotNull PsiElement element, @NotNull Collection<PsiElement> allElementsToDelete, boolean askUser) {
        if (element instanceof XmlFile) {
            Set<PsiElement> result = new HashSet<>();
            WindowDescriptorService descriptorService = WindowDescriptorService.getInstance(element.getProject());
            // The controllers are copied into a new list, so removeAll changes only this copy.
            List<PsiElement> files = new ArrayList<>(descriptorService.getAllControllers(((XmlFile) element)));
            // Controllers already being deleted are dropped; if none remain, there is no prompt
            // and an empty set is returned.
            files.removeAll(allElementsToDelete);
            if (!files.isEmpty()) {
                boolean isOK;
                if (alsoDeleteControllerAnswer.get() == null) {
                    // When askUser is false, isOK is true without a dialog, so the controllers are
                    // added without asking.
                    isOK = !askUser ||
                            ConfirmationDialog.requestForConfirmation( VcsShowConfirmationOption.STATIC_SHOW_CONFIRMATION,
                                    element.getProject(),
                                    "Also delete screen controller(s)?",
                                    "Screen descriptor removal",
                                    AllIcons.General.InformationDialog);
                    // The first descriptor in a pass stores the reply; later descriptors on the
                    // same thread reuse it until the queued task clears it.
                    alsoDeleteControllerAnswer.set(isOK);
                    ApplicationManager.getApplication().invokeLater(() -> {
                        alsoDeleteControllerAnswer.remove();
                    });
                } else {
                    isOK = alsoDeleteControllerAnswer.get();
                }

                if (isOK) {
                        result.addAll(files);
                }
            }
            return result;
        } else {
            // Elements that are not XML files return only themselves.
            return Collections.singletonList(element);
        }
    }

    @Nullable
    @Override
    public UsageInfo[] preprocessUsages(Project project, UsageInfo[] usages) {
        // Usages are returned unchanged.
        return usages;
    }

    @Nullable
    @Override
    public Collection<String> findConflicts(@NotNull PsiElement element, @NotNull PsiElement[] allElementsToDelete) {
        // No conflicts are ever reported for descriptors.
        return Collections.emptyList();

    }

    @Override
    public boolean isToSearchInComments(PsiElement element) {
        // These flags are global settings shared with other safe deletes, not per-element state.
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
        // Every element in the deletion is searched, not only this descriptor.
        return allElementsToDelete;
    }
}
