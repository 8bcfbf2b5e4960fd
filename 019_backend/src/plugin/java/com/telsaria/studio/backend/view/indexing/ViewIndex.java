/*
 * A file-based index over XML files that keys each views file by the names, entity names and
 * entity classes of its view elements. map first checks the text for the schema URL or the
 * CubaViews namespace pattern. It then parses matching files with ViewFileKeyParser, which
 * collects prefixed keys into a list. Files that are not views files map to no keys. A views file
 * with no qualifying view gets one placeholder key built from its path, so it still appears in the
 * index.
 */
package com.telsaria.studio.backend.view.indexing;

import com.telsaria.studio.backend.Studio;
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
import com.intellij.util.xml.NanoXmlUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ViewIndex extends ScalarIndexExtension<String> implements DataIndexer<String, Void, FileContent> {

    private static final Logger LOG = Logger.getInstance("#com.telsaria.studio.intellij.indexing.view.ViewIndex");

    public static final ID<String, Void> NAME = ID.create(Studio.getIndexName("cuba.ViewIndex"));

    /**
     * The one-letter prefixes keep the three key kinds apart in one key space. A view named
     * "_local" for entity "sales$Order" yields "N_local" and "Esales$Order".
     */
    private static final String NAME_PREFIX = "N";
    private static final String CLASS_PREFIX = "C";
    private static final String ENTITY_PREFIX = "E";

    private final EnumeratorStringDescriptor keyDescriptor = new EnumeratorStringDescriptor();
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
     * The platform rebuilds a file-based index when this number changes, so stored keys built in
     * an older format persist until it is raised.
     */
    @Override
    public int getVersion() {
        return 0;
    }

    @NotNull
    @Override
    public Map<String, Void> map(@NotNull FileContent inputData) {
        // null means the text is not a views file; an empty list means it is a views file but has
        // no qualifying view.
        List<String> result = searchViewDefinitions(inputData.getContentAsText().toString());
        if (result == null) {
            return Collections.emptyMap();
        }
        LOG.info("Found views in " + inputData.getFileName());

        Map<String, Void> map = new HashMap<>();
        if (result.isEmpty()) {
            // Built from the file's path, so each empty views file gets its own key and still has
            // at least one index entry.
            String nullKey = "<key of empty view config '" + inputData.getFile().toString() + "'>";
            map.put(nullKey, null);
        } else {
            for (String key : result) {
                map.put(key, null);
            }
        }

        return map;
    }

    @Nullable
    private List<String> searchViewDefinitions(String input) {
        if (!isCubaViewsFile(input)) {
            return null;
        }

        List<String> result = new ArrayList<>(50);
        ViewFileKeyParser parser = new ViewFileKeyParser(result);
        NanoXmlUtil.parse(new java.io.StringReader(input), parser);
        // Returns an empty list rather than null, which map uses to tell an empty views file from
        // an unrelated XML file.
        return result.isEmpty() ? Collections.<String>emptyList() : result;
    }

    private boolean isCubaViewsFile(String input) {
        // A plain substring test, so any XML text containing this URL counts as a views file.
        if (input.contains("http://www.telsaria.com/schema/cuba/view.xsd")) {
            return true;
        }

        if (CubaViews.NAMESPACE_PATTERN.matcher(input).find()) {
            return true;
        }

        return false;
    }

    public static String getViewNameKey(String viewName) {
        return NAME_PREFIX + viewName;
    }

    public static String getClassNameKey(String className) {
        return CLASS_PREFIX + className;
    }

    public static String getEntityNameKey(String entityName) {
        return ENTITY_PREFIX + entityName;
    }

    /**
     * startElement raises isView for any element named "view". addAttribute records name, class
     * and entity only while isView is raised. elementAttributesProcessed emits keys and resets all
     * state after every element, so child elements never inherit a view's attributes.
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
            if ("view".equals(name)) {
                isView = true;
            }
        }

        @Override
        public void addAttribute(String key, String nsPrefix, String nsURI, String value, String type) {
            // Empty attribute values are dropped, so name="" is treated the same as no name.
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
            // A view needs a name plus at least one of entity or class. Otherwise it adds no keys
            // and only resets the state.
            if (!isView || viewName == null || (entityName == null && entityClass == null)) {
                isView = false;
                viewName = entityName = entityClass = null;
                return;
            }

            // The name key comes first, followed by an entity key, a class key, or both.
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
