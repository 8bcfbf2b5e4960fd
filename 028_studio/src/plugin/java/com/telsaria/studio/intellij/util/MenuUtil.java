/*
 * Finds the menu items that open a given screen. The element overload derives screen ids from
 * either a legacy XML window descriptor, through its screen config items, or a controller class.
 * It hands them to the project overload, which walks every menu configuration of the project and
 * collects the items whose screen id is in that set. An element of any other kind yields an empty
 * id set and so no items.
 */
package com.telsaria.studio.intellij.util;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.model.MenuConfig;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.menu.MenuItem;
import com.telsaria.studio.backend.model.menu.PsiMenuItem;
import com.telsaria.studio.backend.screen.UiControllerUtils;
import com.telsaria.studio.backend.screen.dommodel.ScreenConfigItem;
import com.telsaria.studio.intellij.savedelete.ScreenSafeDeleteUtils;
import com.intellij.openapi.project.Project;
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

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class MenuUtil {

    @NotNull
    public static Collection<PsiMenuItem> findScreenMenuItems(PsiElement element) {
        Set<String> screenIds = new HashSet<>();

        // UI controller descriptors are excluded, so only legacy window descriptors contribute ids
        // here; empty ids are dropped.
        if (element instanceof XmlFile && CubaWindows.isWindowDescriptor(((XmlFile) element))
                && !CubaWindows.isUiControllerDescriptor(((XmlFile) element))) {
            Collection<ScreenConfigItem> screenConfigItems = ScreenSafeDeleteUtils.findScreenConfigItems(element);
            for (ScreenConfigItem screenConfigItem : screenConfigItems) {
                String value = screenConfigItem.getId().getValue();
                if (!StringUtils.isEmpty(value)) {
                    screenIds.add(value);
                }
            }
        }

        if (element instanceof PsiClass) {
            PsiClass returnControllerClass = (PsiClass) element;
            String screenId;
            // Legacy controllers are mapped to their screen through the screen index; if none is
            // registered, the method returns an empty list at once instead of searching menus.
            if (CubaWindows.isLegacyScreenController(returnControllerClass)) {
                Screen screen = ScreenUtil.getScreenByController(returnControllerClass);
                if (screen == null)
                    return Collections.emptyList();
                screenId = screen.getId();
            } else {
                // Other controller classes get their id from UiControllerUtils; a null or empty id
                // adds nothing.
                screenId = UiControllerUtils.getId(returnControllerClass);
            }
            if (StringUtils.isNotEmpty(screenId)) {
                screenIds.add(screenId);
            }
        }

        return findScreenMenuItems(element.getProject(), screenIds);
    }

    @NotNull
    public static Collection<PsiMenuItem> findScreenMenuItems(Project project, Collection<String> screenIds) {
        StudioProject studioProject = StudioProject.getInstance(project);
        List<MenuConfig> menus = studioProject.getMenus();
        List<MenuItem> collected = new ArrayList<>();
        CommonProcessors.CollectProcessor<MenuItem> collectProcessor = new CommonProcessors.CollectProcessor<>(collected);
        // The filter passes to the collector only screen items whose screen id is in screenIds,
        // and the collector appends them to collected. Each traversal starts from a menu's root
        // config item.
        FilteringProcessor<MenuItem> filteringProcessor = new FilteringProcessor<MenuItem>(menuItem -> menuItem.isScreen() && screenIds.contains(menuItem.getScreen()), collectProcessor);
        for (MenuConfig menu : menus) {
            PsiMenuItem.create(menu.getRoot().getConfigItem()).traverse(filteringProcessor);
        }
        // Every collected item is cast to PsiMenuItem, so the traversal must hand over PsiMenuItem
        // instances.
        return StreamEx.of(collected).map(menuItem -> ((PsiMenuItem) menuItem)).toList();
    }
}
