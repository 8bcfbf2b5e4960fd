/*
 * Finds entity classes listed in persistence and metadata XML files with the
 * EntityRegisterFileIndex file index. The record finders derive an index key from a class's
 * qualified name and get the files holding that key within the scope. Only persistence or metadata
 * files are kept, and each class tag whose text equals the name goes to the caller's processor.
 * Every public search runs in a read action and treats an index that is not ready as finding
 * nothing, logging a warning. isRegistered combines the two finders, trying persistence before
 * metadata.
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
import com.intellij.util.CommonProcessors;
import com.intellij.util.Processor;
import com.intellij.util.indexing.FileBasedIndex;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

public class EntityRegisterSearchImpl implements EntityRegisterSearch {

    private static final Logger LOGGER = Logger.getInstance(EntityRegisterSearchImpl.class);

    /**
     * Obtained once at construction and shared by every lookup.
     */
    private final FileBasedIndex fileBasedIndex = FileBasedIndex.getInstance();

    private final Project project;

    public EntityRegisterSearchImpl(Project project) {
        this.project = project;
    }

    @Override
    public void findPersistenceRecords(PsiClass entity, GlobalSearchScope scope, Processor<XmlTag> processor) {
        // The read action is needed because PSI and index data are read; an IndexNotReadyException
        // is logged, and the processor then receives nothing.
        ReadAction.run(() -> {
            try {
                String qualifiedName = entity.getQualifiedName();
                // Classes without a qualified name, such as anonymous or local ones, are skipped
                // without calling the processor.
                if (qualifiedName == null) {
                    return;
                }
                String key = EntityRegisterFileIndex.getPersistenceKey(qualifiedName);

                // A file found under the key may list other classes too, so only tags whose text
                // exactly equals the name reach the caller; returning true for the rest keeps the
                // walk going.
                processClasses(key, scope, true, tag -> qualifiedName.equals(tag.getValue().getText()) ?
                        processor.process(tag) : true);
            } catch (IndexNotReadyException e) {
                LOGGER.warn("IndexNotReady on EntityRegisterSearchImpl.findPersistenceRecords");
            }
        });
    }

    @Override
    public void findMetadataRecords(PsiClass entity, GlobalSearchScope scope, Processor<XmlTag> processor) {
        ReadAction.run(() -> {
            try {
                String qualifiedName = entity.getQualifiedName();
                if (qualifiedName == null) {
                    return;
                }
                String key = EntityRegisterFileIndex.getMetadataKey(qualifiedName);
                // Same steps as the persistence lookup, but the key comes from getMetadataKey and
                // only metadata files are scanned.
                processClasses(key, scope, false, tag -> qualifiedName.equals(tag.getValue().getText()) ?
                        processor.process(tag) : true);
            } catch (IndexNotReadyException e) {
                LOGGER.warn("IndexNotReady on EntityRegisterSearchImpl.findMetadataRecords");
            }
        });
    }

    @Override
    public void getAllConfigs(GlobalSearchScope scope, Processor<XmlFile> processor) {
        ReadAction.run(() -> {
            try {
                // A file listed under several index keys reaches the processor only once.
                Set<VirtualFile> processed = new HashSet<>();
                Collection<String> keys = fileBasedIndex.getAllKeys(EntityRegisterFileIndex.NAME, project);
                PsiManager psiManager = PsiManager.getInstance(project);
                for (String key : keys) {
                    Collection<VirtualFile> files = fileBasedIndex.getContainingFiles(EntityRegisterFileIndex.NAME, key, scope);
                    for (VirtualFile f : files) {
                        if (f.isValid() && processed.add(f)) {
                            PsiFile psiFile = psiManager.findFile(f);
                            if (!(psiFile instanceof XmlFile)) {
                                continue;
                            }
                            XmlFile file = (XmlFile) psiFile;
                            // Only files JavaPersistence accepts as metadata or persistence are
                            // passed on, and a false from the processor ends the scan across all
                            // remaining keys.
                            if ((JavaPersistence.isMetadata(file) || JavaPersistence.isPersistence(file)) && !processor.process(file)) {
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

    @Override
    public boolean isRegistered(PsiClass entity, GlobalSearchScope scope) {
        // FindFirstProcessor stops at the first tag, and a persistence hit returns true before the
        // metadata search runs.
        CommonProcessors.FindFirstProcessor<XmlTag> persistenceProcessor = new CommonProcessors.FindFirstProcessor<>();
        findPersistenceRecords(entity, scope, persistenceProcessor);
        if (persistenceProcessor.isFound())
            return true;
        CommonProcessors.FindFirstProcessor<XmlTag> metadataProcessor = new CommonProcessors.FindFirstProcessor<>();
        findMetadataRecords(entity, scope, metadataProcessor);
        return metadataProcessor.isFound();
    }

    /**
     * Scans only the first persistence-unit or metadata-model child of the root and its direct
     * class tags. Returns false only when the processor asks to stop, and true for files lacking a
     * root or main tag so the caller moves on.
     */
    private boolean processFile(XmlFile file, boolean persistence, Processor<XmlTag> processor) {
        XmlTag rootTag = file.getRootTag();
        if (rootTag == null) {
            return true;
        }

        XmlTag mainTag = rootTag.findFirstSubTag(persistence ? "persistence-unit" : "metadata-model");
        if (mainTag == null) {
            return true;
        }

        for (XmlTag classTag : mainTag.findSubTags("class")) {
            if (!processor.process(classTag)) {
                return false;
            }
        }
        return true;
    }

    private void processClasses(String index, GlobalSearchScope scope, boolean persistence, Processor<XmlTag> processor) {
        // The file-kind filter follows the persistence flag, matching the main tag processFile
        // looks for.
        Function<XmlFile, Boolean> filter = persistence ? JavaPersistence::isPersistence : JavaPersistence::isMetadata;

        Collection<VirtualFile> files = fileBasedIndex.getContainingFiles(
                EntityRegisterFileIndex.NAME, index, scope);
        Set<VirtualFile> handledFiles = new HashSet<>();
        for (VirtualFile file : files) {
            // Invalid files are skipped, and the set keeps a file returned more than once from
            // being handled twice.
            if (!file.isValid() || !handledFiles.add(file)) {
                continue;
            }

            PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
            if (!(psiFile instanceof XmlFile)) {
                continue;
            }

            XmlFile xmlFile = (XmlFile) psiFile;
            if (filter.apply(xmlFile) && !processFile(xmlFile, persistence, processor)) {
                return;
            }
        }
    }
}
