/*
 * Builds a file-based index whose keys are the id attributes of menu and item elements in XML menu
 * files, with no values attached. map first checks the raw text for a fixed schema location string
 * or CubaMenus.NAMESPACE_PATTERN, then streams the text through MenuFileKeyParser, which fills a
 * list that becomes the key set. Files failing either test contribute no keys, so a lookup by key
 * finds only menu files that declare at least one id.
 */
package com.telsaria.studio.intellij.indexing.menu;

import com.telsaria.studio.intellij.metadata.menu.CubaMenus;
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
 * Index of menu items
 */
public class MenuIndex extends ScalarIndexExtension<String>
        implements DataIndexer<String, Void, FileContent> {

    private static final Logger LOG = Logger.getInstance("#com.telsaria.studio.intellij.indexing.menu.MenuIndex");

    /**
     * Index identifier shared with MenuSearchImpl, which reads keys and their files through it.
     */
    public static final ID<String, Void> NAME = ID.create("telsaria.cuba.MenuIndex");

    private final EnumeratorStringDescriptor keyDescriptor = new EnumeratorStringDescriptor();

    /**
     * Only XML files are fed to map.
     */
    private final FileBasedIndex.InputFilter inputFilter = new DefaultFileTypeSpecificInputFilter(
            StdFileTypes.XML
    );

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

    @Override
    public int getVersion() {
        // The platform keeps stored index data while this number is unchanged, so any change to
        // what map emits needs a higher version to force reindexing.
        return 0;
    }

    @NotNull
    @Override
    public Map<String, Void> map(@NotNull FileContent inputData) {
        // searchMenuItems returns null both for non-menu files and for menu files without ids;
        // both cases become an empty map.
        final List<String> list = searchMenuItems(inputData.getContentAsText().toString());
        if (list == null) {
            return Collections.emptyMap();
        }
        LOG.info("Found menu items in " + inputData.getFileName());

        // Duplicate ids in one file collapse into a single key, so two items with id orders give
        // the one key orders.
        final Map<String, Void> map = new HashMap<>();
        for (String item : list) {
            map.put(item, null);
        }
        return map;
    }

    private List<String> searchMenuItems(String content) {
        if (!isCubaMenuFile(content)) {
            return null;
        }

        final List<String> list = new ArrayList<>(50);
        final NanoXmlUtil.IXMLBuilderAdapter collector = new MenuFileKeyParser(list);
        NanoXmlUtil.parse(new java.io.StringReader(content), collector);

        // An empty list is turned into null so that the single null check in map covers it.
        return list.isEmpty() ? null : list;
    }

    private boolean isCubaMenuFile(String content){
        if (content.contains("http://www.telsaria.com/schema/cuba/gui/menu-config.xsd")) {
            return true;
        }
        // The plain substring test runs first; the pattern is consulted only when it fails.
        return CubaMenus.NAMESPACE_PATTERN.matcher(content).find();
    }

    /**
     * Collects ids of menu and item elements, skipping separators
     */
    private static class MenuFileKeyParser extends NanoXmlUtil.IXMLBuilderAdapter {

        private final List<String> keys;
        /**
         * State carried between parser callbacks: startElement sets the flag, addAttribute records
         * the id, and elementAttributesProcessed adds it to keys and clears both.
         */
        private boolean isMenuOrItem;
        private String id;

        public MenuFileKeyParser(List<String> keys) {
            this.keys = keys;
        }

        @Override
        public void startElement(String name, String nsPrefix, String nsURI, String systemID, int lineNr) {
            if ("menu".equals(name) || "item".equals(name)) {
                isMenuOrItem = true;
            }
        }

        @Override
        public void addAttribute(String key, String nsPrefix, String nsURI, String value, String type) {
            if (isMenuOrItem) {
                if (value == null || value.isEmpty()) {
                    return;
                }
                // An id of - marks a separator, so an item with id - yields no key while an item
                // with id orders yields orders.
                if ("id".equals(key) && !"-".equals(value)) {
                    id = value;
                }
            }
        }

        @Override
        public void elementAttributesProcessed(String name, String nsPrefix, String nsURI) {
            // The flag and id are cleared only here, after an id has been added.
            if (isMenuOrItem && id != null) {
                keys.add(id);

                isMenuOrItem = false;
                id = null;
            }
        }
    }
}
