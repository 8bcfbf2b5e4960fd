/*
 * Declares a content-dependent file index over XML files that stores keys only, with no values,
 * for files holding screen registrations. map first checks the text for the screen-config schema.
 * A matching file is parsed with ScreenFileKeyParser, and every collected key is stored. Keys are
 * prefixed "A" for aliases and "P" for template paths. The parser builds them through getAliasKey
 * and getPathKey, so stored keys and lookup keys share one format. The class serves as its own
 * indexer.
 */
package com.telsaria.studio.intellij.indexing.screen;

import com.telsaria.studio.intellij.metadata.screen.CubaScreens;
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

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ScreenIndex extends ScalarIndexExtension<String> implements DataIndexer<String, Void, FileContent> {
    private static final Logger LOG = Logger.getInstance("#com.telsaria.studio.intellij.indexing.screen.ScreenIndex");

    public static final ID<String, Void> NAME = ID.create("telsaria.cuba.ScreenIndex");
    /**
     * The prefixes keep both kinds apart in one key space: alias "main" becomes "Amain", and path
     * "a/b.xml" becomes "Pa/b.xml".
     */
    private static final String ALIAS_PREFIX = "A";
    private static final String PATH_PREFIX = "P";

    private final EnumeratorStringDescriptor keyDescriptor = new EnumeratorStringDescriptor();

    /**
     * Only XML files are offered to map; other file types never reach the parser.
     */
    private final FileBasedIndex.InputFilter inputFilter = new DefaultFileTypeSpecificInputFilter(StdFileTypes.XML);

    @Override
    @NotNull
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
        // The platform discards and rebuilds stored index data when this number changes, so it
        // must be raised whenever key format or parsing changes.
        return 0;
    }

    @NotNull
    @Override
    public Map<String, Void> map(@NotNull FileContent inputData) {
        // There are three outcomes. A null list means the file is not a screens file, and no keys
        // are stored. An empty list means a screens file with no complete screen; it stores the
        // single empty-string key. Otherwise each collected key is stored with a null value.
        List<String> screenNames = searchScreenDefinitions(inputData.getContentAsText().toString());
        if (screenNames == null) {
            return Collections.emptyMap();
        }
        if (screenNames.isEmpty()) {
            return Collections.singletonMap("", null);
        }
        LOG.info("Found screens in " + inputData.getFileName());
        // Duplicate keys collapse into one entry here, for example two screens sharing one
        // template path.
        Map<String, Void> map = new HashMap<>();
        for (String screenName : screenNames) {
            map.put(screenName, null);
        }
        return map;
    }

    private boolean isCubaScreensFile(String content) {
        // A file matches on either the literal schema location or the namespace pattern from
        // CubaScreens. Files matching neither are never parsed.
        if (content.contains("http://www.telsaria.com/schema/cuba/gui/screen-config.xsd")) {
            return true;
        }
        return CubaScreens.SCREENS_NS_PATTERN.matcher(content).find();
    }

    @Nullable
    private List<String> searchScreenDefinitions(String content) {
        if (!isCubaScreensFile(content)) {
            return null;
        }

        // The parser appends into this list, and the filled list is the result.
        ArrayList<String> screenNames = new ArrayList<>(50);
        ScreenFileKeyParser parser = new ScreenFileKeyParser(screenNames);
        Reader reader = new java.io.StringReader(content);
        NanoXmlUtil.parse(reader, parser);

        return screenNames;
    }

    public static String getAliasKey(String alias) {
        return ALIAS_PREFIX + alias;
    }

    public static String getPathKey(String path) {
        return PATH_PREFIX + path;
    }
}
