/*
 * Answers where an entity class is registered by consulting EntityRegisterFileIndex and then
 * confirming against the XML tree. The two find methods turn a class into its P_ or M_ key and ask
 * the index for candidate files. processClasses then opens each valid XML file of the right kind
 * once and passes its class tags through processFile, and a wrapper processor forwards only tags
 * whose text equals the qualified name. getAllConfigs instead walks every index key to enumerate
 * descriptor files. The public lookups run inside a read action and stop with a logged warning
 * while indexes are unavailable; a processor returning false ends the walk.
 */
package com.telsaria.studio.backend.ed.indexing;

import com.telsaria.studio.backend.util.JavaPersistence;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.IndexNotReadyException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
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

    private final Project project;
    /**
     * Obtained once at construction; every lookup goes through this instance.
     */
    private final FileBasedIndex fileBasedIndex = FileBasedIndex.getInstance();

    public EntityRegisterSearchImpl(Project project) {
        this.project = project;
    }

    /**
     * A class without a qualified name, such as an anonymous one, yields nothing. The index only
     * narrows the search to files that list the class, and those files list other classes too, so
     * each class tag's text is compared again before it reaches the caller.
     */
    @Override
    public void findPersistenceRecords(PsiClass classFqn, GlobalSearchScope searchScope, Processor<XmlTag> processor) {
        ApplicationManager.getApplication().runReadAction(() -> {
            try {
                String className = classFqn.getQualifiedName();
                if (className == null) {
                    return;
                }

                var indexKey = EntityRegisterFileIndex.getPersistenceKey(className);
                processClasses(indexKey, searchScope, true, tag -> {
                    var value = tag.getValue().getText();
                    // Tag text must equal the name exactly; non-matching tags return true so
                    // scanning goes on to later tags and files.
                    if (className.equals(value)) {
                        return processor.process(tag);
                    }
                    return true;
                });
            } catch (IndexNotReadyException e) {
                LOGGER.warn("IndexNotReady on EntityRegisterSearchImpl.findPersistenceRecords");
            }
        });
    }

    /**
     * Same flow as findPersistenceRecords, but with the M_ key and metadata-model files.
     */
    @Override
    public void findMetadataRecords(PsiClass classFqn, GlobalSearchScope searchScope, Processor<XmlTag> processor) {
        ApplicationManager.getApplication().runReadAction(() -> {
            try {
                String className = classFqn.getQualifiedName();
                if (className == null) {
                    return;
                }

                var indexKey = EntityRegisterFileIndex.getMetadataKey(className);
                processClasses(indexKey, searchScope, false, tag -> {
                    var value = tag.getValue().getText();
                    if (className.equals(value)) {
                        return processor.process(tag);
                    }
                    return true;
                });
            } catch (IndexNotReadyException e) {
                LOGGER.warn("IndexNotReady on EntityRegisterSearchImpl.findMetadataRecords");
            }
        });
    }

    /**
     * Keys come from the whole project and only the files are filtered by searchScope. A file
     * carries one key per listed class, so processedFiles keeps it from reaching the processor
     * twice. Returning false from the processor ends the entire walk, not just the current key.
     */
    @Override
    public void getAllConfigs(GlobalSearchScope searchScope, Processor<XmlFile> processor) {
        ApplicationManager.getApplication().runReadAction(() -> {
            try {
                Collection<String> allKeys = fileBasedIndex.getAllKeys(EntityRegisterFileIndex.NAME, project);
                Set<VirtualFile> processedFiles = new HashSet<>();
                var psiManager = PsiManager.getInstance(project);
                for (String key : allKeys) {
                    var files = fileBasedIndex.getContainingFiles(EntityRegisterFileIndex.NAME, key, searchScope);
                    for (VirtualFile file : files) {
                        // Deleted or otherwise invalid files are skipped, as are files already
                        // handed out under an earlier key.
                        if (!file.isValid() || !processedFiles.add(file)) {
                            continue;
                        }

                        var psiFile = psiManager.findFile(file);
                        if (!(psiFile instanceof XmlFile)) {
                            continue;
                        }
                        var xmlFile = (XmlFile) psiFile;

                        // The index matched on a namespace substring only, so the file is checked
                        // again with JavaPersistence before use.
                        if (!(JavaPersistence.isMetadata(xmlFile) || JavaPersistence.isPersistence(xmlFile))) {
                            continue;
                        }

                        if (!processor.process(xmlFile)) {
                            return;
                        }
                    }
                }
            } catch (IndexNotReadyException e) {
                LOGGER.warn("IndexNotReady on EntityRegisterSearchImpl.getAllConfigs");
            }

        });
    }

    /**
     * One FindFirstProcessor serves both searches: once it finds a tag it returns false and stays
     * found, so a persistence hit skips the metadata search, while a miss leaves it empty for the
     * second call.
     */
    @Override
    public boolean isRegistered(PsiClass classFqn, GlobalSearchScope searchScope) {
        CommonProcessors.FindFirstProcessor<XmlTag> processor = new CommonProcessors.FindFirstProcessor<>();
        findPersistenceRecords(classFqn, searchScope, processor);
        if (processor.isFound()) {
            return true;
        }
        findMetadataRecords(classFqn, searchScope, processor);
        return processor.isFound();
    }

    /**
     * Only the first persistence-unit or metadata-model child of the root is searched, and only
     * its direct class children. Returns false only when the processor asked to stop; a missing
     * root or envelope means nothing to do and lets the caller go on to other files.
     */
    private boolean processFile(XmlFile xmlFile, boolean checkPersistence, Processor<XmlTag> processor) {
        XmlTag rootTag = xmlFile.getRootTag();
        if (rootTag == null) {
            return true;
        }
        XmlTag envelopeTag = rootTag.findFirstSubTag(checkPersistence ? "persistence-unit" : "metadata-model");
        if (envelopeTag == null) {
            return true;
        }
        XmlTag[] classTags = envelopeTag.findSubTags("class");
        for (XmlTag classTag : classTags) {
            if (!processor.process(classTag)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Opens each candidate file from the index once, keeps those JavaPersistence recognizes as the
     * requested kind, and stops at the first file whose processing was cut short.
     */
    private void processClasses(String indexKey, GlobalSearchScope searchScope,
                                boolean checkPersistence, Processor<XmlTag> processor) {
        // Picks the recognizer matching checkPersistence, e.g. true selects isPersistence, paired
        // with the persistence-unit envelope in processFile.
        Function<XmlFile, Boolean> checkXmlFile = checkPersistence ? JavaPersistence::isPersistence : JavaPersistence::isMetadata;
        var files = fileBasedIndex.getContainingFiles(EntityRegisterFileIndex.NAME, indexKey, searchScope);
        Set<VirtualFile> processedFiles = new HashSet<>();
        for (VirtualFile file : files) {
            if (!file.isValid() || !processedFiles.add(file)) {
                continue;
            }
            var psiFile = PsiManager.getInstance(project).findFile(file);
            if (!(psiFile instanceof XmlFile)) {
                continue;
            }
            var xmlFile = (XmlFile) psiFile;

            if (!checkXmlFile.apply(xmlFile)) {
                continue;
            }

            if (!processFile(xmlFile, checkPersistence, processor)) {
                return;
            }
        }
    }
}
