/*
 * Builds an IntelliJ file-based index whose keys are the application property names used in each
 * file, with no stored values, so a lookup by name finds the files that use it. The class is its
 * own indexer and input filter: acceptInput decides which files reach map, and map picks searchers
 * by file type. Java files run both the config-interface and AppContext searchers and merge their
 * lists, properties files run the placeholder searcher, and XML files run the Spring placeholder
 * searcher.
 */
package com.telsaria.studio.intellij.indexing.properties;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.StdFileTypes;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.FileBasedIndex.InputFilter;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.indexing.ScalarIndexExtension;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class AppPropertyUsageIndex extends ScalarIndexExtension<String> implements DataIndexer<String, Void, FileContent>, InputFilter {
    /**
     * Index identifier that queries against this index must use.
     */
    public static final ID<String, Void> NAME = ID.create("telsaria.cuba.AppPropertyUsageIndex");
    private final EnumeratorStringDescriptor keyDescriptor = new EnumeratorStringDescriptor();
    private final PropertyUsageSearcher configInterfaceSearcher = new JavaPropertyUsageSearch();
    private final PropertyUsageSearcher appContextSearcher = new AppContextGetPropertyCallSearch();
    private final PropertyUsageSearcher springPlaceholderSearcher = new SpringAttributePlaceholderSearch();
    private final PropertyUsageSearcher propsPlaceholderSearcher = new PropertiesPlaceholderSearch();
    private static final Logger LOG = Logger.getInstance("#com.telsaria.studio.intellij.indexing.properties.AppPropertyUsageIndex");

    @NotNull
    @Override
    public ID<String, Void> getName() {
        return NAME;
    }

    @NotNull
    @Override
    public Map<String, Void> map(@NotNull FileContent inputData) {
        // Stays empty for any other file type, which yields an empty map.
        List<String> foundProperties = Collections.emptyList();
        String fileContent = asString(inputData);

        FileType fileType = inputData.getFileType();
        if (fileType == StdFileTypes.JAVA) {
            // Each Java searcher returns either an empty list or a new list of its own, so the
            // merge may append into the first one.
            foundProperties = leanMergeCollections(
                    configInterfaceSearcher.findPropertyUsages(fileContent),
                    appContextSearcher.findPropertyUsages(fileContent)
            );
        } else if (fileType == StdFileTypes.PROPERTIES) {
            foundProperties = propsPlaceholderSearcher.findPropertyUsages(fileContent);
        } else if (inputData.getFileName().endsWith(".xml")) {
            foundProperties = springPlaceholderSearcher.findPropertyUsages(fileContent);
        }

        if (foundProperties.isEmpty()) {
            return Collections.emptyMap();
        }

        LOG.info("Found some propeties in " + inputData.getFileName());
        // Keys go into a map with null values, so a name found several times in one file is stored
        // once.
        Map<String, Void> result = new HashMap<>();
        for (String key : foundProperties) {
            result.put(key, null);
        }
        return result;
    }

    /**
     * Returns whichever list is non-empty, without copying it; only when both have entries are the
     * second list's items appended to the first, which is mutated and returned.
     */
    private List<String> leanMergeCollections(List<String> first, List<String> second) {
        if (second.isEmpty()) {
            return first;
        }
        if (first.isEmpty()) {
            return second;
        }

        first.addAll(second);
        return first;
    }

    private String asString(FileContent inputData) {
        return inputData.getContentAsText().toString();
    }

    @NotNull
    @Override
    public DataIndexer<String, Void, FileContent> getIndexer() {
        return this;
    }

    @NotNull
    @Override
    public KeyDescriptor<String> getKeyDescriptor() {
        return keyDescriptor;
    }

    @NotNull
    @Override
    public InputFilter getInputFilter() {
        return this;
    }

    @Override
    public boolean acceptInput(@NotNull VirtualFile file) {
        FileType fileType = file.getFileType();
        // Properties files whose names start with "messages" are rejected; other properties files,
        // Java files and files with the extension "xml" are accepted.
        if (fileType == StdFileTypes.PROPERTIES && !file.getName().startsWith("messages")) return true;
        if (fileType == StdFileTypes.JAVA) return true;
        return "xml".equals(file.getExtension());
    }

    @Override
    public boolean dependsOnFileContent() {
        return true;
    }

    @Override
    public int getVersion() {
        // Raise this number when map's output changes, so the platform discards and rebuilds the
        // stored index data.
        return 1;
    }

    public interface PropertyUsageSearcher {

        @NotNull
        List<String> findPropertyUsages(String fileContent);
    }
}
