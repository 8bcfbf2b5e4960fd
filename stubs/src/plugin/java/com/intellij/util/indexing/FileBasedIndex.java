// Stand-in for IntelliJ's com.intellij.util.indexing.FileBasedIndex (IDE platform, not in
// kotlin-compiler): the look-ups the callers use. There is no stored index on the core: a look-up
// finds the index extension of that name among the host's extensions, walks the files under the
// project modules' content roots that its input filter takes, and runs its indexer on each.
// Without the extension (or its extension point) the look-up finds nothing.
package com.intellij.util.indexing;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

public class FileBasedIndex {
    private static final Logger LOG = Logger.getInstance(FileBasedIndex.class);
    private static final FileBasedIndex INSTANCE = new FileBasedIndex();

    public interface InputFilter {
        boolean acceptInput(@NotNull VirtualFile file);
    }

    public static FileBasedIndex getInstance() {
        return INSTANCE;
    }

    /** Asks for the file to be indexed again: nothing is stored here (each look-up reads the files), so nothing is to do. */
    public void requestReindex(@NotNull VirtualFile file) {
    }

    @NotNull
    public <K, V> Collection<VirtualFile> getContainingFiles(@NotNull ID<K, V> indexId, @NotNull K dataKey,
                                                             @NotNull GlobalSearchScope filter) {
        Project project = filter.getProject();
        if (project == null) {
            return Collections.emptyList();
        }
        Set<VirtualFile> result = new LinkedHashSet<>();
        processIndexedFiles(indexId, project, filter, (file, keys) -> {
            if (keys.containsKey(dataKey)) {
                result.add(file);
            }
        });
        return result;
    }

    @NotNull
    public <K> Collection<K> getAllKeys(@NotNull ID<K, ?> indexId, @NotNull Project project) {
        Set<K> result = new LinkedHashSet<>();
        processIndexedFiles(indexId, project, null, (file, keys) -> result.addAll(keys.keySet()));
        return result;
    }

    @SuppressWarnings("unchecked")
    private <K> void processIndexedFiles(ID<K, ?> indexId, Project project, @Nullable GlobalSearchScope scope,
                                         BiConsumer<VirtualFile, Map<K, ?>> consumer) {
        ScalarIndexExtension<K> extension = null;
        if (ApplicationManager.getApplication().getExtensionArea().hasExtensionPoint(ScalarIndexExtension.EXTENSION_POINT_NAME)) {
            for (ScalarIndexExtension<?> candidate : ScalarIndexExtension.EXTENSION_POINT_NAME.getExtensionList()) {
                if (candidate.getName().equals(indexId)) {
                    extension = (ScalarIndexExtension<K>) candidate;
                }
            }
        }
        if (extension == null) {
            return;
        }
        InputFilter inputFilter = extension.getInputFilter();
        DataIndexer<K, Void, FileContent> indexer = extension.getIndexer();
        for (VirtualFile file : FilenameIndex.findFiles(project, scope, f -> !f.isDirectory() && inputFilter.acceptInput(f))) {
            try {
                consumer.accept(file, indexer.map(FileContentImpl.createByFile(file, project)));
            } catch (IOException e) {
                LOG.warn("Unable to read " + file.getPath() + " for index " + indexId, e);
            }
        }
    }
}
