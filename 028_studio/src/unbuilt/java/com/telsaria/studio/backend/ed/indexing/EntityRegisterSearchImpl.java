/*
 * Answers entity registration queries by asking the file index for files under a prefixed
 * class-name key, loading each one as an XML PSI file and walking its class tags. Each public
 * method runs inside a read action. If the index is not ready, it logs a warning and ends without
 * any results. When the caller's processor returns false, the current walk stops. A set of files
 * already visited stops the same file from being handled twice within one call.
 */
package com.telsaria.studio.backend.ed.indexing;

import com.telsaria.studio.backend.util.JavaPersistence;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.IndexNotReadyException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.Processor;
import com.intellij.util.indexing.FileBasedIndex;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

/**
 * Implementation of {@link EntityRegisterSearch}
 *
 */
public class EntityRegisterSearchImpl implements EntityRegisterSearch {

    private static final Logger LOGGER = Logger.getInstance(EntityRegisterSearchImpl.class);

    /**
     * These three are injected through the constructor and shared by all the lookups.
     */
    private final FileBasedIndex fileBasedIndex;
    private final Project project;
    private final PsiManager psiManager;

    public EntityRegisterSearchImpl(Project project, FileBasedIndex fileBasedIndex, PsiManager psiManager) {
        this.fileBasedIndex = fileBasedIndex;
        this.project = project;
        this.psiManager = psiManager;
    }

    @Override
    public void findPersistenceRecords(PsiClass psiClass, GlobalSearchScope searchScope, Processor<XmlTag> processor) {
        ReadAction.run(() -> {
            try {
                String className = psiClass.getQualifiedName();
                // Classes without a qualified name, such as anonymous ones, cannot be registered
                // and give no results.
                if (className == null) return;

                processClasses(EntityRegisterFileIndex.getPersistenceKey(className), searchScope, true, e -> {
                    // The index only says the file holds this class somewhere, and processFile
                    // hands over every class tag in it. So only tags whose text equals the name
                    // exactly go to the caller; other tags return true so the walk continues.
                    if (className.equals(e.getValue().getText())) {
                        return processor.process(e);
                    }
                    return true;
                });
            } catch (IndexNotReadyException e) {
                LOGGER.warn("IndexNotReady on EntityRegisterSearchImpl.findPersistenceRecords");
            }
        });
    }

    @Override
    public void findMetadataRecords(PsiClass psiClass, GlobalSearchScope searchScope, Processor<XmlTag> processor) {
        ReadAction.run(() -> {
            try {
                String className = psiClass.getQualifiedName();
                if (className == null) return;

                // Same flow as findPersistenceRecords, but with the metadata key and the
                // metadata-model section.
                processClasses(EntityRegisterFileIndex.getMetadataKey(className), searchScope, false, e -> {
                    if (className.equals(e.getValue().getText())) {
                        return processor.process(e);
                    }
                    return true;
                });
            } catch (IndexNotReadyException e) {
                LOGGER.warn("IndexNotReady on EntityRegisterSearchImpl.findMetadataRecords");
            }
        });
    }

    @Override
    public void getAllConfigs(GlobalSearchScope searchScope, Processor<XmlFile> processor) {
        ReadAction.run(() -> {
            try {
                Set<VirtualFile> processsedFiles = new HashSet<>();
                // Keys are listed across the whole project. The scope only limits which files are
                // returned for each key. Because one config usually appears under many keys, the
                // visited set is what keeps each file from being processed more than once.
                for (String key : fileBasedIndex.getAllKeys(EntityRegisterFileIndex.NAME, project)) {
                    for (VirtualFile virtualFile : fileBasedIndex.getContainingFiles(EntityRegisterFileIndex.NAME, key, searchScope)) {
                        // Invalid files, for example deleted since indexing, are skipped before
                        // any PSI lookup.
                        if (!virtualFile.isValid() || !processsedFiles.add(virtualFile))
                            continue;

                        PsiFile psiFile = PsiManager.getInstance(project).findFile(virtualFile);

                        if (!(psiFile instanceof XmlFile))
                            continue;

                        XmlFile xmlFile = (XmlFile) psiFile;
                        // The index picked files by a substring match, so each file is checked
                        // again here before it is handed to the processor.
                        if (JavaPersistence.isMetadata(xmlFile) || JavaPersistence.isPersistence(xmlFile)) {
                            if (!processor.process(xmlFile)) {
                                // Returning here leaves both loops at once and ends the whole
                                // search.
                                return;
                            }
                        }
                    }
                }
            } catch (IndexNotReadyException e) {
                LOGGER.warn("IndexNotReady on EntityRegisterSearchImpl.getAllConfigs");
            }
        });
    }

    /**
     * Returns false only when the processor asked to stop. A missing root or section counts as
     * "nothing here, go on".
     */
    private boolean processFile(XmlFile xmlFile, boolean isPersistence, Processor<XmlTag> processor) {
        XmlTag root = xmlFile.getRootTag();
        if (root == null) {
            return true;
        }
        // Only the first persistence-unit or metadata-model child is searched; class tags in any
        // later one are not visited.
        XmlTag metadata = root.findFirstSubTag(isPersistence ? "persistence-unit" : "metadata-model");
        if (metadata == null) return true;
        XmlTag[] classes = metadata.findSubTags("class");
        for (XmlTag aClass : classes) {
            if (!processor.process(aClass)) {
                return false;
            }
        }
        return true;
    }

    private void processClasses(String key, GlobalSearchScope searchScope, boolean isPersistence, Processor<XmlTag> processor) {
        // The flag picks both the file check used here and the section name used in processFile,
        // so the two always refer to the same file kind.
        Function<XmlFile, Boolean> filter = isPersistence ? JavaPersistence::isPersistence : JavaPersistence::isMetadata;

        Collection<VirtualFile> virtualFiles = fileBasedIndex.getContainingFiles(EntityRegisterFileIndex.NAME, key, searchScope);
        Set<VirtualFile> processsedFiles = new HashSet<>();
        for (VirtualFile virtualFile : virtualFiles) {
            if (!virtualFile.isValid() || !processsedFiles.add(virtualFile))
                continue;

            PsiFile psiFile = psiManager.findFile(virtualFile);

            if (!(psiFile instanceof XmlFile))
                continue;

            XmlFile xmlFile = (XmlFile) psiFile;
            if (filter.apply(xmlFile)) {
                if (!processFile(xmlFile, isPersistence, processor)) {
                    return;
                }
            }
        }
    }
}
