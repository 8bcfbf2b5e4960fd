/*
 * Produces gutter markers for three kinds of XML tags, checked for each element in one pass:
 * screen entries in screens config files, the root window tag of a window descriptor, and view
 * tags nested in collection or instance tags. For a config entry, ScreenLoader yields every screen
 * config item with the same id. For a window tag, the config items that point at the descriptor's
 * resource path are found first, and then every screen registered under each of their ids as
 * alias. Each pair is compared in one ScreenRelationCache built per call, and the order it reports
 * picks a "replaced by" or a "replaces" marker. Pairs with no order between them get no marker.
 */
package com.telsaria.studio.intellij.codeinsight.markerprovider.xml;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.screen.ScreenLoader;
import com.telsaria.studio.backend.screen.dommodel.ScreenConfigItem;
import com.telsaria.studio.backend.screen.dommodel.ScreenItem;
import com.telsaria.studio.backend.su.AppStudioUtils;
import com.telsaria.studio.backend.util.CubaXmlUtil;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.intellij.codeinsight.ScreenRelationCache;
import com.telsaria.studio.intellij.codeinsight.SimpleLineMarker;
import com.telsaria.studio.intellij.codeinsight.markerprovider.CubaLineMarkerProvider;
import com.telsaria.studio.intellij.indexing.screen.ScreenSearch;
import com.telsaria.studio.intellij.metadata.screen.CubaScreens;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.xml.util.XmlUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Adds gutter markers linking screen config entries and root window descriptors to the screens
 * that replace them or that they replace, and an edit marker on inline <view> tags. The direction
 * of a marker comes from the order in ScreenRelationCache.
 */
public class ScreenLineMarkerProvider extends CubaLineMarkerProvider {

    @Override
    public void doCollectSlowLineMarkers(@NotNull List<? extends PsiElement> elements, @NotNull Collection<? super LineMarkerInfo<PsiElement>> result) {
        // The project is taken from the first element, so the list must be non-empty or get(0)
        // throws.
        Project project = elements.get(0).getProject();

        ScreenSearch screenSearch = ScreenSearch.getInstance(project);
        ScreenLoader screenLoader = ScreenLoader.getInstance(project);
        // One cache serves every element of this pass, so all order checks run against the same
        // state.
        ScreenRelationCache relationCache = new ScreenRelationCache(project);

        for (PsiElement element : elements) {
            if (element instanceof XmlTag) {
                XmlTag xmlTag = (XmlTag) element;

                if ("screen".equals(xmlTag.getName()) && CubaScreens.isScreensFile(element)) {
                    collectScreenConfigMarker(result, xmlTag, screenLoader, relationCache);
                }
                // Only the descriptor's root tag qualifies; nested tags named window are skipped.
                if ("window".equals(xmlTag.getName()) && CubaWindows.isWindowDescriptor(element) && isRootTag(xmlTag)) {
                    collectWindowMarker(result, xmlTag, screenSearch, relationCache);
                }
                if ("view".equals(xmlTag.getName()) && CubaWindows.isWindowDescriptor(element) && AppStudioUtils.b()) {
                    collectViewEditMarker(result, xmlTag);
                }
            }
        }
    }

    private void collectViewEditMarker(Collection<? super LineMarkerInfo<PsiElement>> result, XmlTag xmlTag) {
        XmlTag parentTag = xmlTag.getParentTag();
        // The view must sit directly inside a collection or instance tag; a view with no parent or
        // any other parent gets nothing.
        if (parentTag == null || !Arrays.asList("collection", "instance").contains( parentTag.getName())) {
            return;
        }
        // The class name comes from the parent tag, not from the view; a missing or empty value
        // means no marker.
        String className = parentTag.getAttributeValue("class");
        if (StringUtil.isNotEmpty(className)) {
            PsiElement startTagNameElement = CubaXmlUtil.getStartTagNameElement(xmlTag);
            // The marker sits on the view's start-tag name element and holds the parent tag and
            // the class name.
            result.add(new EditViewLineMarkerInfo(parentTag, startTagNameElement, className));
        }
    }

    private boolean isRootTag(XmlTag xmlTag) {
        XmlFile xmlFile = XmlUtil.getContainingFile(xmlTag);
        if (xmlFile != null && xmlFile.getRootTag() != null) {
            // Equivalence is checked, not identity; false is returned when there is no containing
            // XmlFile or the file has no root tag.
            return xmlTag.isEquivalentTo(xmlFile.getRootTag());
        }
        return false;
    }

    private void collectScreenConfigMarker(Collection result, XmlTag configTag,
                                           ScreenLoader screenLoader, ScreenRelationCache relationCache) {
        String rootId = configTag.getAttributeValue("id");

        // Entries without an id cannot be matched to config items and are skipped.
        if (StringUtils.isEmpty(rootId))
            return;

        // Keyed by the screen string value. Once a value has been seen among the config items
        // with this id, later ones with the same value are skipped.
        Set<String> processedFiles = new HashSet<>();
        // The processor always returns true, so every screen is visited; null config items are
        // ignored.
        screenLoader.processAllScreens((configItem, path) -> {
            if (configItem != null) {
                String childId = configItem.getId().getStringValue();
                if (rootId.equals(childId) && processedFiles.add(configItem.getScreen().getStringValue())) {
                    registerMarkersInConfig(result, configTag, configItem, relationCache);
                }
            }
            return true;
        });
    }

    private void collectWindowMarker(Collection result, XmlTag windowTag,
                                     ScreenSearch screenSearch, ScreenRelationCache relationCache) {
        XmlFile screenXmlFile = XmlUtil.getContainingFile(windowTag);
        if (screenXmlFile == null)
            return;

        SearchHelper searchHelper = SearchHelper.getInstance(windowTag.getProject());
        // The descriptor's resource path is the key for finding the config items that reference
        // this file.
        String path = searchHelper.getResourcePath(screenXmlFile);

        Set<Object> processedScreens = new HashSet<>();
        // Outer loop: each config item that references this path, with the id of item.second used
        // as the alias for the inner search.
        screenSearch.processScreensWithConfigItemByPath(path, item -> {
            ScreenConfigItem configItem = item.first;

            screenSearch.processScreensWithConfigItemByAlias(item.second.getId(), replacingItem -> {
                ScreenConfigItem replacingConfigItem = replacingItem.first;
                Screen replacingScreen = replacingItem.second;
                // The set spans all outer items, so a screen reached through several aliases is
                // considered only once.
                if (processedScreens.add(replacingScreen.getReference())) {
                    // Screens whose descriptor is this same file are skipped, so a window never
                    // links to itself.
                    if (!replacingScreen.getDescriptor().isEquivalentTo(screenXmlFile)) {
                        registerMarkersInWindow(result, windowTag, configItem, replacingScreen, replacingConfigItem, relationCache);
                    }
                }
                return true;
            });

            return true;
        });
    }

    private void registerMarkersInConfig(Collection result, XmlTag rootTag,
                                         ScreenConfigItem configItem, ScreenRelationCache relationCache) {
        ScreenItem screenItem = configItem.getScreen().getValue();
        // A config item whose screen value resolves to no item or to no XML tag produces no
        // marker.
        if (screenItem == null || screenItem.getXmlTag() == null) {
            return;
        }

        XmlTag childTag = configItem.getXmlTag();
        // If the root entry comes first in the chain, it is replaced by the child; the reverse
        // order means it replaces the child; no order means no marker.
        if (relationCache.isBeforeInChain(rootTag, childTag)) {
            result.add(createReplacedMarker(rootTag, (XmlFile) childTag.getContainingFile(), childTag));
        } else if (relationCache.isBeforeInChain(childTag, rootTag)) {
            result.add(createReplacingMarker(rootTag, (XmlFile) childTag.getContainingFile(), childTag));
        }
    }

    private void registerMarkersInWindow(Collection result, XmlTag windowTag,
                                         ScreenConfigItem screenItem, Screen replacingScreen,
                                         ScreenConfigItem replacingScreenItem, ScreenRelationCache relationCache) {
        // Both marker kinds name the file that holds the replacing config item in their tooltip.
        XmlFile parentFile = (XmlFile) replacingScreenItem.getXmlTag().getContainingFile();

        // The order is decided between the two config item tags, not the descriptors, but the
        // marker is placed on the window tag and points at the replacing screen's PSI element.
        if (relationCache.isBeforeInChain(screenItem.getXmlTag(), replacingScreenItem.getXmlTag())) {
            result.add(createReplacedMarker(windowTag, parentFile, replacingScreen.getPsiElement()));
        } else if (relationCache.isBeforeInChain(replacingScreenItem.getXmlTag(), screenItem.getXmlTag())) {
            result.add(createReplacingMarker(windowTag, parentFile, replacingScreen.getPsiElement()));
        }
    }

    private LineMarkerInfo createReplacedMarker(XmlTag source, XmlFile targetFile, PsiElement anchorElement) {
        String tooltip = String.format("Replaced by screen in %s", targetFile.getName());
        // The replaced side uses the OverridenMethod icon and the replacing side the
        // OverridingMethod icon, mirroring the gutter icons for method overrides.
        return SimpleLineMarker.create(source, anchorElement, AllIcons.General.OverridenMethod, tooltip);
    }

    private LineMarkerInfo createReplacingMarker(XmlTag source, XmlFile parentFile, PsiElement anchorElement) {
        String tooltip = String.format("Replaces screen from %s", parentFile.getName());
        return SimpleLineMarker.create(source, anchorElement, AllIcons.General.OverridingMethod, tooltip);
    }
}
