/*
 * Builds an IntelliJ file-based index whose keys are the id attributes of category and permission
 * elements in XML files that pass a text screen for permission configs; no values are stored. The
 * platform passes each XML file's content to map, which checks the raw text first. It then streams
 * the text through NanoXmlUtil, with PermissionFileKeyParser appending ids to a list that becomes
 * the key set. A lookup only tells which files hold an id, so callers reread those files to find
 * the element itself.
 */
package com.telsaria.studio.intellij.indexing.permission;

import com.telsaria.studio.intellij.metadata.permissions.CubaPermissions;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileTypes.StdFileTypes;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.DefaultFileTypeSpecificInputFilter;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.indexing.ScalarIndexExtension;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;
import com.intellij.util.xml.NanoXmlUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Serves as its own indexer, so getIndexer returns this same instance.
 */
public class PermissionIndex extends ScalarIndexExtension<String> implements DataIndexer<String, Void, FileContent> {

    private static final Logger LOG = Logger.getInstance(PermissionIndex.class);

    /**
     * Identifier under which the index is registered and queried, for example by
     * getContainingFiles in the search service.
     */
    public static final ID<String, Void> NAME = ID.create("telsaria.cuba.PermissionIndex");

    private final EnumeratorStringDescriptor keyDescriptor = new EnumeratorStringDescriptor();
    /**
     * Only files of the standard XML file type are ever passed to map.
     */
    private final FileBasedIndex.InputFilter inputFilter = new DefaultFileTypeSpecificInputFilter(StdFileTypes.XML);

    @NotNull
    @Override
    public ID<String, Void> getName() {
        return NAME;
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
    public FileBasedIndex.InputFilter getInputFilter() {
        return inputFilter;
    }

    @Override
    public boolean dependsOnFileContent() {
        return true;
    }

    /**
     * Stored keys are reused while this number stays the same, so any change to what map produces
     * needs a higher number to force files to be reindexed.
     */
    @Override
    public int getVersion() {
        return 1;
    }

    @NotNull
    @Override
    public Map<String, Void> map(@NotNull FileContent inputData) {
        // Files that fail the text screen and files with no usable ids both come back as null
        // here, and both index to no keys.
        List<String> permissions = searchPermissions(inputData.getContentAsText().toString());

        if (permissions == null) {
            return Collections.emptyMap();
        }

        LOG.info("Found permissions in " + inputData.getFileName());

        // Only keys matter, so a repeated id, such as the same id on a category and a permission,
        // collapses to one entry.
        Map<String, Void> map = new HashMap<>();
        for (String permission : permissions) {
            map.put(permission, null);
        }

        return map;
    }

    private List<String> searchPermissions(String text) {
        if (!isCubaPermissionsFile(text)) {
            return null;
        }

        List<String> result = new ArrayList<>(50);
        PermissionFileKeyParser parser = new PermissionFileKeyParser(result);
        NanoXmlUtil.parse(new java.io.StringReader(text), parser);

        // An empty list is turned into null so that map takes the same empty path as it does for a
        // non-permission file.
        return result.isEmpty() ? null : result;
    }

    /**
     * A substring and regex check on the raw text runs before any XML parsing. A file can pass it
     * and still hold no ids, in which case the parser simply collects nothing.
     */
    private boolean isCubaPermissionsFile(String text) {
        if (text.contains("permission-config")) {
            return true;
        }
        if (CubaPermissions.NAMESPACE_PATTERN.matcher(text).find()) {
            return true;
        }
        return false;
    }

    /**
     * Collects the "id" attribute values of category and permission elements.
     */
    static class PermissionFileKeyParser extends NanoXmlUtil.IXMLBuilderAdapter {
        private final List<String> keys;
        /**
         * Set by startElement and cleared once the element's attributes are done, so it covers
         * only the element being opened and not its children.
         */
        private boolean isCategoryOrPermission;
        private String id;

        public PermissionFileKeyParser(List<String> keys) {
            this.keys = keys;
        }

        @Override
        public void startElement(String name, String nsPrefix, String nsURI, String systemID, int lineNr) {
            if ("category".equals(name) || "permission".equals(name)) {
                isCategoryOrPermission = true;
            }
        }

        @Override
        public void addAttribute(String key, String nsPrefix, String nsURI, String value, String type) {
            // Empty attribute values are skipped, and if one element repeats id, the last
            // non-empty value wins.
            if (isCategoryOrPermission && value != null && !value.isEmpty()) {
                if ("id".equals(key)) {
                    id = value;
                }
            }
        }

        @Override
        public void elementAttributesProcessed(String name, String nsPrefix, String nsURI) {
            // Example: <permission id="x"/> adds x, while <category name="y"/> with no id adds
            // nothing but still resets the state for the next element.
            if (isCategoryOrPermission && id != null) {
                keys.add(id);
            }
            isCategoryOrPermission = false;
            id = null;
        }
    }
}
