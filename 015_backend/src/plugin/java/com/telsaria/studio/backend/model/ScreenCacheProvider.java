/*
 * Project-level service holding three lookups that Screen delegates to: a screen's ID found among
 * the project screens, a descriptor's root tag with inheritance applied, and the source or class
 * root a screen file lives under. Each result is cached on the PSI element it was requested for,
 * with dependencies chosen so the value is recomputed when the relevant files or project structure
 * change.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.screen.ScreenLoader;
import com.telsaria.studio.backend.screen.UiControllerUtils;
import com.telsaria.studio.backend.screen.dommodel.ScreenItem;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.StudioPsiUtil;
import com.telsaria.studio.backend.util.XmlInheritanceProcessor;
import com.telsaria.studio.backend.util.intellij.CubaModuleUtil;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.OrderRootType;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.roots.libraries.Library;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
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

    /**
     * Walks the project screens through ScreenLoader and stops at the first match: an entry whose
     * screen item equals the given one yields its declared ID, and a controller whose qualified
     * name equals controllerFqn yields that controller's ID. The result is null when nothing
     * matches.
     */
    String getScreenId(PsiElement psiElement, ScreenItem screenItem, @Nullable String controllerFqn) {
        return MetadataUtil.raPsiCached(psiElement, () -> {
            ScreenLoader screenLoader = ScreenLoader.getInstance(project);
            AtomicReference<String> id = new AtomicReference<>();
            screenLoader.doProcessProjectScreens((item, controller) -> {
                if (item != null && screenItem != null && screenItem.equals(item.getScreen().getValue())) {
                    id.set(item.getId().getValue());
                    return false;
                } else if (controller != null && Objects.equals(controller.getQualifiedName(), controllerFqn)) {
                    id.set(UiControllerUtils.getId(controller));
                    return false;
                }
                return true;
            });
            return id.get();
        });
    }

    XmlTag getProcessedRootTag(XmlDocument xmlDocument) {
        return CachedValuesManager.getCachedValue(xmlDocument, () -> {
            final XmlInheritanceProcessor service = XmlInheritanceProcessor.getInstance(project);
            // The processor adds every descriptor it reads to this set, and those files become the
            // cache dependencies after nulls are dropped, so editing an ancestor descriptor
            // refreshes the merged tag.
            Set<XmlFile> dependencies = new HashSet<>();
            XmlTag result = service.getInheritedRootTag(xmlDocument, dependencies);
            dependencies.removeIf(Objects::isNull);
            return CachedValueProvider.Result.create(result, dependencies);
        });
    }

    VirtualFile getMainRootFile(PsiFile psiFile) {
        return CachedValuesManager.getCachedValue(psiFile, () -> {

            Module module = StudioPsiUtil.getModule(psiFile, project);
            // A module's sources root is preferred, and it is invalidated by changes to the file
            // or to the module manager; otherwise a library's first CLASSES root is used, or null
            // when the library has none.
            if (module != null) {
                VirtualFile sourcesRoot = CubaModuleUtil.getSourcesRoot(module);
                if (sourcesRoot != null) {
                        return CachedValueProvider.Result.create(sourcesRoot, psiFile, ModuleManager.getInstance(project));

                }
            }

            Library library = StudioPsiUtil.getLibrary(psiFile, project);
            if (library != null) {
                VirtualFile[] files = library.getFiles(OrderRootType.CLASSES);
                return CachedValueProvider.Result.create(files.length == 0 ? null : files[0], psiFile,
                        ProjectRootManager.getInstance(project));
            }

            // With EVER_CHANGED, a file in neither a module nor a library is recomputed on every
            // call instead of caching null.
            return CachedValueProvider.Result.create(null, ModificationTracker.EVER_CHANGED);
        });
    }
}
