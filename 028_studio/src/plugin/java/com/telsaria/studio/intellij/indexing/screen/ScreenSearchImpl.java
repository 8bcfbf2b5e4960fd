/*
 * Answers screen lookups from the project model. Screens come from the studio project and then
 * from each base project, and every query filters them before handing matches to the caller's
 * processor. Config-item queries instead walk every registration through ScreenLoader. Includer
 * searches narrow candidate files with FrameScreenIndex, then confirm each file by scanning its
 * tags. Descriptor searches read DescriptorClassIndex. Lookups run inside MetadataUtil.ra or a
 * read action. Most of them log an IndexNotReadyException and end with no further results.
 */
package com.telsaria.studio.intellij.indexing.screen;

import com.telsaria.studio.common.Pair;
import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.model.base.BaseScreen;
import com.telsaria.studio.backend.screen.ScreenLoader;
import com.telsaria.studio.backend.screen.dommodel.ScreenConfigItem;
import com.telsaria.studio.backend.screen.dommodel.ScreenItem;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.NamingUtil;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.intellij.indexing.DescriptorClassIndex;
import com.telsaria.studio.intellij.indexing.FrameScreenIndex;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.IndexNotReadyException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.PsiElementProcessor;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.Processor;
import com.intellij.util.containers.Predicate;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.xml.util.XmlUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ScreenSearchImpl extends ScreenSearch {
    private static final Logger LOGGER = Logger.getInstance(ScreenSearchImpl.class);

    private final Project project;
    private final FileBasedIndex fileBasedIndex;
    /**
     * Resolves a descriptor path to a file in findFrameDescriptor.
     */
    private final SearchHelper searchHelper;
    /**
     * Source of the project screens and base projects walked by doProcessScreens.
     */
    private final StudioProject studioProject;

    public ScreenSearchImpl(FileBasedIndex index, Project project, SearchHelper searchHelper, StudioProject studioProject) {
        this.project = project;
        this.fileBasedIndex = index;
        this.searchHelper = searchHelper;
        this.studioProject = studioProject;
    }

    @Nullable
    @Override
    public XmlFile findFrameDescriptor(XmlTag xmlTag) {
        String screenAttr = xmlTag.getAttributeValue("screen");
        String srcAttr = xmlTag.getAttributeValue("src");
        String descriptorPath = null;

        if (StringUtils.isEmpty(screenAttr) && StringUtils.isEmpty(srcAttr)) {
            return null;
        }

        // The screen attribute wins over src. With screen="main", the path comes from the
        // registered screen "main", and src is used directly as a path only when screen is empty.
        if (StringUtils.isNotEmpty(screenAttr)) {
            Screen screen = find(screenAttr);
            descriptorPath = screen != null ? screen.getDescriptorPath() : null;
        } else {
            descriptorPath = srcAttr;
        }

        // An unknown alias, or a screen without a descriptor path, ends here with null.
        if (StringUtils.isEmpty(descriptorPath)) {
            return null;
        }
        XmlFile xmlFile = searchHelper.findFile(descriptorPath, XmlFile.class, true);
        if (xmlFile == null) {
            return null;
        }
        return xmlFile;
    }

    @Override
    public void processScreensWithConfigItemByPath(String path, Processor<Pair<ScreenConfigItem, Screen>> processor) {
        // Filters the full registration walk. Non-matching pairs return true so the walk
        // continues, while a match returns the caller's answer. The path is compared exactly as
        // given, without normalizing.
        processScreensWithConfigItem(pair -> {
            Screen screen = pair.second;
            if (path.equals(screen.getDescriptorPath())) {
                return processor.process(pair);
            }
            return true;
        });
    }

    @Override
    public void processScreensWithConfigItemByAlias(String alias, Processor<Pair<ScreenConfigItem, Screen>> processor) {
        // Same filter as above, comparing the alias exactly with each screen's id.
        processScreensWithConfigItem(pair -> {
            Screen screen = pair.second;
            if (alias.equals(screen.getId())) {
                return processor.process(pair);
            }
            return true;
        });
    }

    @Override
    public void processScreensWithConfigItem(Processor<Pair<ScreenConfigItem, Screen>> processor) {
        MetadataUtil.ra(() -> {
            ScreenLoader loader = ScreenLoader.getInstance(project);
            // ScreenLoader calls back once per registration. Null items and items without a screen
            // element return true, so they are skipped without ending the walk.
            loader.processAllScreens((screenConfigItem, screenConfig) -> {
                if (screenConfigItem == null) {
                    return true;
                }
                ScreenItem screenElement = screenConfigItem.getScreen().getValue();
                if (screenElement == null) {
                    return true;
                }
                // The registration's id is passed along with the screen element to build the
                // Screen.
                String alias = screenConfigItem.getId().getValue();
                Screen screen = Screen.fromScreenItem(screenElement, alias);
                return processor.process(new Pair<>(screenConfigItem, screen));
            });
        });
    }

    @Override
    public void processScreenWithController(PsiClass pc, Processor<Screen> processor) {
        // A null class returns without calling the processor.
        if (pc == null) {
            return;
        }
        MetadataUtil.ra(() -> {
            try {
                doProcessScreens(true, true, screen -> {
                    PsiClass controller = screen.getSingleController();
                    // Objects.equals also covers a screen whose single controller is null; such a
                    // screen never matches the non-null pc.
                    if (Objects.equals(controller, pc)) {
                        return processor.process(screen);
                    }
                    return true;
                });
            } catch (IndexNotReadyException e) {
                LOGGER.warn("IndexNotReady on ScreenSearchImpl.processScreensWithController", e);
            }
        });
    }

    @Nullable
    @Override
    public Screen find(String alias) {
        // The processor stores the first match and returns false to end the walk. The ref stays
        // null when no screen has the alias.
        Ref<Screen> ref = new Ref<>();
        processScreensWithAlias(alias, screen -> {
            ref.set(screen);
            // stop searching
            return false;
        });
        return ref.get();
    }

    @Override
    public void processScreensWithAlias(String alias, Processor<Screen> processor) {
        // A null or empty alias returns without calling the processor.
        if (StringUtils.isEmpty(alias)) {
            return;
        }
        MetadataUtil.ra(() -> {
            try {
                doProcessScreensWithAlias(alias, processor);
            } catch (IndexNotReadyException e) {
                LOGGER.warn("IndexNotReady on ScreenSearchImpl.processScreensWithAlias", e);
            }
        });
    }

    private void doProcessScreensWithAlias(String alias, Processor<Screen> processor) {
        // Project screens are walked before base-project screens, so when both define an alias,
        // the project's screen is seen first and is the one find returns.
        doProcessScreens(true, true, screen -> {
            if (alias.equals(screen.getId())){
                if (!processor.process(screen)) {
                    return false;
                }
            }
            return true;
        });
    }

    @Override
    public void processScreensWithPath(String path, Processor<Screen> processor) {
        if (StringUtils.isEmpty(path)) {
            return;
        }
        MetadataUtil.ra(() -> {
            try {
                doProcessScreensWithPath(path, processor);
            } catch (IndexNotReadyException e) {
                LOGGER.warn("IndexNotReady on ScreenSearchImpl.processScreensWithPath", e);
            }
        });
    }

    private void doProcessScreensWithPath(String path, Processor<Screen> processor) {
        // Normalizing here lets callers pass raw paths. The normalized form is then compared
        // exactly with each screen's descriptor path.
        path = NamingUtil.normalizePath(path);
        // The lambda needs an effectively final variable, hence the copy.
        String finalPath = path;
        doProcessScreens(true, true, screen -> {
            if (finalPath.equals(screen.getDescriptorPath())) {
                if (!processor.process(screen)) {
                    return false;
                }
            }
            return true;
        });
    }

    /**
     * Walks the project's screens and then each base project's screens, as selected by the two
     * flags; every caller here passes true for both. The first false from the processor returns
     * from the whole method, so the remaining groups are skipped.
     */
    private void doProcessScreens(boolean projectScreens, boolean baseProjectsStudioProject, Processor<Screen> processor) {
        if (projectScreens) {
            for (Screen screen : studioProject.getScreens()) {
                if (!processor.process(screen)) {
                    return;
                }
            }
        }

        if (baseProjectsStudioProject) {
            Collection<BaseProject> baseProjects = studioProject.allBaseProjects();
            for (BaseProject baseProject : baseProjects) {
                for (BaseScreen screen : baseProject.getScreens()) {
                    if (!processor.process(screen)) {
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void findIncludersByPath(String path, Processor<XmlFile> processor) {
        if (StringUtils.isEmpty(path)) {
            return;
        }
        MetadataUtil.ra(() -> {
            try {
                // The same normalized form is used as the index key and for comparing each frame
                // tag's normalized src.
                String normalizedPath = NamingUtil.normalizePath(path);
                GlobalSearchScope scope = GlobalSearchScope.allScope(project);
                // The index yields candidate files only. Each candidate is confirmed by
                // containsIframeWithPath before it reaches the processor.
                Collection<VirtualFile> containingFiles = fileBasedIndex.getContainingFiles(FrameScreenIndex.NAME, normalizedPath, scope);
                processIncluders(containingFiles, processor, xmlFile -> containsIframeWithPath(xmlFile, normalizedPath));
            } catch (IndexNotReadyException e) {
                LOGGER.warn("IndexNotReady on ScreenSearchImpl.findIncludersByPath", e);
            }
        });
    }

    /**
     * Scans every element under the root tag. The first frame tag whose src normalizes to path
     * sets the flag and stops the scan. A file without a root tag gives false.
     */
    private boolean containsIframeWithPath(XmlFile xmlFile, String path) {
        XmlTag rootTag = xmlFile.getRootTag();
        if (rootTag == null) {
            return false;
        }

        Ref<Boolean> ref = new Ref<>();
        XmlUtil.processXmlElements(rootTag, new PsiElementProcessor() {
            @Override
            public boolean execute(@NotNull PsiElement element) {
                if (!(element instanceof XmlTag)) {
                    return true;
                }
                XmlTag xmlTag = ((XmlTag) element);
                if (CubaWindows.FRAME_TAGS.contains(xmlTag.getName())) {
                    String src = xmlTag.getAttributeValue("src");
                    if (src != null && path.equals(NamingUtil.normalizePath(src))){
                        ref.set(true);
                        return false;
                    }
                }
                return true;
            }
        }, true);

        // The ref is never set when nothing matched, so null maps to false.
        return ref.get() == null ? false : ref.get();
    }

    @Override
    public void findIncludersByAlias(String alias, Processor<XmlFile> processor) {
        if (StringUtils.isEmpty(alias)) {
            return;
        }
        MetadataUtil.ra(() -> {
            try {
                GlobalSearchScope scope = GlobalSearchScope.allScope(project);
                // The alias is the index key as given, with no prefix or normalizing.
                Collection<VirtualFile> containingFiles = fileBasedIndex.getContainingFiles(FrameScreenIndex.NAME, alias, scope);
                processIncluders(containingFiles, processor, xmlFile -> containsIframeWithAlias(xmlFile, alias));
            } catch (IndexNotReadyException e) {
                LOGGER.warn("IndexNotReady on ScreenSearchImpl.findIncludersByAlias", e);
            }
        });
    }

    @Override
    public List<XmlFile> findNewDescriptors(Project project, GlobalSearchScope scope) {
        // Looks up the fixed key in DescriptorClassIndex within the given scope. The legacy lookup
        // below uses the controller's fully qualified name as the key, over the whole project
        // scope.
        return findDescriptors(project, "Cuba 7+ Descriptor", scope);
    }

    @Override
    public List<XmlFile> findLegacyDescriptorsByControllerClass(Project project, String fqn) {
        return findDescriptors(project, fqn, GlobalSearchScope.allScope(project));
    }

    private List<XmlFile> findDescriptors(Project project, String indexKey, GlobalSearchScope scope) {
        // Index and PSI access run inside one read action. An index that is not ready gives an
        // empty list instead of an exception.
        return ApplicationManager.getApplication().runReadAction((Computable<List<XmlFile>>) () -> {
            Collection<VirtualFile> containingFiles = null;
            try {
                containingFiles = FileBasedIndex.getInstance()
                        .getContainingFiles(DescriptorClassIndex.NAME, indexKey, scope);
            } catch (IndexNotReadyException e) {
                LOGGER.warn("IndexNotReady on DescriptorClassIndex.findDescriptors", e);
                return Collections.emptyList();
            }

            if (containingFiles.isEmpty()) {
                return Collections.emptyList();
            }

            List<XmlFile> descriptors = new ArrayList<>();
            for (VirtualFile containingFile : containingFiles) {
                // Invalid virtual files are skipped rather than resolved to PSI.
                if (!containingFile.isValid()) {
                    continue;
                }

                PsiFile psiFile = PsiManager.getInstance(project).findFile(containingFile);
                // Only XML PSI files are kept, in the order the index returned them.
                if (psiFile != null && psiFile instanceof XmlFile) {
                    descriptors.add((XmlFile) psiFile);
                }
            }

            return descriptors;
        });
    }

    /**
     * Shared loop for both includer searches. Each valid XML file that passes the check goes to
     * the processor, and the loop stops at the first false.
     */
    private void processIncluders(Collection<VirtualFile> containingFiles, Processor<XmlFile> processor, Predicate<XmlFile> containsIframeWithId) {
        for (VirtualFile containingFile : containingFiles) {
            if (!containingFile.isValid()) {
                continue;
            }

            PsiFile psiFile = PsiManager.getInstance(project).findFile(containingFile);
            if (psiFile == null || !(psiFile instanceof XmlFile)) {
                continue;
            }

            XmlFile xmlFile = (XmlFile) psiFile;

            // A file reaches the processor only when its tags actually reference the target; a
            // match in the index alone is not enough.
            if (containsIframeWithId.apply(xmlFile)) {
                if (!processor.process(xmlFile)) {
                    return;
                }
            }
        }
    }

    /**
     * Works like containsIframeWithPath, but compares a frame tag's screen attribute exactly with
     * the alias, without normalizing.
     */
    private boolean containsIframeWithAlias(XmlFile xmlFile, String alias) {
        XmlTag rootTag = xmlFile.getRootTag();
        if (rootTag == null) {
            return false;
        }

        Ref<Boolean> ref = new Ref<>();
        XmlUtil.processXmlElements(rootTag, element -> {
            if (!(element instanceof XmlTag)) {
                return true;
            }
            XmlTag xmlTag = ((XmlTag) element);
            if (CubaWindows.FRAME_TAGS.contains(xmlTag.getName())) {
                if (alias.equals(xmlTag.getAttributeValue("screen"))) {
                    ref.set(true);
                    return false;
                }
            }
            return true;
        }, true);

        return ref.get() == null ? false : ref.get();
    }
}
