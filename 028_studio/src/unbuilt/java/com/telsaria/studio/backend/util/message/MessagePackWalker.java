/*
 * Walks a project's message bundle files and hands each one to a Processor, which can stop the
 * walk by returning false. Bundles come from a start directory and, optionally, each of its
 * parents, or from the packages named by the cuba.mainMessagePack property of every application
 * context. After a file is processed, its @include property is followed recursively, and one
 * processed set per walk lets each file reach the processor at most once. allLocales decides
 * whether a directory yields every localized bundle or only messages.properties.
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
     * Gives one directory per resolvable pack name; contexts naming the same pack add it again,
     * and the processed set later absorbs the repeat.
     */
    private List<PsiDirectory> getMainMessagePackDirectories() {
        ApplicationContextService contextService = ApplicationContextService.getInstance(project);
        List<ApplicationContext> contexts = contextService.getAllContexts();

        List<PsiDirectory> directories = new ArrayList<>();

        for (ApplicationContext context : contexts) {
            String mainMessagePackStr = contextService.resolveAppProperty(context, "cuba.mainMessagePack");
            if (mainMessagePackStr == null)
                continue;

            Iterable<String> mainMsgPacks = NamingUtil.splitListOfFiles(mainMessagePackStr);
            for (String mainMsgPack : mainMsgPacks) {
                PsiPackage mainPkg = JavaPsiFacade.getInstance(project).findPackage(mainMsgPack);
                if (mainPkg != null) {
                    PsiDirectory dir = findMessageBundle(mainPkg);
                    if (dir != null)
                        directories.add(dir);
                }
            }
        }

        return directories;
    }

    @Nullable
    private PsiDirectory findMessageBundle(PsiPackage psiPackage) {
        PsiDirectory[] psiDirectories = psiPackage.getDirectories();

        for (PsiDirectory dir : psiDirectories) {
            List<PropertiesFile> bundlePropertiesFile = findBundles(dir);
            if (!bundlePropertiesFile.isEmpty()) {
                return dir;
            }
        }
        // Falls back to the package's first directory even when it has no bundles, so findBundles
        // may later return nothing for it; null only when the package has no directories.
        return psiDirectories.length > 0 ? psiDirectories[0] : null;
    }

    public void walkBundlesByMainMessagePack(Processor<PropertiesFile> processor) {
        // Shared across all main directories and their includes, so a bundle reached twice is
        // processed once.
        Set<PropertiesFile> processed = new HashSet<>();
        for (PsiDirectory mainDirectory : getMainMessagePackDirectories()) {
            for (PropertiesFile bundlePropertiesFile : findBundles(mainDirectory)) {
                if (processed.contains(bundlePropertiesFile))
                    continue;
                // A false result ends the whole walk at once, and the file is then not marked as
                // processed.
                if (!processor.process(bundlePropertiesFile))
                    return;
                // Marked before includes are followed, so cycles end: if A includes B and B
                // includes A, the walk visits A, then B, and stops.
                processed.add(bundlePropertiesFile);

                IProperty includeProp = bundlePropertiesFile.findPropertyByKey(CubaMessages.INCLUDE_DIRECTIVE);

                if (includeProp != null) {
                    if (!walkIncludedBundles(includeProp, bundlePropertiesFile, processor, processed)) {
                        return;
                    }
                }
            }
        }
    }

    public void walkBundles(PsiDirectory currentDirectory, Processor<PropertiesFile> processor) {
        walkBundles(currentDirectory, true, processor);
    }

    public void walkBundles(PsiDirectory currentDirectory, boolean withParentPackages, Processor<PropertiesFile> processor) {
        Set<PropertiesFile> processed = new HashSet<>();
        PsiDirectory currentDir = currentDirectory;
        // Each directory's bundles, with their includes, go to the processor before the parent
        // directory, so nearer bundles come first.
        do {
            for (PropertiesFile bundlePropertiesFile : findBundles(currentDir)) {
                if (processed.contains(bundlePropertiesFile))
                    continue;
                if (!processor.process(bundlePropertiesFile))
                    return;
                processed.add(bundlePropertiesFile);

                IProperty includeProp = bundlePropertiesFile.findPropertyByKey(CubaMessages.INCLUDE_DIRECTIVE);
                if (includeProp != null) {
                    if (!walkIncludedBundles(includeProp, bundlePropertiesFile, processor, processed)) {
                        return;
                    }
                }
            }
            if (withParentPackages) {
                currentDir = currentDir.getParentDirectory();
            } else {
                // Null ends the do-while after this one directory.
                currentDir = null;
            }
        } while (currentDir != null);
    }

    /**
     * Returns false only when the processor asked to stop, so callers can unwind; true means the
     * includes were exhausted.
     */
    private boolean walkIncludedBundles(IProperty includeProperty, PropertiesFile currentProperties
            , Processor<PropertiesFile> processor, Set<PropertiesFile> processed) {
        String propValue = includeProperty.getValue();
        // A blank include value has nothing to follow and lets the walk continue.
        if (StringUtils.isBlank(propValue))
            return true;

        SearchHelper searchHelper = SearchHelper.getInstance(project);

        for (MessagePackEntry entry : CubaMessages.splitEntries(propValue)) {
            // Asks SearchHelper for PropertiesFile results for each pack, passing the including
            // file and its name as context.
            List<PropertiesFile> bundlesByPack = searchHelper
                    .findFiles((PsiFile) currentProperties, currentProperties.getName(), entry.pack, PropertiesFile.class);

            for (PropertiesFile pack : bundlesByPack) {
                if (processed.contains(pack))
                    continue;
                if (!processor.process(pack))
                    return false;
                processed.add(pack);

                IProperty prop = pack.findPropertyByKey(CubaMessages.INCLUDE_DIRECTIVE);
                // Recursion shares the processed set, and a stop request from any depth comes back
                // as false.
                if (prop != null)
                    if (!walkIncludedBundles(prop, pack, processor, processed))
                        return false;
            }
        }
        return true;
    }

    public List<PropertiesFile> findBundles(@Nullable PsiDirectory dir) {
        if (dir == null)
            return Collections.emptyList();

        // Keeps every PropertiesFile in the directory whose name matches LocMessageLoader.pattern.
        if (allLocales) {
            return StreamEx.of(dir.getFiles())
                    .select(PropertiesFile.class)
                    .filter(f -> LocMessageLoader.pattern.matcher(f.getName()).matches())
                    .toList();
        } else {
            // Only the base file counts here; a file of that name that is not a PropertiesFile
            // yields an empty list.
            PsiFile messageFile = dir.findFile("messages.properties");
            if (messageFile instanceof PropertiesFile) {
                return Collections.singletonList((PropertiesFile) messageFile);
            }
        }
        return Collections.emptyList();
    }
}
