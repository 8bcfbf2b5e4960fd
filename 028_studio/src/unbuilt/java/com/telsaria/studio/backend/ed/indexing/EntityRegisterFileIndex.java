/*
 * Builds a file-based index over XML files that turns each persistence or metadata config into
 * string keys, one per class name found in its class elements. Each key carries a prefix that
 * marks the kind of file, so a single index can answer both kinds of lookup. The platform calls
 * map for each XML file. That method uses searchEntityDefinitions, which runs the nested SAX-style
 * parser over the text and gathers the class names. Map values are Void, so only the presence of a
 * key matters.
 */
package com.telsaria.studio.backend.ed.indexing;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileTypes.StdFileTypes;
import com.intellij.openapi.util.io.StreamUtil;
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

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

/**
 * Index Class for XML-type persistence.xml && metadata.xml as FileBasedIndexExtension
 *
 */
public class EntityRegisterFileIndex extends ScalarIndexExtension<String> implements DataIndexer<String, Void, FileContent> {

    /**
     * The file kind is chosen by a plain substring check for these namespace strings anywhere in
     * the text, not by the XML root element.
     */
    public static final String METADATA_NAMESPACE = "http://schemas.telsaria.com/cuba/metadata.xsd";
    public static final String PERSISTENCE_NAMESPACE = "http://java.sun.com/xml/ns/persistence";

    public final static ID<String, Void> NAME = ID.create("telsaria.cuba.EntityRegisterFileIndex");

    private static final Logger LOG = Logger.getInstance(EntityRegisterFileIndex.class);

    /**
     * Prefixes keep class names from the two file kinds apart, so the same class registered in
     * both yields two different keys.
     */
    private static final String PERSISTENCE_XML_PREFIX = "P_";
    private static final String METADATA_XML_PREFIX = "M_";

    private static final String CLASS_TAG = "class";

    /**
     * Turns String keys into the stored form the index uses.
     */
    private final EnumeratorStringDescriptor keyDescriptor = new EnumeratorStringDescriptor();
    /**
     * Only files of the XML file type are ever passed to map.
     */
    private final FileBasedIndex.InputFilter inputFilter = new DefaultFileTypeSpecificInputFilter(StdFileTypes.XML);

    /**
     * Lookups must build keys through these helpers so they match the prefixing done in
     * searchEntityDefinitions.
     */
    public static String getMetadataKey(String key) {
        return METADATA_XML_PREFIX + key;
    }

    public static String getPersistenceKey(String key) {
        return PERSISTENCE_XML_PREFIX + key;
    }

    @NotNull
    @Override
    public Map<String, Void> map(@NotNull final FileContent inputData) {
        // The whole file is read as text here, which is why dependsOnFileContent returns true.
        String source = inputData.getContentAsText().toString();
        List<String> entities = searchEntityDefinitions(source);
        // A null result means neither namespace was found, so the file contributes no keys and
        // stays out of the index.
        if (entities == null) {
            return Collections.emptyMap();
        }
        LOG.info("Found entity registrations in " + inputData.getFileName());
        Map<String, Void> entries = new HashMap<>();
        // A config with no class entries still gets one key built from its path, so iterating over
        // all keys in getAllConfigs can still reach that file.
        if (entities.isEmpty()) {
            entries.put("<key of empty entity registration config '" + inputData.getFile().toString() + "'>", null);
        } else {
            for (String entityName : entities) {
                entries.put(entityName, null);
            }
        }
        return entries;
    }

    private List<String> searchEntityDefinitions(String source) {
        boolean isMetadata = source.contains(METADATA_NAMESPACE);
        boolean isPersistence = source.contains(PERSISTENCE_NAMESPACE);

        // The null return is distinct from an empty list and tells map to skip the file entirely.
        if (!isMetadata && !isPersistence)
            return null;

        List<String> entityNames = new ArrayList<>(50);
        EntityFileKeyParser parser = new EntityFileKeyParser(entityNames);
        NanoXmlUtil.parse(CharArrayUtil.readerFromCharSequence(source), parser);
        if (entityNames.isEmpty()) {
            return Collections.emptyList();
        }

        // If both namespace strings appear, the metadata prefix wins. For example, a metadata file
        // with a class element holding com.acme.Order produces the key "M_com.acme.Order".
        String prexif = isMetadata ? METADATA_XML_PREFIX : PERSISTENCE_XML_PREFIX;
        return StreamEx.of(entityNames).map(k -> prexif + k).toList();

    }

    @NotNull
    @Override
    public ID<String, Void> getName() {
        return NAME;
    }


    @NotNull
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

    @Override
    public int getVersion() {
        // The stored index is rebuilt only when this number changes, so it must be raised whenever
        // the key format or parsing changes.
        return 0;
    }

    /**
     * Collects the character data that follows the opening of any element named "class", adding
     * each read text as a key.
     */
    static class EntityFileKeyParser extends NanoXmlUtil.IXMLBuilderAdapter {

        private boolean isEntity;
        private final List<String> keys;


        public EntityFileKeyParser(List<String> entityNames) {
            this.keys = entityNames;
            this.isEntity = false;
        }

        public void startElement(String name, String nsPrefix, String nsURI, String systemID, int lineNr) {
            if (CLASS_TAG.equals(name)) {
                // The flag stays set until the next end tag of any element, so text is only taken
                // between a class start tag and that end tag.
                this.isEntity = true;
            }
        }

        public void endElement(String name, String nsPrefix, String nsURI) {
            this.isEntity = false;
        }

        public void addPCData(Reader reader, String systemID, int lineNr) {
            if (isEntity) {
                try {
                    String className = StreamUtil.readTextFrom(reader);
                    keys.add(className);
                } catch (IOException e) {
                    // If the text cannot be read, the entry is dropped with a warning, and parsing
                    // of the remaining elements goes on.
                    LOG.warn(e);
                }
            }
        }
    }
}
