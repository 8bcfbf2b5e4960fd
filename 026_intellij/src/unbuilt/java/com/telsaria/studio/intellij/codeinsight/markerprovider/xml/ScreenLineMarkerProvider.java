/*
 * Adds gutter markers to screen XML that show which screen replaces, or is replaced by, another
 * screen with the same id. It also adds view-edit markers on view tags under collection or
 * instance containers. doCollectSlowLineMarker picks a collector from the tag name and context.
 * The collectors walk indexed screens through ScreenLoader or ScreenSearch and drop repeats with a
 * local set. They then ask ScreenRelationCache which tag comes first in the chain before adding a
 * marker through createReplacedMarker or createReplacingMarker. A new cache and new sets are
 * created for each call, so no relation data is shared between tags.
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
import com.telsaria.studio.intellij.codeinsight.XmlTagLineMarkerProvider;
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
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class ScreenLineMarkerProvider extends XmlTagLineMarkerProvider {
    @Override
    protected void doCollectSlowLineMarker(@NotNull XmlTag xmlTag, Collection<? super LineMarkerInfo<PsiElement>> result) {
        Project project = xmlTag.getProject();
        ScreenSearch screenSearch = ScreenSearch.getInstance(project);

        ScreenLoader screenLoader = ScreenLoader.getInstance(project);
        ScreenRelationCache screenRelationCache = new ScreenRelationCache(project);
        String tagName = xmlTag.getName();
        // Screen registration entries get markers only inside a screens file.
        if ("screen".equals(tagName) && CubaScreens.isScreensFile(xmlTag)) {
            collectScreenConfigMarker(result, xmlTag, screenLoader, screenRelationCache);
        }

        // Computed once because both the window check and the view check depend on it.
        boolean insideWindow = CubaWindows.isWindowDescriptor(xmlTag);
        // Only the root window tag of a descriptor gets screen markers; nested window tags are
        // ignored.
        if ("window".equals(tagName) && insideWindow && isRootTag(xmlTag)) {
            collectWindowMarker(result, xmlTag, screenSearch, screenRelationCache);
        }
        // View-edit markers also need AppStudioUtils.b() to return true.
        if (insideWindow && "view".equals(tagName) && AppStudioUtils.b()) {
            collectViewEditMarker(result, xmlTag);
        }
    }

    private void collectViewEditMarker(Collection<? super LineMarkerInfo<PsiElement>> result, XmlTag xmlTag) {
        XmlTag parentTag = xmlTag.getParentTag();
        // The edit marker needs the parent's class attribute and writes back into that parent, so
        // only views directly under collection or instance tags qualify.
        if (parentTag == null || !Arrays.asList("collection", "instance").contains( parentTag.getName())) {
            return;
        }
        String className = parentTag.getAttributeValue("class");
        // A missing or empty class attribute produces no marker.
        if (StringUtil.isNotEmpty(className)) {
            // The icon is anchored on the start tag's name element, while the container tag is
            // what gets rewritten.
            PsiElement startTagNameElement = CubaXmlUtil.getStartTagNameElement(xmlTag);
            result.add(new EditViewLineMarkerInfo(parentTag, startTagNameElement, className));
        }
    }

    private boolean isRootTag(@NotNull XmlTag xmlTag) {
        XmlFile xmlFile = XmlUtil.getContainingFile(xmlTag);
        // isEquivalentTo compares PSI elements, not text; a missing file or root tag gives false.
        return xmlFile != null && xmlFile.getRootTag() != null && xmlTag.isEquivalentTo(xmlFile.getRootTag());
    }

    private void collectScreenConfigMarker(Collection<? super LineMarkerInfo<PsiElement>> result,
                                           @NotNull XmlTag screenConfigTag,
                                           ScreenLoader screenLoader,
                                           ScreenRelationCache screenRelationCache) {
        String configId = screenConfigTag.getAttributeValue("id");
        // An entry without an id cannot be matched against registered screens, so it gets no
        // markers.
        if (StringUtils.isEmpty(configId)) {
            return;
        }
        // Tracks screen paths already handled. For example, two registered items with id "x" that
        // point to the same screen path yield markers only for the first one processed.
        Set<String> processedElementPaths = new HashSet<>();
        screenLoader.processAllScreens((screenConfigItem, psiClass) -> {
            // Returning true keeps the iteration going, so a null item is simply skipped.
            if (screenConfigItem == null) {
                return true;
            }
            String screenConfigItemPath = screenConfigItem.getScreen().getStringValue();
            // Set.add returns false for a path already seen, so this both tests and records the
            // path in one step.
            if (configId.equals(screenConfigItem.getId().getStringValue())
                    && processedElementPaths.add(screenConfigItemPath)) {
                registerMarkersInConfig(result, screenConfigTag, screenConfigItem, screenRelationCache);
            }
            return true;
        });
    }

    private void collectWindowMarker(Collection<? super LineMarkerInfo<PsiElement>> result,
                                     XmlTag windowTag,
                                     ScreenSearch screenSearch,
                                     ScreenRelationCache screenRelationCache) {
        XmlFile xmlFile = XmlUtil.getContainingFile(windowTag);
        if (xmlFile == null) {
            return;
        }
        String path = SearchHelper.getInstance(windowTag.getProject()).getResourcePath(xmlFile);
        Set<Object> processedElements = new HashSet<>();
        // For each screen registered with this descriptor's resource path, every screen registered
        // under that screen's id is visited as a candidate replacement.
        screenSearch.processScreensWithConfigItemByPath(path, pair -> {
            ScreenConfigItem configItem = pair.first;
            Screen screen = pair.second;

            screenSearch.processScreensWithConfigItemByAlias(screen.getId(), screenEntry -> {
                ScreenConfigItem screenConfig = screenEntry.first;
                Screen targetScreen = screenEntry.second;
                // Each target is handled once by its reference, even when several outer pairs lead
                // to it.
                if (!processedElements.add(targetScreen.getReference())) {
                    return true;
                }
                XmlFile targetDescriptor = targetScreen.getDescriptor();
                // Screens without a descriptor are skipped, and so is this file's own screen,
                // which would otherwise mark itself.
                if (targetDescriptor == null || targetDescriptor.isEquivalentTo(xmlFile)) {
                    return true;
                }
                registerMarkersInWindow(result, windowTag, configItem, targetScreen, screenConfig, screenRelationCache);

                return true;
            });
            return true;
        });
    }

    private void registerMarkersInConfig(Collection<? super LineMarkerInfo<PsiElement>> result,
                                         XmlTag screenXmlTag,
                                         ScreenConfigItem config,
                                         ScreenRelationCache cache) {
        // No marker is made unless the entry resolves to a screen item with a tag and the config
        // item itself has a tag.
        ScreenItem screen = config.getScreen().getValue();
        if (screen == null || screen.getXmlTag() == null) {
            return;
        }
        XmlTag xmlTag = config.getXmlTag();
        if (xmlTag == null) {
            return;
        }
        // If the current entry comes earlier in the chain, it is replaced by the other entry; if
        // it comes later, it replaces it. If neither holds, no marker is added. The tooltip names
        // the other entry's file.
        if (cache.isBeforeInChain(screenXmlTag, xmlTag)) {
            result.add(createReplacedMarker(screenXmlTag, (XmlFile) xmlTag.getContainingFile(), xmlTag));
        } else if (cache.isBeforeInChain(xmlTag, screenXmlTag)) {
            result.add(createReplacingMarker(screenXmlTag, (XmlFile) xmlTag.getContainingFile(), xmlTag));
        }
    }

    private void registerMarkersInWindow(Collection<? super LineMarkerInfo<PsiElement>> result,
                                         XmlTag screenXmlTag,
                                         ScreenConfigItem config,
                                         Screen screen,
                                         ScreenConfigItem targetScreenConfig,
                                         ScreenRelationCache cache) {
        XmlTag xmlTag = targetScreenConfig.getXmlTag();
        if (xmlTag == null) {
            return;
        }
        XmlFile xmlFile = (XmlFile) xmlTag.getContainingFile();
        // This is the same ordering test, but it compares the config item registered for this
        // window with the target's config item. The marker points at the target screen's PSI
        // element instead of a config tag.
        if (cache.isBeforeInChain(config.getXmlTag(), xmlTag)) {
            result.add(createReplacedMarker(screenXmlTag, xmlFile, screen.getPsiElement()));
        } else if (cache.isBeforeInChain(xmlTag, config.getXmlTag())) {
            result.add(createReplacingMarker(screenXmlTag, xmlFile, screen.getPsiElement()));
        }
    }

    @NotNull
    private LineMarkerInfo<PsiElement> createReplacedMarker(XmlTag screenTag, XmlFile xmlFile, PsiElement target) {
        // The tooltip names the file that holds the other registration, shown with the
        // overridden-method icon.
        String tooltipText = String.format("Replaced by screen in %s", xmlFile.getName());
        return SimpleLineMarker.create(screenTag, target, AllIcons.Gutter.OverridenMethod, tooltipText);
    }

    @NotNull
    private LineMarkerInfo<PsiElement> createReplacingMarker(XmlTag screenTag, XmlFile xmlFile, PsiElement target) {
        // This mirrors createReplacedMarker but uses the overriding-method icon and "replaces"
        // wording.
        String tooltipText = String.format("Replaces screen from %s", xmlFile.getName());
        return SimpleLineMarker.create(screenTag, target, AllIcons.Gutter.OverridingMethod, tooltipText);
    }
}
