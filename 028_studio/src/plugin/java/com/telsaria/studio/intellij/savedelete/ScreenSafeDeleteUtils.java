/*
 * Lists the menu entries that open a given screen. A screen is recognised in one of two ways. The
 * first is a window descriptor XML that is not a UI controller descriptor, whose ids come from the
 * indexed screen config items pointing at that file. The second is a controller class whose id
 * UiControllerUtils reads. The collected ids are then matched against the screen items of every
 * menu of the project.
 */
package com.telsaria.studio.intellij.savedelete;

import com.telsaria.studio.common.Pair;
import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.model.MenuConfig;
import com.telsaria.studio.backend.model.MenuItem;
import com.telsaria.studio.backend.model.MenuScreenItem;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.screen.UiControllerUtils;
import com.telsaria.studio.backend.screen.dommodel.ScreenConfigItem;
import com.telsaria.studio.intellij.indexing.screen.ScreenSearch;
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

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class ScreenSafeDeleteUtils {

    /**
     * Returns an empty collection when the element is neither kind of screen or gives no non-empty
     * id, because an empty id set matches no menu item.
     */
    @NotNull
    public static Collection<MenuScreenItem> findScreenMenuItems(PsiElement element) {
        Set<String> screenIds = new HashSet<>();

        // An XML file that is also a UI controller descriptor gets no ids here; only PsiClass
        // elements reach the second branch.
        if (element instanceof XmlFile
                && CubaWindows.isWindowDescriptor((XmlFile) element)
                && !CubaWindows.isUiControllerDescriptor((XmlFile) element)) {
            // Several config items may point at the same descriptor; the set keeps each id once,
            // and items with an empty id are dropped.
            List<ScreenConfigItem> screenItems = findScreenConfigItems(element);
            screenItems.forEach(item -> {
                String id = item.getId().getValue();
                if (!StringUtils.isEmpty(id)) {
                    screenIds.add(id);
                }
            });

        }
        if (element instanceof PsiClass) {
            String id = UiControllerUtils.getId((PsiClass) element);
            if (StringUtils.isNotEmpty(id)) {
                screenIds.add(id);
            }
        }

        return findScreenMenuItems(element.getProject(), screenIds);
    }

    /**
     * Walks every menu tree of the project; the filter passes on only MenuScreenItem nodes whose
     * screen is in screenIds, so the collected list holds nothing else and the cast below cannot
     * fail.
     */
    @NotNull
    private static Collection<MenuScreenItem> findScreenMenuItems(Project project, Collection<String> screenIds) {
        StudioProject studioProject = StudioProject.getInstance(project);
        List<MenuConfig> menuConfigs = studioProject.getMenus();

        List<MenuItem> collected = new ArrayList<>();
        CommonProcessors.CollectProcessor<MenuItem> collectProcessor = new CommonProcessors.CollectProcessor<>(collected);
        FilteringProcessor<MenuItem> filteringProcessor = new FilteringProcessor<>(item -> item instanceof MenuScreenItem
                && screenIds.contains(((MenuScreenItem) item).getScreen()), collectProcessor);

        menuConfigs.forEach(menuConfig -> {
            MenuItem root = menuConfig.getRoot();

            root.traverse(filteringProcessor);
        });

        List<MenuScreenItem> result = StreamEx.of(collected)
                .map(item -> (MenuScreenItem) item)
                .toList();

        return result;
    }

    /**
     * Returns the config items whose Screen descriptor is the same PSI file as the argument,
     * compared with isEquivalentTo; any other element, including a UI controller descriptor, gives
     * an empty list.
     */
    public static List<ScreenConfigItem> findScreenConfigItems(@NotNull PsiElement psiElement) {
        if (psiElement instanceof XmlFile
                && CubaWindows.isWindowDescriptor((XmlFile) psiElement)
                && !CubaWindows.isUiControllerDescriptor((XmlFile) psiElement)) {
            return findScreenConfigItems(psiElement.getProject(),
                    screen -> psiElement.isEquivalentTo(screen.getDescriptor()));
        }
        return Collections.emptyList();
    }

    /**
     * The index hands over (config item, screen) pairs; the condition is tested on the screen, and
     * only the config item of each accepted pair is kept, in the order the index supplied them.
     */
    private static List<ScreenConfigItem> findScreenConfigItems(Project project, Condition<Screen> condition) {
        List<Pair<ScreenConfigItem, Screen>> collected = new ArrayList<>();
        CommonProcessors.CollectProcessor<Pair<ScreenConfigItem, Screen>> collectProcessor = new CommonProcessors.CollectProcessor<>(collected);
        ScreenSearch screenSearch = ScreenSearch.getInstance(project);

        screenSearch.processScreensWithConfigItem(
                new FilteringProcessor<>(pair -> condition.value(pair.second), collectProcessor));

        return StreamEx.of(collected)
                .map(pair -> pair.first)
                .toList();
    }
}
