/*
 * Builds an IntelliJ file-based index over XML files that marks screen descriptors. A file
 * recognized as a new-style descriptor is stored under the single constant key, while a legacy
 * descriptor is stored under the controller class named by its window element. The platform calls
 * map for each XML file; map tests the text with the CubaWindows checks and, for legacy files,
 * streams it through a NanoXml builder to read that class. Values are Void, so each file
 * contributes only a set of keys, and a file that matches neither check, or whose parse fails,
 * contributes none.
 */
package com.telsaria.studio.intellij.indexing;

import com.telsaria.studio.backend.metadata.CubaWindows;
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

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Index for CUBA descriptor files: new-style descriptors are indexed under {@link #KEY},
 * legacy descriptors under their controller class.
 */
public class DescriptorClassIndex extends ScalarIndexExtension<String>
        implements DataIndexer<String, Void, FileContent> {

    private static final Logger LOGGER = Logger.getInstance(DescriptorClassIndex.class);

    /**
     * Identifier under which the platform stores and queries this index; lookups elsewhere must
     * use the same ID.
     */
    @NotNull
    public static final ID<String, Void> NAME = ID.create("telsaria.DescriptorClassIndex");

    /**
     * Shared key for every new-style descriptor, so all of them can be found with one lookup
     * whatever their content.
     */
    public static final String KEY = "Cuba 7+ Descriptor";

    private final EnumeratorStringDescriptor keyDescriptor = new EnumeratorStringDescriptor();

    /**
     * Limits indexing to files of the standard XML file type, so map is not called for other
     * files.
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
     * The platform rebuilds stored data when this number changes, so it must be raised whenever
     * the keys produced by map change.
     */
    @Override
    public int getVersion() {
        return 0;
    }

    @NotNull
    @Override
    public Map<String, Void> map(@NotNull FileContent inputData) {
        // The new-style test runs first, so a text that would pass both checks is indexed only
        // under the shared key. Example: a new-style file maps to {KEY=null}, and a legacy file
        // whose window element has class="a.b.C" maps to {a.b.C=null}.
        if (CubaWindows.looksLikeNewDescriptorFile(inputData.getContentAsText().toString()))
            return Collections.singletonMap(KEY, null);
        else if (CubaWindows.looksLikeLegacyDescriptorFile(inputData.getContentAsText().toString())) {
            String descriptorClass = null;
            // A parse failure is swallowed so that one malformed file yields no keys instead of
            // aborting indexing.
            try {
                descriptorClass = getControllerClass(inputData.getContentAsText().toString());
            } catch (Exception e) {
                // not parsable XML
            }

            // A legacy descriptor with no class attribute found on a window element yields no key.
            if (descriptorClass != null) {
                return Collections.singletonMap(descriptorClass, null);
            }
        }

        return Collections.emptyMap();
    }

    /**
     * Repeats the legacy check so callers outside map can pass any XML text; returns null when
     * that check fails or no class value was captured.
     */
    @Nullable
    public String getControllerClass(String xml) {
        if (CubaWindows.looksLikeLegacyDescriptorFile(xml)) {
            DescriptorClassParser descriptorClassParser = new DescriptorClassParser();
            NanoXmlUtil.parse(new java.io.StringReader(xml), descriptorClassParser);

            if (descriptorClassParser.getDescriptorClass() != null)
                return descriptorClassParser.getDescriptorClass();
        }
        return null;
    }

    /**
     * Picks the "class" attribute of the "window" element.
     */
    private static class DescriptorClassParser extends NanoXmlUtil.IXMLBuilderAdapter {

        private boolean isWindowTag;

        private String descriptorClass;

        @Override
        public void startElement(final String name, final String nsPrefix, final String nsURI, final String version, final int startLocation) {
            if ("window".equals(name)) {
                isWindowTag = true;
            }
        }

        @Override
        public void addAttribute(final String key, final String nsPrefix, final String nsURI, final String value, final String attrType) {
            if (isWindowTag && key.equals("class")) {
                // Clearing the flag stops later attributes from being taken. If another window
                // element with a class attribute appears later in the text, its value replaces
                // this one.
                descriptorClass = value;
                isWindowTag = false;
            }
        }

        @Override
        public void endElement(final String name, final String nsPrefix, final String nsURI) {
            // Any element end clears the flag, so it cannot stay raised past the first closing
            // tag.
            isWindowTag = false;
        }

        public String getDescriptorClass() {
            return descriptorClass;
        }
    }
}
