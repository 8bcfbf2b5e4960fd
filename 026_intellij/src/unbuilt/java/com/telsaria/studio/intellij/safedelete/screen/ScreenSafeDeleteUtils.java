/*
 * Helpers used when deleting screens. They find menu items that point at a screen, find localized
 * messages used only by a descriptor being deleted, remove the messages behind a menu item's
 * caption, and find screen config items for a descriptor. Screen ids come either from config items
 * that reference a window descriptor or from controller classes. Controller classes are the
 * element itself or the classes bound to a UI-controller descriptor.
 */
package com.telsaria.studio.intellij.safedelete.screen;

import com.telsaria.studio.backend.LocMessageLoader;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.menu.PsiMenuItem;
import com.telsaria.studio.backend.screen.UiControllerUtils;
import com.telsaria.studio.backend.screen.dommodel.ScreenConfigItem;
import com.telsaria.studio.intellij.indexing.screen.ScreenSearch;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.telsaria.studio.intellij.reference.MessageXmlReference;
import com.telsaria.studio.intellij.util.MenuUtil;
import com.telsaria.studio.intellij.util.ScreenUtil;
import com.telsaria.studio.intellij.util.message.MessageUtils;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.XmlRecursiveElementVisitor;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.ProjectScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.CommonProcessors;
import com.intellij.util.FilteringProcessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class ScreenSafeDeleteUtils {
    /**
     * Gathers screen ids for the element and looks up menu items by those ids. Elements that are
     * neither an XmlFile nor a PsiClass yield an empty id set.
     */
    @NotNull
    public static Collection<PsiMenuItem> findScreenMenuItems(PsiElement nearlyParent) {
        Set<String> screenIds = new HashSet<>();

        // A window descriptor that is not a UI-controller descriptor is identified through the
        // screen config items that point at it.
        if (nearlyParent instanceof XmlFile
                && CubaWindows.isWindowDescriptor(((XmlFile) nearlyParent))
                && !CubaWindows.isUiControllerDescriptor((XmlFile) nearlyParent)) {
            List<ScreenConfigItem> configItems = findScreenConfigItems(nearlyParent);
            screenIds.addAll(configItems.stream()
                    .map(item -> item.getId().getValue())
                    .filter(x -> !StringUtils.isEmpty(x))
                    .collect(Collectors.toSet()));
        } else {
            List<PsiClass> listForProcessing = new ArrayList<>();
            if (nearlyParent instanceof PsiClass) {
                listForProcessing.add(((PsiClass) nearlyParent));
            } else if (nearlyParent instanceof XmlFile) {
                // For a UI-controller descriptor, the controller classes are found from its root
                // tag.
                WindowDescriptorService windowDescriptorService = WindowDescriptorService.getInstance(nearlyParent.getProject());
                XmlTag rootTag = ((XmlFile) nearlyParent).getRootTag();
                listForProcessing.addAll(windowDescriptorService.findUiControllerClasses(rootTag));
            }

            for (PsiClass clazz : listForProcessing) {
                String screenId;
                // Legacy controllers get their id from the screen registered for that controller;
                // other controllers get it from UiControllerUtils.getId.
                if (CubaWindows.isLegacyScreenController(clazz)) {
                    screenId = ScreenUtil.getScreenByController(clazz).getId();
                } else {
                    screenId = UiControllerUtils.getId(clazz);
                }
                // Null or empty ids are skipped so they never reach the menu lookup.
                if (StringUtils.isNotEmpty(screenId)) {
                    screenIds.add(screenId);
                }
            }
        }
        return MenuUtil.findScreenMenuItems(nearlyParent.getProject(), screenIds);
    }

    /**
     * Collects messages referenced from this file's attribute values that nothing outside the
     * files being deleted still uses. For example, a message also used by a screen that is kept
     * stays.
     */
    public static List<PsiElement> findXmlFileMessagesToDelete(XmlFile file, List<PsiFile> allFilesToDelete) {
        // Project scope limits the usage search to project files, excluding libraries.
        GlobalSearchScope allScope = ProjectScope.getProjectScope(file.getProject());
        List<PsiElement> messagesToDelete = new ArrayList<>();

        file.accept(new XmlRecursiveElementVisitor() {
            @Override
            public void visitXmlAttributeValue(XmlAttributeValue xmlAttributeValue) {
                for (PsiReference reference : xmlAttributeValue.getReferences()) {
                    if (reference instanceof MessageXmlReference) {
                        PsiElement messageElement = reference.resolve();
                        // Messages that do not resolve, or that live in read-only files, are never
                        // queued.
                        if (messageElement != null && messageElement.getContainingFile().isWritable()) {
                            // Every reference must be in this file or in another file being
                            // deleted; a single reference elsewhere keeps the message.
                            if (ReferencesSearch.search(messageElement, allScope).allMatch(usage -> {
                                PsiFile usageFile = usage.getElement().getContainingFile();
                                return usageFile.equals(file) || allFilesToDelete.contains(usageFile);
                            })) {
                                messagesToDelete.add(messageElement);
                            }
                        }
                    }
                }
            }
        });
        return messagesToDelete;
    }

    /**
     * Removes the "menu-config.<screen>" key from the module's main message pack, plus the
     * caption's own key when the caption is a message string.
     */
    public static void removeMenuItemCaption(Project project, PsiMenuItem menuItem) {
        LocMessageLoader locMessageLoader = LocMessageLoader.getInstance(project);
        Module itemModule = menuItem.getModule();
        String packName = locMessageLoader.getMainMessagePack(itemModule);
        // Without a main message pack, nothing is removed.
        if (packName != null) {
            locMessageLoader.removeMessage(itemModule, packName, "menu-config." + menuItem.getScreen());
            String caption = menuItem.getCaption();
            if (caption != null && MessageUtils.isMessageString(caption)) {
                locMessageLoader.removeMessage(itemModule, packName,
                        StringUtils.remove(StringUtils.remove(caption, "msg://"), "mainMsg://"));
            }
        }
    }


    /**
     * Only window descriptors that are not UI-controller descriptors have config items; anything
     * else gives an empty list.
     */
    public static List<ScreenConfigItem> findScreenConfigItems(@NotNull PsiElement psiElement) {
        if (psiElement instanceof XmlFile
                && CubaWindows.isWindowDescriptor(((XmlFile) psiElement))
                && !CubaWindows.isUiControllerDescriptor(((XmlFile) psiElement))) {
            return findScreenConfigItems(psiElement.getProject(),
                    screen -> psiElement.isEquivalentTo(screen.getDescriptor()));
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Each screen's (config item, screen) pair is passed through the condition on the screen, and
     * only the config items of matching pairs are returned, in the order they were processed.
     */
    private static List<ScreenConfigItem> findScreenConfigItems(Project project, Condition<Screen> matching) {
        CommonProcessors.CollectProcessor<Pair<ScreenConfigItem, Screen>> items = new CommonProcessors.CollectProcessor<>();

        ScreenSearch.getInstance(project).processScreensWithConfigItem(
                new FilteringProcessor<>(
                        v -> matching.value(v.second),
                        items
                )
        );

        return StreamEx.of(items.getResults()).map(v -> v.first).toList();
    }
}
