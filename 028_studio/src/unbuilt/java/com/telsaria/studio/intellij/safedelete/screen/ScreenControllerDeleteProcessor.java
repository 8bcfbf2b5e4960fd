/*
 * Takes part in safe delete of screen controller classes, both current and legacy ones. findUsages
 * runs the generic usage search but drops hits that are the screen attribute of menu items found
 * for the controller, and prepareForDeletion then removes those same menu items and their
 * captions. getAdditionalElementsToDelete offers to delete the controller's descriptor files as
 * well. It keeps the user's answer per thread in a field until a queued task clears it. Search
 * settings are read from and written to the IDE-wide refactoring settings.
 */
package com.telsaria.studio.intellij.safedelete.screen;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.telsaria.studio.intellij.util.MenuUtil;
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
   * Null means the question has not been asked yet. Otherwise later calls on the same thread reuse
   * the stored choice until the task queued in getAdditionalElementsToDelete removes it.
   */
  private ThreadLocal<Boolean> alsoDeleteDescriptorAnswer = new ThreadLocal<>();

  @Override
  public boolean handlesElement(PsiElement element) {
    return element instanceof PsiClass &&
        (CubaWindows.isScreenController(element) || CubaWindows.isLegacyScreenController((PsiClass) element));
  }

  @Nullable
  @Override
  public NonCodeUsageSearchInfo findUsages(@NotNull PsiElement element, @NotNull PsiElement[] allElementsToDelete,
                                           @NotNull List<UsageInfo> result) {
    // Generic usages go into a local list first so they can be filtered before reaching result.
    ArrayList<UsageInfo> usageInfos = new ArrayList<>();
    SafeDeleteProcessor.findGenericElementUsages(element, usageInfos, allElementsToDelete);
    if (element instanceof PsiClass) {
      // These are the screen attribute values of the same menu items that prepareForDeletion
      // removes, so usages at these values do not block the delete.
      Set<XmlAttributeValue> attrValues = StreamEx.of(MenuUtil.findScreenMenuItems(element))
          .map(menuItem -> menuItem.getConfigItem().getScreen().getXmlAttributeValue())
          .toSet();

      for (UsageInfo usage : usageInfos) {
        PsiElement usageElement = usage.getElement();
        // Usages without an element are always kept.
        if (usageElement != null && attrValues.contains(usageElement)) {
          continue;
        }
        result.add(usage);
      }
    } else {
      // Non-class elements keep every generic usage unfiltered.
      result.addAll(usageInfos);
    }

    // Non-code usages found inside any element in allElementsToDelete are treated as deleted along
    // with it.
    return new NonCodeUsageSearchInfo(
        SafeDeleteProcessor.getDefaultInsideDeletedCondition(allElementsToDelete),
        element);
  }

  @Override
  public void prepareForDeletion(PsiElement element) {
    // PSI is modified here, hence the write action. For each menu item the caption message is
    // removed first, then its config item is undefined.
    WriteAction.run(() -> {
      if (element instanceof PsiClass) {
        MenuUtil.findScreenMenuItems(element).forEach(menuItem -> {
          ScreenSafeDeleteUtils.removeMenuItemCaption(element.getProject(), menuItem);
          menuItem.getConfigItem().undefine();
        });
      }
    });
  }

  @Nullable
  @Override
  public UsageInfo[] preprocessUsages(Project project, UsageInfo[] usages) {
    // Usages pass through unchanged, so nothing is added, dropped or confirmed at this stage.
    return usages;
  }

  @Nullable
  @Override
  public Collection<PsiElement> getAdditionalElementsToDelete(@NotNull PsiElement element, @NotNull Collection<PsiElement> allElementsToDelete,
                                                              boolean askUser) {
    // Relies on handlesElement having accepted only PsiClass elements.
    PsiClass controller = (PsiClass) element;

    Set<PsiElement> result = new HashSet<>();
    WindowDescriptorService service = WindowDescriptorService.getInstance(controller.getProject());
    List<XmlFile> descriptors = new ArrayList<>();
    service.findCorrespondingDescriptors(controller, descriptors::add);
    // For example, if the user selected both the controller and its only descriptor, the list
    // becomes empty and no dialog is shown.
    descriptors.removeAll(allElementsToDelete);
    if (!descriptors.isEmpty()) {
      boolean deleteDescriptor;
      // the answer is remembered until the current event is processed, so the user is asked only once
      if (alsoDeleteDescriptorAnswer.get() == null) {
        // When askUser is false the descriptors are included without a dialog, and that true
        // answer is stored too.
        deleteDescriptor = !askUser || ConfirmationDialog.requestForConfirmation(VcsShowConfirmationOption.STATIC_SHOW_CONFIRMATION,
            controller.getProject(),
            "Also delete screen descriptor(s)?",
            "Screen controller removal",
            AllIcons.General.InformationDialog);

        alsoDeleteDescriptorAnswer.set(deleteDescriptor);
        // Clearing is queued rather than done now, so other controllers in the same safe delete on
        // this thread reuse the answer. A safe delete started after the queued task runs asks
        // again.
        ApplicationManager.getApplication().invokeLater(() -> alsoDeleteDescriptorAnswer.remove());
      } else {
        deleteDescriptor = alsoDeleteDescriptorAnswer.get();
      }
      if (deleteDescriptor) {
        result.addAll(descriptors);
      }
    }

    return result;
  }

  @Nullable
  @Override
  public Collection<String> findConflicts(@NotNull PsiElement element, @NotNull PsiElement[] allElementsToDelete) {
    // This processor never reports conflicts.
    return Collections.emptyList();
  }

  @Override
  public boolean isToSearchInComments(PsiElement element) {
    // The element is ignored; the value is the IDE-wide safe delete option.
    return RefactoringSettings.getInstance().SAFE_DELETE_SEARCH_IN_COMMENTS;
  }

  @Override
  public boolean isToSearchForTextOccurrences(PsiElement element) {
    return RefactoringSettings.getInstance().SAFE_DELETE_SEARCH_IN_NON_JAVA;
  }

  @Override
  public void setToSearchInComments(PsiElement element, boolean enabled) {
    // Writes the shared option, so the choice also applies to later safe deletes of any kind.
    RefactoringSettings.getInstance().SAFE_DELETE_SEARCH_IN_COMMENTS = enabled;
  }

  @Override
  public void setToSearchForTextOccurrences(PsiElement element, boolean enabled) {
    RefactoringSettings.getInstance().SAFE_DELETE_SEARCH_IN_NON_JAVA = enabled;
  }

  @Nullable
  @Override
  public Collection<? extends PsiElement> getElementsToSearch(@NotNull PsiElement element, @Nullable Module module,
                                                              @NotNull Collection<PsiElement> allElementsToDelete) {
    // Returns the whole deletion set for each element rather than the element alone.
    return allElementsToDelete;
  }
}
