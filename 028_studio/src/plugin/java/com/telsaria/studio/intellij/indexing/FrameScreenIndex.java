/*
 * Builds an IntelliJ file-based index that maps each XML descriptor to the screen values named by
 * its iframe, frame and fragment elements, so a screen value can be looked up to find the
 * descriptors that embed it. map passes the file text to searchIncludedFrameScreens, which checks
 * that the text looks like a descriptor and collects every double-quoted screen attribute the
 * regular expression finds. Unlike the frame path index, captured values are kept exactly as
 * written, without normalization.
 */
package com.telsaria.studio.intellij.indexing;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.intellij.openapi.fileTypes.StdFileTypes;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.DefaultFileTypeSpecificInputFilter;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.indexing.ScalarIndexExtension;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * Index for screen attributes of iframe, frame and fragment elements in descriptors
 */
public class FrameScreenIndex extends ScalarIndexExtension<String>
        implements DataIndexer<String, Void, FileContent> {

    @NotNull
    public static final ID<String, Void> NAME = ID.create("telsaria.FrameScreenIndex");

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
     * Must be raised whenever the extraction changes, so that the platform rebuilds the stored
     * keys.
     */
    @Override
    public int getVersion() {
        return 0;
    }

    @NotNull
    @Override
    public Map<String, Void> map(@NotNull FileContent inputData) {
        // Holds screen values and stays empty if the scan throws, so the file then yields no keys.
        List<String> framePaths = Collections.emptyList();
        try {
            framePaths = searchIncludedFrameScreens(inputData.getContentAsText().toString());
        } catch (Exception e) {
            //thrown by searchIncludedFrameScreens()
        }

        if (framePaths.isEmpty()) {
            return Collections.emptyMap();
        }

        // Duplicate screen values collapse into a single key.
        Map<String, Void> framePathsMap = new HashMap<>();
        for (String framePath : framePaths) {
            framePathsMap.put(framePath, null);
        }
        return framePathsMap;
    }

    /**
     * Captures a double-quoted screen value inside an opening tag whose name starts with iframe,
     * frame or fragment. Example: <fragment id="x" screen="demo_Screen"/> captures demo_Screen.
     */
    private final Pattern IFRAME_SCREEN_PATTERN = Pattern.compile("<(?:iframe|frame|fragment)[^<>]+screen=\"([^\"]+)\"");

    public List<String> searchIncludedFrameScreens(String xml) {
        if (!CubaWindows.looksLikeDescriptorFile(xml))
            return Collections.emptyList();

        Matcher m = IFRAME_SCREEN_PATTERN.matcher(xml);

        // Created lazily on the first match; with no match the shared empty list is returned.
        List<String> screens = null;

        while (m.find()) {
            if (screens == null)
                screens = new ArrayList<>();

            // The raw attribute text is the key, so lookups must use the exact value as written in
            // the descriptor.
            String screen = m.group(1);
            screens.add(screen);
        }

        return screens == null ? Collections.emptyList() : screens;
    }
}
