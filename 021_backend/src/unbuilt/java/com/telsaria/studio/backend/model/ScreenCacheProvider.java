/*
 * Project-level service that caches two screen lookups: the id of the screen matching a screen
 * item or controller class, and the root tag of a screen XML document after XML inheritance is
 * applied. Both results are stored through the platform's cached-value machinery, so they are
 * recomputed when their PSI dependencies change.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.screen.ScreenLoader;
import com.telsaria.studio.backend.screen.UiControllerUtils;
import com.telsaria.studio.backend.screen.dommodel.ScreenItem;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.XmlInheritanceProcessor;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.Nullable;

public class ScreenCacheProvider {

    private Project project;

    public ScreenCacheProvider(Project project) {
        this.project = project;
    }

    public static ScreenCacheProvider getInstance(Project project) {
        return ServiceManager.getService(project, ScreenCacheProvider.class);
    }

    String getScreenId(PsiElement element, ScreenItem item, @Nullable String className) {
        // The result is cached against element through MetadataUtil.raPsiCached, so item and
        // className are read only when the value is computed.
        return MetadataUtil.raPsiCached(element, () -> {
            ScreenLoader screenLoader = ScreenLoader.getInstance(project);

            AtomicReference<String> result = new AtomicReference<>();

            // Each project screen is visited; returning false stops the scan at the first match,
            // and the result stays null when nothing matches.
            screenLoader.doProcessProjectScreens((cubaScreen, uiController) -> {
                // A screen matches when its screen value equals item; a null item skips this
                // branch entirely.
                if (cubaScreen != null && item != null && item.equals(cubaScreen.getScreen().getValue())) {
                    result.set(cubaScreen.getId().getValue());
                    return false;
                } else if (uiController != null && java.util.Objects.equals(uiController.getQualifiedName(), className)) {
                    result.set(UiControllerUtils.getId(uiController));
                    return false;
                } else {
                    return true;
                }
            });

            return result.get();
        });
    }

    XmlTag getProcessedRootTag(XmlDocument document) {
        return CachedValuesManager.getCachedValue(document, () -> {
            XmlInheritanceProcessor xmlInheritanceProcessor = XmlInheritanceProcessor.getInstance(project);
            // Collects every XML file the inheritance processor reads so that each one becomes a
            // cache dependency.
            Set<XmlFile> xmlFiles = new HashSet<>();

            XmlTag rootTag = xmlInheritanceProcessor.getInheritedRootTag(document, xmlFiles);
            // Null entries are removed because a cached-value dependency cannot be null.
            xmlFiles.removeIf(Objects::isNull);

            // The merged root tag stays cached until one of the collected files changes.
            return CachedValueProvider.Result.create(rootTag, xmlFiles);
        });
    }
}
