/*
 * Visits message bundle properties files, passing each one once to a Processor and stopping as
 * soon as the Processor returns false. Files come either from the directories of the packages
 * named by the cuba.mainMessagePack property across all application contexts, or from a directory
 * and each of its ancestors. After each file, the packs listed in its @include property are walked
 * depth-first before the next file. A visited set per walk prevents repeat visits and include
 * cycles, and allLocales decides whether a directory contributes every locale file or only
 * messages.properties.
 */
package com.telsaria.studio.backend.util.message;

import com.telsaria.studio.backend.LocMessageLoader;
import com.telsaria.studio.backend.metadata.context.ApplicationContext;
import com.telsaria.studio.backend.metadata.context.ApplicationContextService;
import com.telsaria.studio.backend.util.NamingUtil;
import com.telsaria.studio.backend.util.SearchHelper;
import com.intellij.lang.properties.IProperty;
import com.intellij.lang.properties.psi.PropertiesFile;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiPackage;
import com.intellij.util.Processor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

public class MessagePackWalker {

    private final Project project;
    private final boolean allLocales;

    public MessagePackWalker(Project project, boolean allLocales) {
        this.project = project;
        this.allLocales = allLocales;
    }

    /**
     * One directory per named package that exists, ordered by context and then by list position;
     * the same directory may appear twice, but its files are still processed once because of the
     * visited set.
     */
    private List<PsiDirectory> getMainMessagePackDirectories() {
        ApplicationContextService service = ApplicationContextService.getInstance(project);

        List<PsiDirectory> dirs = new ArrayList<>();

        for (ApplicationContext appContext : service.getAllContexts()) {
            String mainPackStr = service.resolveAppProperty(appContext, "cuba.mainMessagePack");
            if (mainPackStr != null) {
                for (String mainPack : NamingUtil.splitListOfFiles(mainPackStr)) {
                    PsiPackage psiPackage = JavaPsiFacade.getInstance(project).findPackage(mainPack);
                    if (psiPackage != null) {
                        PsiDirectory psiDirectory = findMessageBundle(psiPackage);
                        if (psiDirectory != null) {
                            dirs.add(psiDirectory);
                        }
                    }
                }
            }
        }

        return dirs;
    }

    @Nullable
    private PsiDirectory findMessageBundle(PsiPackage psiPackage) {
        PsiDirectory[] dirs = psiPackage.getDirectories();
        for (PsiDirectory dir : dirs) {
            List<PropertiesFile> bundles = findBundles(dir);
            if (!bundles.isEmpty()) {
                return dir;
            }
        }
        return dirs.length > 0 ? dirs[0] : null;
    }

    public void walkBundlesByMainMessagePack(Processor<PropertiesFile> processor) {
        Set<PropertiesFile> visited = new HashSet<>();

        List<PsiDirectory> mainPackDirs = getMainMessagePackDirectories();

        for (PsiDirectory mainPackDir : mainPackDirs) {
            List<PropertiesFile> mainPackFiles = findBundles(mainPackDir);

            for (PropertiesFile propertiesFile : mainPackFiles) {
                // A file is added to visited only after the processor accepts it; a false return
                // ends the whole walk.
                if (visited.contains(propertiesFile)) {
                    continue;
                }
                if (!processor.process(propertiesFile)) {
                    return;
                }
                visited.add(propertiesFile);

                // Includes are followed right after their file, so included packs are visited
                // before the next file in the directory.
                IProperty includeProp = propertiesFile.findPropertyByKey(CubaMessages.INCLUDE_DIRECTIVE);
                if (includeProp != null
                        && !walkIncludedBundles(includeProp, propertiesFile, processor, visited)) {
                    return;
                }
            }
        }
    }

    /**
     * dir must be non-null. The walk starts at dir and climbs through its parents to the root;
     * e.g. for a/b/c it visits the bundles of c, then b, then a.
     */
    public void walkBundles(PsiDirectory dir, Processor<PropertiesFile> processor) {
        Set<PropertiesFile> visited = new HashSet<>();

        while (true) {
            List<PropertiesFile> list = findBundles(dir);
            for (PropertiesFile propertiesFile : list) {
                if (visited.contains(propertiesFile)) {
                    continue;
                }
                if (!processor.process(propertiesFile)) {
                    return;
                }
                visited.add(propertiesFile);

                IProperty includeProp = propertiesFile.findPropertyByKey(CubaMessages.INCLUDE_DIRECTIVE);
                if (includeProp != null
                        && !walkIncludedBundles(includeProp, propertiesFile, processor, visited)) {
                    return;
                }
            }
            dir = dir.getParentDirectory();
            if (dir == null) {
                break;
            }
        }
    }

    /**
     * Returns false when the processor stopped the walk, so each caller stops too; a blank include
     * value returns true.
     */
    private boolean walkIncludedBundles(IProperty includeProp, PropertiesFile mainBundle,
                                        Processor<PropertiesFile> processor, Set<PropertiesFile> visited) {
        String include = includeProp.getValue();
        if (StringUtils.isBlank(include)) {
            return true;
        }

        SearchHelper searchHelper = SearchHelper.getInstance(project);

        List<MessagePackEntry> packs = CubaMessages.splitEntries(include);
        for (MessagePackEntry pack : packs) {
            // Each pack is searched using the including bundle as context and the bundle's own
            // file name together with the pack name.
            List<PropertiesFile> files = searchHelper.findFiles((PsiFile) mainBundle, mainBundle.getName(), pack.pack, PropertiesFile.class);
            for (PropertiesFile file : files) {
                if (visited.contains(file)) {
                    continue;
                }
                if (!processor.process(file)) {
                    return false;
                }
                visited.add(file);

                IProperty prop = file.findPropertyByKey(CubaMessages.INCLUDE_DIRECTIVE);
                // Recursion goes depth-first; the shared visited set stops cycles, because a file
                // already processed is skipped.
                if (prop != null && !walkIncludedBundles(prop, file, processor, visited)) {
                    return false;
                }
            }
        }
        return true;
    }

    public List<PropertiesFile> findBundles(@Nullable PsiDirectory dir) {
        if (dir == null) {
            return Collections.emptyList();
        }

        if (allLocales) {
            // Every properties file in the directory whose name matches LocMessageLoader.pattern,
            // in the directory's file order.
            return StreamEx.of(dir.getFiles())
                    .select(PropertiesFile.class)
                    .filter(f -> LocMessageLoader.pattern.matcher(f.getName()).matches())
                    .toList();
        } else {
            // Only the exact name messages.properties is used; a file of that name that is not a
            // PropertiesFile yields an empty list.
            PsiFile bundle = dir.findFile("messages.properties");
            return bundle instanceof PropertiesFile ?
                    Collections.singletonList(((PropertiesFile) bundle)) :
                    Collections.emptyList();
        }
    }
}
