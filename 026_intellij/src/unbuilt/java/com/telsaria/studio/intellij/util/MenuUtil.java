/*
 * Finds the menu items that open a given screen. The first overload turns a PSI element into a set
 * of screen ids. A descriptor XML file contributes the ids of its screen config entries. A
 * controller class contributes either the screen looked up by controller or its UI controller id.
 * The second overload then walks every menu configuration of the project, and collects the screen
 * items whose screen id is in that set.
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
import com.telsaria.studio.intellij.safedelete.screen.ScreenSafeDeleteUtils;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlFile;
import com.intellij.util.CommonProcessors;
import com.intellij.util.FilteringProcessor;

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
        Set<String> screenIds = new HashSet<String>();
        // Only window descriptors that are not UI controller descriptors are read through screen
        // config items; other XML files contribute no ids.
        if ((element instanceof XmlFile) && CubaWindows.isWindowDescriptor((XmlFile) element) && !CubaWindows.isUiControllerDescriptor((XmlFile) element)) {
            List<ScreenConfigItem> screenConfigItems = ScreenSafeDeleteUtils.findScreenConfigItems(element);
            for (ScreenConfigItem configItem : screenConfigItems) {
                String id = configItem.getId().getValue();
                if (StringUtils.isEmpty(id)) continue;
                screenIds.add(id);
            }
        }
        if (element instanceof PsiClass) {
            PsiClass clazz = (PsiClass) element;
            String id;
            // Legacy controllers get their id from the screen registered for them. If no screen is
            // registered, the result is empty at once, without searching the menus.
            if (CubaWindows.isLegacyScreenController(clazz)) {
                Screen screen = ScreenUtil.getScreenByController(clazz);
                if (screen == null) return Collections.emptyList();
                id = screen.getId();
            } else {
                id = UiControllerUtils.getId(clazz);
            }
            if (StringUtils.isNotEmpty(id))
                screenIds.add(id);
        }
        // An element that is neither a matching descriptor nor a class reaches here with no ids,
        // so no menu item can pass the filter below.
        return findScreenMenuItems(element.getProject(), screenIds);
    }

    @NotNull
    public static Collection<PsiMenuItem> findScreenMenuItems(Project project, Collection<String> screenIds) {
        StudioProject studioProject = StudioProject.getInstance(project);
        List<MenuConfig> menus = studioProject.getMenus();
        // The filter passes only screen items whose screen id is in screenIds. Items that pass go
        // to the collector, and the same pair of processors is shared by every menu's traversal.
        CommonProcessors.CollectProcessor<MenuItem> collector = new CommonProcessors.CollectProcessor<MenuItem>();
        FilteringProcessor<MenuItem> filteringProcessor = new FilteringProcessor<MenuItem>(item -> item.isScreen() && screenIds.contains(item.getScreen()), collector);
        for (MenuConfig menuConfig : menus) {
            menuConfig.getRoot().traverse(filteringProcessor);
        }
        // Every collected item is cast to PsiMenuItem, so each matching menu item must be one; the
        // cast would throw otherwise.
        return StreamEx.of(collector.getResults())
                .map(it -> (PsiMenuItem) it)
                .toList();
    }
}
