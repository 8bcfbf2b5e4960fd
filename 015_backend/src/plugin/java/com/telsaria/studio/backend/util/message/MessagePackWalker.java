/*
 * Visits message bundle properties files and hands each to a Processor, stopping the whole walk as
 * soon as the processor returns false. Bundles come either from the directories of packages listed
 * in the cuba.mainMessagePack application property across every application context, or from a
 * starting directory and optionally each of its parents. After a file is processed, its @include
 * key is followed recursively to files of the same name in the listed packs. A per-walk set of
 * processed files keeps any file from being handed over twice and ends include cycles. The
 * allLocales flag picks either only messages.properties in each directory or every messages bundle
 * whose locale code validates against the project's platform version.
 */
package com.telsaria.studio.backend.util.message;

import com.telsaria.studio.backend.metadata.context.ApplicationContext;
import com.telsaria.studio.backend.metadata.context.ApplicationContextService;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.util.NamingUtil;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.StudioUtils;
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
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MessagePackWalker {

    /**
     * Strips "messages", an optional following underscore, and ".properties":
     * "messages_ru.properties" gives "ru", and "messages.properties" gives an empty string.
     */
    private static final Pattern PROPERTIES_FILENAME_PARTS_TO_REMOVE = Pattern.compile("(messages_?)|(\\.properties)");
    /**
     * Requires an underscore followed by a word character before any locale suffix, so
     * "messages_en_US.properties" matches but "messages_.properties" does not.
     */
    public static final Pattern MESSAGE_BUNDLE_NAME_PATTERN = Pattern.compile("messages(_\\w.*)?\\.properties");

    private final Project project;
    private final StudioProject studioProject;
    private final boolean allLocales;

    public MessagePackWalker(Project project, boolean allLocales) {
        this.project = project;
        this.studioProject = StudioProject.getInstance(project);
        this.allLocales = allLocales;
    }

    private List<PsiDirectory> getMainMessagePackDirectories() {
        ApplicationContextService service = ApplicationContextService.getInstance(project);
        List<PsiDirectory> mainMessagePacks = new ArrayList<>();
        // The same directory can be added more than once across contexts; the walk's
        // processed-file set keeps its bundles from being handed over twice.
        for (ApplicationContext context : service.getAllContexts()) {
            String propValue = service.resolveAppProperty(context, "cuba.mainMessagePack");
            if (propValue != null) {
                // The property may list several packages; a name with no matching package is
                // skipped.
                for (String packName : NamingUtil.splitListOfFiles(propValue)) {
                    PsiPackage pack = JavaPsiFacade.getInstance(project).findPackage(packName);
                    if (pack == null)
                        continue;
                    PsiDirectory bundleDir = findMessageBundle(pack);
                    if (bundleDir != null) {
                        mainMessagePacks.add(bundleDir);
                    }
                }
            }
        }
        return mainMessagePacks;
    }

    @Nullable
    private PsiDirectory findMessageBundle(PsiPackage pack) {
        PsiDirectory[] directories = pack.getDirectories();
        // Prefers the first directory that holds a bundle. Failing that, it falls back to the
        // first directory even though it has none, and returns null only for a package with no
        // directories.
        for (PsiDirectory directory : directories) {
            if (!findBundles(directory).isEmpty()) {
                return directory;
            }
        }
        return directories.length > 0 ? directories[0] : null;
    }

    public void walkBundlesByMainMessagePack(Processor<PropertiesFile> processor) {
        Set<PropertiesFile> processedFiles = new HashSet<>();

        for (PsiDirectory directory : getMainMessagePackDirectories()) {
            List<PropertiesFile> bundles = findBundles(directory);
            for (PropertiesFile propertiesFile : bundles) {
                if (processedFiles.contains(propertiesFile)) {
                    continue;
                }

                // A false result from the processor ends the entire walk, not just this directory.
                if (!processor.process(propertiesFile)) {
                    return;
                }
                // The file is marked before its includes are walked, so an include that points
                // back to it is skipped.
                processedFiles.add(propertiesFile);

                IProperty includeProperty = propertiesFile.findPropertyByKey("@include");
                if (includeProperty != null && !walkIncludedBundles(includeProperty, propertiesFile, processor,
                        processedFiles)) {
                    return;
                }
            }
        }
    }

    public void walkBundles(PsiDirectory psiDirectory, Processor<PropertiesFile> processor) {
        walkBundles(psiDirectory, true, processor);
    }

    /**
     * @param psiDirectory - from this directory search start
     * @param targetDir    - if true - search will be performed together with parent directories
     * @param processor    - if processor returns false - method finishes execution
     */
    public void walkBundles(PsiDirectory psiDirectory, boolean targetDir, Processor<PropertiesFile> processor) {
        PsiDirectory parentDirectory = psiDirectory;

        Set<PropertiesFile> processedFiles = new HashSet<>();

        // do-while ensures the starting directory is always searched, even when targetDir is
        // false.
        do {
            List<PropertiesFile> bundles = findBundles(parentDirectory);
            for (PropertiesFile propertiesFile : bundles) {
                if (processedFiles.contains(propertiesFile)) {
                    continue;
                }
                if (!processor.process(propertiesFile)) {
                    return;
                }
                processedFiles.add(propertiesFile);

                IProperty includeProperty = propertiesFile.findPropertyByKey("@include");
                if (includeProperty != null && !walkIncludedBundles(includeProperty, propertiesFile, processor,
                        processedFiles)) {
                    return;
                }
            }
            if (targetDir) {
                // Walking upward stops once getParentDirectory returns null at the top of the
                // tree.
                parentDirectory = parentDirectory.getParentDirectory();
            } else {
                parentDirectory = null;
            }
        } while (parentDirectory != null);
    }

    /**
     * Returns false only to pass the processor's stop request up to the caller. A blank include
     * value has nothing to follow and counts as success.
     */
    private boolean walkIncludedBundles(IProperty includeProperty, PropertiesFile propertiesFile,
                                        Processor<PropertiesFile> processor, Set<PropertiesFile> processedFiles) {
        String includeValue = includeProperty.getValue();
        if (StringUtils.isBlank(includeValue)) {
            return true;
        }
        SearchHelper searchHelper = SearchHelper.getInstance(project);
        List<MessagePackEntry> entries = CubaMessages.splitEntries(includeValue);
        for (MessagePackEntry entry : entries) {
            // Looks for files named like the including file inside the entry's pack, so a locale
            // variant pulls in the same locale variant from other packs.
            List<PropertiesFile> includedBundles = searchHelper.findFiles((PsiFile) propertiesFile, propertiesFile.getName(), entry.pack, PropertiesFile.class);
            for (PropertiesFile includedFile : includedBundles) {
                if (processedFiles.contains(includedFile)) {
                    continue;
                }
                if (!processor.process(includedFile)) {
                    return false;
                }
                processedFiles.add(includedFile);

                IProperty nestedIncludeProperty = includedFile.findPropertyByKey("@include");
                // Nested includes recurse with the shared processed set, so a cycle of includes
                // ends at the first file already seen.
                if (nestedIncludeProperty != null && !walkIncludedBundles(nestedIncludeProperty, includedFile,
                        processor, processedFiles)) {
                    return false;
                }
            }
        }
        return true;
    }

    @NotNull
    public List<PropertiesFile> findBundles(@Nullable PsiDirectory directory) {
        // A null directory yields no bundles, which lets callers pass a missing parent directly.
        if (directory == null)
            return Collections.emptyList();
        if (allLocales) {
            return StreamEx.of(directory.getFiles())
                    .select(PropertiesFile.class)
                    .filter(file -> {
                        if (!validateMessageBundleName(file.getName())) {
                            return false;
                        }
                        // The base file's locale code is empty, which the EMPTY validation result
                        // accepts alongside valid codes.
                        String localeCode = getLocaleCode(file);
                        StudioUtils.LocaleCodeValidationResult validationResult =
                                StudioUtils.validateLocaleCode(localeCode, studioProject.getPlatformVersion());
                        return validationResult == StudioUtils.LocaleCodeValidationResult.VALID ||
                                validationResult == StudioUtils.LocaleCodeValidationResult.EMPTY;
                    })
                    .toList();
        } else {
            // With allLocales off, only the default file is returned; the instanceof test also
            // covers a missing file.
            PsiFile messageFile = directory.findFile("messages.properties");
            return messageFile instanceof PropertiesFile ?
                    Collections.singletonList((PropertiesFile) messageFile) : Collections.emptyList();
        }
    }

    @NotNull
    public static String getLocaleCode(@NotNull PropertiesFile file) {
        // Works on the full file name, so any "messages" text is removed wherever it appears in
        // the name.
        return PROPERTIES_FILENAME_PARTS_TO_REMOVE.matcher(file.getName()).replaceAll("");
    }

    public static boolean validateMessageBundleName(String name) {
        // matches() requires the whole name to fit the pattern, not just a part of it.
        return MESSAGE_BUNDLE_NAME_PATTERN.matcher(name).matches();
    }
}
