/*
 * Builds an IntelliJ file-based index over XML files. Files are recognized as view-definition
 * files by their namespace, and for each one the index records string keys for every view's name,
 * entity name and entity class. Each key carries a one-letter prefix so the three kinds share one
 * key space. The platform calls map through getIndexer; map checks the namespace, then streams the
 * text through a NanoXml builder that appends keys to a list. Values are Void, so the index only
 * answers which files contain a key.
 */
package com.telsaria.studio.backend.view.indexing;

import com.telsaria.studio.backend.metadata.view.CubaViews;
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
import com.intellij.util.text.CharArrayUtil;
import com.intellij.util.xml.NanoXmlUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Acts as both the index extension and its own indexer, so getIndexer returns this instance; map
 * keeps no state between calls because it creates a fresh parser each time.
 */
public class ViewIndex extends ScalarIndexExtension<String> implements DataIndexer<String, Void, FileContent> {

    private static final Logger LOG = Logger.getInstance("#com.telsaria.studio.intellij.indexing.view.ViewIndex");

    @NotNull
    @Override
    public ID<String, Void> getName() {
        return NAME;
    }

    /**
     * Identifier under which the platform stores this index and by which callers query it through
     * FileBasedIndex.
     */
    public static final ID<String, Void> NAME = ID.create("telsaria.cuba.ViewIndex");

    /**
     * Serializes the String keys for on-disk storage.
     */
    private final EnumeratorStringDescriptor keyDescriptor = new EnumeratorStringDescriptor();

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

    /**
     * Limits indexing to files of the standard XML file type; the namespace check inside map
     * narrows this further.
     */
    private final FileBasedIndex.InputFilter inputFilter =
            new DefaultFileTypeSpecificInputFilter(StdFileTypes.XML);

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
     * The platform rebuilds stored index data when this number changes, so any change to key
     * format or parsing rules needs a new value.
     */
    @Override
    public int getVersion() {
        return 0;
    }

    /**
     * Prefixes keep view names, entity classes and entity names apart in one key space; for
     * example, a view named browse gives the key Nbrowse, and the static helpers below let lookups
     * build exactly the same keys.
     */
    private static final String NAME_PREFIX = "N";
    private static final String CLASS_PREFIX = "C";
    private static final String ENTITY_PREFIX = "E";

    public static String getViewNameKey(String viewName) {
        return NAME_PREFIX + viewName;
    }

    public static String getClassNameKey(String className) {
        return CLASS_PREFIX + className;
    }

    public static String getEntityNameKey(String entityName) {
        return ENTITY_PREFIX + entityName;
    }

    @NotNull
    @Override
    public Map<String, Void> map(@NotNull FileContent inputData) {
        // A null result means the file is not in the views namespace, so it contributes no keys at
        // all.
        List<String> viewDefinitions = searchViewDefinitions(inputData.getContentAsText().toString());
        if (viewDefinitions == null) {
            return Collections.emptyMap();
        }

        // Logged for every file in the views namespace, including those that yield no view keys.
        LOG.info("Found views in " + inputData.getFileName());

        Map<String, Void> map = new HashMap<>();
        // Empty differs from null here: the namespace matched but no element had a name plus an
        // entity or class.
        if (viewDefinitions.isEmpty()) {
            // keep view config files without views in the index under a per-file key
            map.put("<key of empty view config '" + inputData.getFile().toString() + "'>", null);
        } else {
            // Repeated keys, such as two views for the same entity, collapse into one map entry.
            for (String key : viewDefinitions) {
                map.put(key, null);
            }
        }

        return map;
    }

    @Nullable
    private List<String> searchViewDefinitions(String fileContentAsString) {

        if (!isCubaViewsFile(fileContentAsString)) {
            return null;
        }

        List<String> keys = new ArrayList<>(50);
        ViewFileKeyParser keyParser = new ViewFileKeyParser(keys);
        // Parsing is event-driven: the builder's callbacks append to keys each time an element's
        // attributes finish.
        NanoXmlUtil.parse(CharArrayUtil.readerFromCharSequence(fileContentAsString), keyParser);
        return keys.isEmpty() ? Collections.emptyList() : keys;
    }

    /**
     * True if the text contains the literal schema location or if the CubaViews namespace pattern
     * matches anywhere in it; both are text searches over the raw content, not XML parsing.
     */
    private boolean isCubaViewsFile(String xmlFileContent) {
        if (xmlFileContent.contains("http://www.telsaria.com/schema/cuba/view.xsd")) {
            return true;
        }
        if (CubaViews.NAMESPACE_PATTERN.matcher(xmlFileContent).find()) {
            return true;
        }
        return false;
    }

    /**
     * Holds the attributes of one element at a time; the fields are cleared after each element's
     * attributes are processed, so sibling or nested view elements never share values.
     */
    private static class ViewFileKeyParser extends NanoXmlUtil.IXMLBuilderAdapter {

        private final List<String> keys;

        private boolean isView;
        private String viewName;
        private String entityName;
        private String entityClass;

        public ViewFileKeyParser(List<String> keys) {
            this.keys = keys;
            this.isView = false;
        }

        @Override
        public void startElement(String name, String nsPrefix, String nsURI, String systemID, int lineNr) {
            // Only elements named view are tracked; attributes of any other element are ignored by
            // addAttribute.
            if ("view".equals(name)) {
                isView = true;
            }
        }

        @Override
        public void addAttribute(String key, String nsPrefix, String nsURI, String value, String type) {
            // Null or empty values count as absent, so name="" does not supply a view name.
            if (!isView || value == null || value.isEmpty()) {
                return;
            }
            if ("name".equals(key)) {
                this.viewName = value;
            } else if ("class".equals(key)) {
                this.entityClass = value;
            } else if ("entity".equals(key)) {
                this.entityName = value;
            }

        }

        @Override
        public void elementAttributesProcessed(String name, String nsPrefix, String nsURI) {
            // A view needs a name plus an entity name or entity class; e.g. name=browse with
            // class=x.User yields Nbrowse and Cx.User, while a name alone yields nothing.
            if (!isView || viewName == null || (entityName == null && entityClass == null)) {
                isView = false;
                viewName = entityName = entityClass = null;
                return;
            }

            keys.add(ViewIndex.getViewNameKey(viewName));
            if (entityName != null) {
                keys.add(ViewIndex.getEntityNameKey(entityName));
            }
            if (entityClass != null) {
                keys.add(ViewIndex.getClassNameKey(entityClass));
            }

            isView = false;
            viewName = entityName = entityClass = null;
        }
    }
}
