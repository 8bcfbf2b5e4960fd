/*
 * Builds a file-based index over XML files that maps each entity class listed in a metadata or
 * persistence descriptor to a prefixed key, so the files holding a class can be found by its name.
 * map reads the file text, and searchEntityDefinitions skips files that mention neither namespace
 * string, then runs EntityFileKeyParser to collect the text of every class element. Each key is
 * the class name preceded by M_ or P_, built the same way as getMetadataKey and getPersistenceKey,
 * which lookups must use to match. The class acts both as the index extension and as its own
 * indexer.
 */
package com.telsaria.studio.backend.ed.indexing;

import com.telsaria.studio.backend.Studio;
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

import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public class EntityRegisterFileIndex extends ScalarIndexExtension<String>
        implements DataIndexer<String, Void, FileContent> {

    /**
     * Files whose text contains this string anywhere count as metadata descriptors; the check is a
     * plain substring test, not namespace-aware parsing.
     */
    public static final String  METADATA_NAMESPACE = "http://schemas.telsaria.com/cuba/metadata.xsd";
    /**
     * Same substring test for persistence descriptors; a file containing both strings is treated
     * as metadata.
     */
    public static final String PERSISTENCE_NAMESPACE = "http://java.sun.com/xml/ns/persistence";

    /**
     * Index identifier shared with the search code, which reads keys and files back through it.
     */
    public static final ID<String, Void> NAME = ID.create(Studio.getIndexName("cuba.EntityRegisterFileIndex"));
    private static final Logger LOG = Logger.getInstance(EntityRegisterFileIndex.class);

    /**
     * The prefixes keep the two descriptor kinds apart, so one class listed in both kinds of file
     * yields two keys, e.g. P_com.a.Foo and M_com.a.Foo.
     */
    private static final String PERSISTENCE_XML_PREFIX = "P_";
    private static final String METADATA_XML_PREFIX = "M_";

    private static final String CLASS_TAG = "class";

    private final EnumeratorStringDescriptor keyDescriptor = new EnumeratorStringDescriptor();
    private final FileBasedIndex.InputFilter inputFilter = new DefaultFileTypeSpecificInputFilter(StdFileTypes.XML);

    public static String getMetadataKey(String fqn) {
        return METADATA_XML_PREFIX + fqn;
    }

    public static String getPersistenceKey(String fqn) {
        return PERSISTENCE_XML_PREFIX + fqn;
    }

    /**
     * Returns an empty map for files of neither kind, so they add nothing. A descriptor with no
     * class entries still gets one key naming the file, which lets enumeration by getAllKeys reach
     * it; any other descriptor gets one key per listed class, with repeats collapsing in the map.
     */
    @Override
    @NotNull
    public Map<String, Void> map(@NotNull FileContent content) {
        String contentAsText = content.getContentAsText().toString();
        List<String> keys = searchEntityDefinitions(contentAsText);
        if (keys == null) {
            return Collections.emptyMap();
        }

        LOG.info("Found entity registrations in " + content.getFileName());

        Map<String, Void> index = new HashMap<>();
        if (keys.isEmpty()) {
            // The placeholder embeds the file's path, so each empty descriptor gets its own key,
            // and it cannot collide with a real key because it lacks the M_ or P_ prefix.
            index.put("<key of empty entity registration config '" + content.getFile().toString() + "'>", null);
        } else {
            for (String key : keys) {
                index.put(key, null);
            }
        }
        return index;
    }

    /**
     * Returns null when neither namespace string occurs, an empty list when parsing found no class
     * text, and otherwise the prefixed keys in document order.
     */
    private List<String> searchEntityDefinitions(String contentAsText) {
        boolean metadataFlag = contentAsText.contains(METADATA_NAMESPACE);
        boolean persistenceFlag = contentAsText.contains(PERSISTENCE_NAMESPACE);

        if (!metadataFlag && !persistenceFlag) {
            return null;
        }

        List<String> keys = new ArrayList<>(50);
        EntityRegisterFileIndex.EntityFileKeyParser parser = new EntityRegisterFileIndex.EntityFileKeyParser(keys);
        // The parser appends to keys as callbacks arrive; the list is read only after parse
        // returns.
        NanoXmlUtil.parse(new java.io.StringReader(contentAsText), parser);

        if (keys.isEmpty()) {
            return Collections.emptyList();
        }

        // Metadata wins when both namespaces are present, so every key gets M_, e.g. com.a.Foo
        // becomes M_com.a.Foo.
        String prefix = metadataFlag ? METADATA_XML_PREFIX : PERSISTENCE_XML_PREFIX;
        return StreamEx.of(keys).map(key -> prefix + key).toList();
    }

    @Override
    @NotNull
    public ID<String, Void> getName() {
        return NAME;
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
     * Stored index data is reused while this number stays the same, so any change to how keys are
     * produced needs a higher value to force reindexing.
     */
    public int getVersion() {
        return 0;
    }

    /**
     * Tracks whether parsing is inside a class element and copies that element's text into the
     * shared key list.
     */
    static class EntityFileKeyParser extends NanoXmlUtil.IXMLBuilderAdapter {

        private boolean isEntity;
        private final List<String> keys;


        public EntityFileKeyParser(List<String> entityNames) {
            this.keys = entityNames;
            this.isEntity = false;
        }

        /**
         * Matches on the tag name only, so class elements in any namespace and at any depth count.
         */
        public void startElement(String name, String nsPrefix, String nsURI, String systemID, int lineNr) {
            if (CLASS_TAG.equals(name)) {
                this.isEntity = true;
            }
        }

        /**
         * Any closing tag clears the flag, so in <class>A<b/>B</class> only A is captured; the
         * flag is already off when B arrives.
         */
        public void endElement(String name, String nsPrefix, String nsURI) {
            this.isEntity = false;
        }

        /**
         * The reader is drained fully so the text block becomes one key; the override declares no
         * checked exceptions, so a read failure is rethrown unchecked.
         */
        public void addPCData(Reader reader, String systemID, int lineNr) {
            if (isEntity) {
                // The text is taken as read, without trimming, so surrounding whitespace becomes
                // part of the key.
                // kotlin-compiler's StreamUtil has no readTextFrom: the reader is copied out as is.
                java.io.StringWriter text = new java.io.StringWriter();
                try {
                    reader.transferTo(text);
                } catch (java.io.IOException e) {
                    throw new java.io.UncheckedIOException(e);
                }
                String className = text.toString();
                keys.add(className);
            }
        }
    }
}
