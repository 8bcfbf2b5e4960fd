/*
 * Project service that computes two screen facts on demand. It finds a screen's id by scanning the
 * project's registered screens and controllers for the first match, and it builds a descriptor's
 * root tag after inheritance merging. The merged tag is cached on the document and depends on
 * every file consulted during the merge, so editing an ancestor descriptor recomputes it.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.screen.ScreenLoader;
import com.telsaria.studio.backend.screen.UiControllerUtils;
import com.telsaria.studio.backend.screen.dommodel.ScreenItem;
import com.telsaria.studio.backend.util.XmlInheritanceProcessor;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import static com.telsaria.studio.backend.util.MetadataUtil.ra;
import static com.telsaria.studio.backend.util.MetadataUtil.raPsiCached;
import static com.intellij.psi.util.CachedValueProvider.Result.create;

public class ScreenCacheProvider {

    private Project project;

    public ScreenCacheProvider(Project project) {
        this.project = project;
    }

    public static ScreenCacheProvider getInstance(Project project) {
        return ServiceManager.getService(project, ScreenCacheProvider.class);
    }

    /**
     * Stops at the first match: a registry entry whose screen attribute resolves to screenItem
     * gives that entry's id, and a controller equal to the given one gives its own id. Returns
     * null when nothing matches; the lookup is passed to raPsiCached together with the element.
     */
    String getScreenId(PsiElement element, ScreenItem screenItem, PsiClass controller) {
            return ra(() -> raPsiCached(element, () -> {
                ScreenLoader screenLoader = ScreenLoader.getInstance(project);
                AtomicReference<String> screenId = new AtomicReference<>();
                screenLoader.doProcessProjectScreens((xmlItem, uiController) -> {
                    if (xmlItem != null && screenItem != null && screenItem.equals(xmlItem.getScreen().getValue())) {
                        screenId.set(xmlItem.getId().getValue());
                        return false;
                    }
                    if (uiController != null && uiController.equals(controller)) {
                        screenId.set(UiControllerUtils.getId(uiController));
                        return false;
                    }

                    return true;
                });
                return screenId.get();
            }));
        }

        XmlTag getProcessedRootTag(XmlDocument document) {
       return (XmlTag) CachedValuesManager.getCachedValue(document, () -> {
                XmlInheritanceProcessor inheritanceProcessor = XmlInheritanceProcessor.getInstance(project);
                Set<XmlFile> inheritUsage = new HashSet<>();
                XmlTag rootTag = inheritanceProcessor.getInheritedRootTag(document, inheritUsage);
                // Null entries are removed from the collected files before they become the cache
                // dependencies.
                inheritUsage.removeIf(Objects::isNull);
                return create(rootTag, inheritUsage);
            });
        }
}
