/*
 * Builds an IntelliJ file-based index that maps each XML descriptor to the paths referenced by its
 * frame and iframe elements, so a path can be looked up to find the descriptors that include it.
 * map hands the file text to searchIncludedFramePaths. That method first checks that the text
 * looks like a descriptor, then scans it with a regular expression and normalizes each captured
 * src value through NamingUtil. The resulting paths become the keys, with Void values.
 */
package com.telsaria.studio.intellij.indexing;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.util.NamingUtil;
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
 * Index for frame paths in descriptors
 */
public class FramePathIndex extends ScalarIndexExtension<String>
        implements DataIndexer<String, Void, FileContent> {

    @NotNull
    public static final ID<String, Void> NAME = ID.create("telsaria.FramePathIndex");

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
     * Raising this number makes the platform discard and rebuild stored keys, which is needed
     * whenever the extraction in searchIncludedFramePaths changes.
     */
    @Override
    public int getVersion() {
        return 1;
    }

    @NotNull
    @Override
    public Map<String, Void> map(@NotNull FileContent inputData) {
        List<String> framePaths = Collections.emptyList();
        try {
            // Any exception leaves the empty list in place, so the file contributes no keys
            // instead of failing indexing.
            framePaths = searchIncludedFramePaths(inputData.getContentAsText().toString());
        } catch (Exception e) {
            //thrown by searchIncludedFramePaths()
        }

        if (framePaths.isEmpty()) {
            return Collections.emptyMap();
        }

        // Repeated paths collapse into one key because map keys are unique.
        Map<String, Void> framePathsMap = new HashMap<>();
        for (String framePath : framePaths) {
            framePathsMap.put(framePath, null);
        }
        return framePathsMap;
    }

    /**
     * Matches an opening tag whose name starts with iframe or frame and captures a double-quoted
     * src value found before the tag closes; single-quoted values are not matched. Example: <frame
     * id="f" src="a/b.xml"/> captures a/b.xml.
     */
    private final Pattern IFRAME_SRC_PATTERN = Pattern.compile("<(?:iframe|frame)[^<>]+src=\"([^\"]+)\"");

    public List<String> searchIncludedFramePaths(String xml) {
        if (!CubaWindows.looksLikeDescriptorFile(xml))
            return Collections.emptyList();

        Matcher m = IFRAME_SRC_PATTERN.matcher(xml);

        // Allocated only on the first match, so a descriptor without frames returns the shared
        // empty list.
        List<String> framePaths = null;

        while (m.find()) {
            if (framePaths == null)
                framePaths = new ArrayList<>();

            // Keys are stored only in normalized form, so lookups must pass paths through the same
            // NamingUtil call to match.
            String framePath = NamingUtil.normalizePath(m.group(1));
            framePaths.add(framePath);
        }

        return framePaths == null ? Collections.emptyList() : framePaths;
    }
}
