/*
 * Adds gutter markers to XML files that link a screen to screens in other files which replace it
 * or which it replaces. The markers are computed in the slow line-marker pass. For a screen tag in
 * a screens config file, it looks up config items with the same id. For the root window tag of a
 * window descriptor, it resolves config items by the file's resource path and then finds screens
 * under the same alias elsewhere. In both cases one ScreenRelationCache per pass decides which tag
 * is earlier in the chain, and that order picks a "replaced by" or a "replaces" marker built by
 * SimpleLineMarker.
 */
package com.telsaria.studio.intellij.codeinsight;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.screen.ScreenLoader;
import com.telsaria.studio.backend.screen.dommodel.ScreenConfigItem;
import com.telsaria.studio.backend.screen.dommodel.ScreenItem;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.intellij.indexing.screen.ScreenSearch;
import com.telsaria.studio.intellij.metadata.screen.CubaScreens;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.codeInsight.daemon.LineMarkerProvider;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.xml.util.XmlUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ScreenLineMarkerProvider implements LineMarkerProvider {

    @Nullable
    @Override
    public LineMarkerInfo getLineMarkerInfo(@NotNull PsiElement element) {
        // Returns null for every element, so every marker comes from collectSlowLineMarkers, where
        // the project-wide searches run.
        return null;
    }

    @Override
    public void collectSlowLineMarkers(@NotNull List<? extends PsiElement> elements, @NotNull Collection<? super LineMarkerInfo<?>> result) {
        // An empty batch returns at once. The project is read from the first element, which needs
        // at least one.
        if (elements.size() <= 0) {
            return;
        }
        Project project = elements.get(0).getProject();
        ScreenSearch screenSearch = ScreenSearch.getInstance(project);
        ScreenLoader screenLoader = ScreenLoader.getInstance(project);

        // One cache serves every element of this batch and is dropped when the method returns.
        ScreenRelationCache cache = new ScreenRelationCache(project);

        for (PsiElement element : elements) {
            if (element instanceof XmlTag) {
                XmlTag xmlTag = (XmlTag) element;

                if ("screen".equals(xmlTag.getName()) && CubaScreens.isScreensFile(element)) {
                    collectScreenConfigMarker(result, xmlTag, screenLoader, cache);
                }

                if ("window".equals(xmlTag.getName()) && CubaWindows.isWindowDescriptor(element)) {
                    // Nested window tags are skipped, so the marker sits only on the descriptor's
                    // root element.
                    if (isRootTag(xmlTag)) {
                        collectWindowMarker(result, xmlTag, screenSearch, cache);
                    }
                }
            }
        }
    }

    /**
     * True only when the tag's file exists, has a root tag, and that root tag is equivalent to
     * this tag.
     */
    private boolean isRootTag(XmlTag xmlTag) {
        XmlFile xmlFile = XmlUtil.getContainingFile(xmlTag);

        return xmlFile != null
                && xmlFile.getRootTag() != null
                && xmlTag.isEquivalentTo(xmlFile.getRootTag());
    }

    private void collectScreenConfigMarker(Collection result, XmlTag xmlTag,
                                           ScreenLoader screenLoader, ScreenRelationCache cache) {
        String screenId = xmlTag.getAttributeValue("id");
        // A missing or empty id attribute means no search and no marker.
        if (StringUtils.isEmpty(screenId)) {
            return;
        }

        // Keys are the screen values of matching config items. If two items both have id "a" and
        // screen value "s", only the first is checked, so the same pair never yields two markers.
        Set<String> processed = new HashSet<>();
        screenLoader.processAllScreens((item, context) -> {
            if (item == null) {
                return true;
            }

            if (screenId.equals(item.getId().getStringValue())
                    && processed.add(item.getScreen().getStringValue())) {
                registerMarkersInConfig(result, xmlTag, item, cache);
            }
            // Returning true every time keeps the scan going after a match, so every config item
            // with this id is seen.
            return true;
        });
    }

    private void collectWindowMarker(Collection result, XmlTag xmlTag,
                                     ScreenSearch screenSearch, ScreenRelationCache cache) {
        XmlFile xmlFile = XmlUtil.getContainingFile(xmlTag);
        if (xmlFile == null) {
            return;
        }

        // The descriptor's resource path finds the config items that register this file. Each
        // item's id is then used as an alias to reach screens that may be defined in other files.
        String resourcePath = SearchHelper.getInstance(xmlTag.getProject())
                .getResourcePath(xmlFile);


        // Keys are screen references and are shared by all outer items, so a screen reached
        // through several ids is compared once.
        Set<Object> processed = new HashSet<>();
        screenSearch.processScreensWithConfigItemByPath(resourcePath, pair -> {
            ScreenConfigItem basePathItem = pair.first;
            String id = pair.second.getId();

            screenSearch.processScreensWithConfigItemByAlias(id, psiPair -> {
                ScreenConfigItem anotherConfigItem = psiPair.first;
                Screen anotherScreen = psiPair.second;

                if (!processed.add(anotherScreen.getReference())) {
                    return true;
                }

                // The screen whose descriptor is this same file is skipped, so a file never marks
                // itself.
                if (anotherScreen.getDescriptor().isEquivalentTo(xmlFile)) {
                    return true;
                }

                registerMarkersInWindow(result, xmlTag, basePathItem, anotherScreen, anotherConfigItem, cache);
                return true;
            });
            return true;
        });
    }

    private void registerMarkersInConfig(Collection result, XmlTag xmlTag, ScreenConfigItem configItem,
                                         ScreenRelationCache cache) {
        // A config item whose screen value does not resolve, or resolves to a screen with no XML
        // tag, gets no marker.
        ScreenItem screenItem = configItem.getScreen().getValue();
        if (screenItem == null) {
            return;
        }
        if (screenItem.getXmlTag() == null) {
            return;
        }

        XmlTag configTag = configItem.getXmlTag();
        // If the current tag comes earlier in the chain than the config tag, it is marked as
        // replaced by it. If it comes later, it is marked as replacing it. If neither holds,
        // nothing is added.
        if (cache.isBeforeInChain(xmlTag, configTag)) {
            result.add(createReplacedMarker(xmlTag, (XmlFile) configTag.getContainingFile(), configTag));
        } else if (cache.isBeforeInChain(configTag, xmlTag)) {
            result.add(createReplacingMarker(xmlTag, (XmlFile) configTag.getContainingFile(), configTag));
        }
    }

    private void registerMarkersInWindow(Collection result, XmlTag xmlTag, ScreenConfigItem basePathItem,
                                         Screen anotherScreen, ScreenConfigItem anotherConfigItem,
                                         ScreenRelationCache cache) {
        // Order is decided by the two config items rather than the window tags. The marker points
        // at the other screen's PSI element, and that screen's file name goes into the tooltip.
        XmlFile anotherScreenFile = (XmlFile) anotherConfigItem.getXmlTag().getContainingFile();

        if (cache.isBeforeInChain(basePathItem.getXmlTag(), anotherConfigItem.getXmlTag())) {
            result.add(createReplacedMarker(xmlTag, anotherScreenFile, anotherScreen.getPsiElement()));
        } else if (cache.isBeforeInChain(anotherConfigItem.getXmlTag(), basePathItem.getXmlTag())) {
            result.add(createReplacingMarker(xmlTag, anotherScreenFile, anotherScreen.getPsiElement()));
        }
    }

    /**
     * Uses the overridden-method icon, and the tooltip names the other file. The element passed in
     * becomes the marker's target.
     */
    private LineMarkerInfo createReplacedMarker(XmlTag xmlTag, XmlFile anotherFile, PsiElement element) {
        String tooltip = String.format("Replaced by screen in %s", anotherFile.getName());

        return SimpleLineMarker.create(xmlTag, element, AllIcons.Gutter.OverridenMethod, tooltip);
    }

    /**
     * Counterpart to createReplacedMarker, with the overriding-method icon and "Replaces screen
     * from" wording.
     */
    private LineMarkerInfo createReplacingMarker(XmlTag xmlTag, XmlFile anotherFile, PsiElement element) {
        String tooltip = String.format("Replaces screen from %s", anotherFile.getName());

        return SimpleLineMarker.create(xmlTag, element, AllIcons.Gutter.OverridingMethod, tooltip);
    }
}
