/*
 * Helpers for screen safe delete that map a controller class or a descriptor file to the menu
 * items and screen config items pointing at it. Menu items are found by screen id. Ids come from a
 * plain descriptor's screen config items, or from the controller classes of a class or UI
 * controller descriptor. Config item lookup streams every screen that has a config item through
 * ScreenSearch and keeps the items whose screen descriptor is equivalent to the given file.
 */
package com.telsaria.studio.intellij.safedelete.screen;

import com.telsaria.studio.backend.LocMessageLoader;
import com.telsaria.studio.backend.Pair;
import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.menu.PsiMenuItem;
import com.telsaria.studio.backend.screen.UiControllerUtils;
import com.telsaria.studio.backend.screen.dommodel.ScreenConfigItem;
import com.telsaria.studio.intellij.indexing.screen.ScreenSearch;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.telsaria.studio.intellij.util.MenuUtil;
import com.telsaria.studio.intellij.util.ScreenUtil;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlFile;
import com.intellij.util.CommonProcessors;
import com.intellij.util.FilteringProcessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class ScreenSafeDeleteUtils {

  @NotNull
  public static Collection<PsiMenuItem> findScreenMenuItems(PsiElement psiElement) {
    // Ids of the screens whose menu items are wanted. If no id is found, this stays empty.
    Set<String> descriptorIds = new HashSet<>();
    // A descriptor that is not a UI controller descriptor takes its ids from its screen config
    // items. Every other element goes through controller classes instead.
    if (psiElement instanceof XmlFile
        && CubaWindows.isWindowDescriptor((XmlFile) psiElement)
        && !CubaWindows.isUiControllerDescriptor((XmlFile) psiElement)) {

      for (ScreenConfigItem screenConfigItem : findScreenConfigItems(psiElement)) {
        String id = screenConfigItem.getId().getValue();
        // StringUtils.isEmpty treats null and "" alike, so config items without an id are skipped.
        if (!StringUtils.isEmpty(id)) {
          descriptorIds.add(id);
        }
      }
    } else {
      // An element that is neither a PsiClass nor an XmlFile yields no controllers, and so no ids.
      List<PsiClass> controllers = new ArrayList<>();
      if (psiElement instanceof PsiClass) {
        controllers.add((PsiClass) psiElement);
      } else if (psiElement instanceof XmlFile) {
        WindowDescriptorService descriptorService = WindowDescriptorService.getInstance(psiElement.getProject());
        controllers.addAll(descriptorService.findUiControllerClasses(((XmlFile) psiElement).getRootTag()));
      }

      for (PsiClass controller : controllers) {
        // Legacy controllers get their id from the screen registered for the controller. Other
        // controllers get theirs from UiControllerUtils.
        String id = CubaWindows.isLegacyScreenController(controller) ?
            ScreenUtil.getScreenByController(controller).getId() : UiControllerUtils.getId(controller);
        if (StringUtils.isNotEmpty(id)) {
          descriptorIds.add(id);
        }
      }
    }
    @SuppressWarnings("UnnecessaryLocalVariable")
    return MenuUtil.findScreenMenuItems(psiElement.getProject(), descriptorIds);
  }

  /**
   * Removes the caption message keyed "menu-config." plus the item's screen from the main message
   * pack of the item's module. For example, screen "orders" gives the key "menu-config.orders".
   */
  public static void removeMenuItemCaption(Project project, PsiMenuItem menuItem) {
    LocMessageLoader messageLoader = LocMessageLoader.getInstance(project);
    Module module = menuItem.getModule();
    messageLoader.removeMessage(module, messageLoader.getMainMessagePack(module),
        "menu-config." + menuItem.getScreen());
  }

  public static List<ScreenConfigItem> findScreenConfigItems(@NotNull PsiElement psiElement) {
    // Only a descriptor that is not a UI controller descriptor can have config items. Any other
    // element gets an empty list.
    if (psiElement instanceof XmlFile
        && CubaWindows.isWindowDescriptor((XmlFile) psiElement)
        && !CubaWindows.isUiControllerDescriptor((XmlFile) psiElement)) {

      // isEquivalentTo matches the screen's descriptor against this file even when they are
      // different PSI instances of the same file.
      return findScreenConfigItems(psiElement.getProject(), s -> psiElement.isEquivalentTo(s.getDescriptor()));
    }
    return Collections.emptyList();
  }

  private static List<ScreenConfigItem> findScreenConfigItems(Project project, Condition<Screen> filter) {
    // ScreenSearch emits (config item, screen) pairs. The filter checks the screen half, and the
    // collector keeps the pairs that pass.
    CommonProcessors.CollectProcessor<Pair<ScreenConfigItem, Screen>> importsProcessor = new CommonProcessors.CollectProcessor<>();
    ScreenSearch.getInstance(project).processScreensWithConfigItem(
        new FilteringProcessor<>(s -> filter.value(s.second), importsProcessor));

    // Only the config item half of each kept pair is returned, in collection order.
    return StreamEx.of(importsProcessor.getResults())
        .map(pair -> pair.first)
        .toList();
  }
}
