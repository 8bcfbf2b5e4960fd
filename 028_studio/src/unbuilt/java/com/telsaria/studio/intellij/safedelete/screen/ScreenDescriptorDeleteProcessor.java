/*
 * Takes part in safe delete of screen descriptor XML files. findUsages runs the generic usage
 * search but skips hits on the screen attribute of screen config items and menu items tied to the
 * descriptor. prepareForDeletion later undefines exactly those items inside a write action.
 * getAdditionalElementsToDelete offers to delete every controller class bound to the descriptor,
 * and keeps the user's answer per thread until a queued task clears it. Search options are shared
 * with the IDE-wide refactoring settings.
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

public class ScreenDescriptorDeleteProcessor extends SafeDeleteProcessorDelegateBase {

  /**
   * Null means not yet asked on this thread. A stored value is reused by later calls until the
   * task queued in getAdditionalElementsToDelete removes it.
   */
  private ThreadLocal<Boolean> alsoDeleteControllerAnswer = new ThreadLocal<>();

  @Override
  public boolean handlesElement(PsiElement element) {
    return element instanceof XmlFile && CubaWindows.isWindowDescriptor(element);
  }

  @Nullable
  @Override
  public NonCodeUsageSearchInfo findUsages(@NotNull PsiElement element, @NotNull PsiElement[] allElementsToDelete,
                                           @NotNull List<UsageInfo> result) {
    // Collected locally so that references to items removed in prepareForDeletion can be filtered
    // out.
    ArrayList<UsageInfo> usageInfos = new ArrayList<>();
    SafeDeleteProcessor.findGenericElementUsages(element, usageInfos, allElementsToDelete);
    if (element instanceof XmlFile) {
      // Screen attributes of config items whose descriptor is this file. ScreenSafeDeleteUtils
      // returns an empty list for UI controller descriptors, so this set is empty for them.
      Set<XmlAttributeValue> screenAttrValues = StreamEx.of(ScreenSafeDeleteUtils.findScreenConfigItems(element))
          .map(screenConfigItem -> screenConfigItem.getScreen().getXmlAttributeValue())
          .toSet();
      // Screen attributes of the menu items that prepareForDeletion removes.
      Set<XmlAttributeValue> menuItemAttrValues = StreamEx.of(MenuUtil.findScreenMenuItems(element))
          .map(menuItem -> menuItem.getConfigItem().getScreen().getXmlAttributeValue())
          .toSet();

      for (UsageInfo usage : usageInfos) {
        PsiElement usageElement = usage.getElement();
        // A usage is dropped if its element is in either set. Usages whose element is null are
        // kept.
        if (usageElement != null
            && (screenAttrValues.contains(usageElement) || menuItemAttrValues.contains(usageElement))) {
          continue;
        }
        result.add(usage);
      }
    } else {
      // Non-XML elements keep every generic usage.
      result.addAll(usageInfos);
    }

    // Non-code usages lying inside any element being deleted count as deleted with it.
    return new NonCodeUsageSearchInfo(
        SafeDeleteProcessor.getDefaultInsideDeletedCondition(allElementsToDelete),
        element);
  }

  @Override
  public void prepareForDeletion(PsiElement element) {
    // Order within the write action: menu captions are removed, then menu config items are
    // undefined, then the descriptor's screen config items are undefined.
    WriteAction.run(() -> {
      if (element instanceof XmlFile) {
        MenuUtil.findScreenMenuItems(element).forEach(menuItem -> {
          ScreenSafeDeleteUtils.removeMenuItemCaption(element.getProject(), menuItem);
          menuItem.getConfigItem().undefine();
        });

        ScreenSafeDeleteUtils.findScreenConfigItems(element).forEach(screenConfigItem -> screenConfigItem.undefine());
      }
    });
  }

  @Nullable
  @Override
  public Collection<PsiElement> getAdditionalElementsToDelete(@NotNull PsiElement element, @NotNull Collection<PsiElement> allElementsToDelete,
                                                              boolean askUser) {
    if (element instanceof XmlFile) {
      Set<PsiElement> result = new HashSet<>();
      WindowDescriptorService descriptorService = WindowDescriptorService.getInstance(element.getProject());
      // Copied into a mutable list because removeAll follows.
      List<PsiClass> controllers = new ArrayList<>(descriptorService.getAllControllers((XmlFile) element));
      // Controllers already chosen for deletion are left out. For example, a descriptor with two
      // controllers, one of them already selected, leaves one in the list, and the dialog is about
      // that one only.
      controllers.removeAll(allElementsToDelete);

      if (!controllers.isEmpty()) {
        boolean deleteDescriptor;
        // the answer is remembered until the current event is processed, so the user is asked only once
        if (alsoDeleteControllerAnswer.get() == null) {
          // With askUser false the controllers are included without a dialog, and that true answer
          // is stored as well.
          deleteDescriptor = !askUser || ConfirmationDialog.requestForConfirmation(VcsShowConfirmationOption.STATIC_SHOW_CONFIRMATION,
              element.getProject(),
              "Also delete screen controller(s)?",
              "Screen descriptor removal",
              AllIcons.General.InformationDialog);

          alsoDeleteControllerAnswer.set(deleteDescriptor);
          // Cleared later rather than now, so other descriptors handled in the same safe delete on
          // this thread reuse the answer. A safe delete started after the queued task runs asks
          // again.
          ApplicationManager.getApplication().invokeLater(() -> alsoDeleteControllerAnswer.remove());
        } else {
          deleteDescriptor = alsoDeleteControllerAnswer.get();
        }
        if (deleteDescriptor) {
          // Adds the controllers to the deletion set.
          result.addAll(controllers);
        }
      }

      return result;
    } else {
      // A non-XML element gets only itself as its extra element.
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
    // No conflicts are ever reported.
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
    // Writing the shared option changes it for every later safe delete, not just screens.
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
    // The whole deletion set is searched for each element.
    return allElementsToDelete;
  }
}
