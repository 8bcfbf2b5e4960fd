/*
 * Describes screen registry files to FileChainService. It gives the property names that point to
 * them, tells a screen file apart by its root tag's namespace, and lists the files it pulls in
 * through include tags.
 */
package com.telsaria.studio.intellij.metadata.screen;

import com.telsaria.studio.backend.metadata.context.FileChainService;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class ScreenFileKind implements FileChainService.ConfigurationFileKind {

    @Nullable
    @Override
    public String getConfigPropertyInWebXml() {
        return "cuba.WindowConfig.xml";
    }

    @Override
    public String getAppPropertyName() {
            return "cuba.windowConfig";
    }

    @Override
    public boolean isAcceptable(XmlFile xmlFile) {
        XmlTag rootTag = xmlFile.getRootTag();
        // A file with no root tag, such as an empty file, is rejected.
        return rootTag != null && CubaScreens.isScreensNamespace(rootTag.getNamespace());
    }

    @Override
    public List<String> getIncludedFileNames(XmlFile xmlFile) {
        List<String> includeFileNames = new ArrayList<>(5);
        XmlTag rootTag = xmlFile.getRootTag();
        // Returns an immutable empty list here, but a mutable list in the normal path.
        if (rootTag == null)
            return Collections.emptyList();
        // Only direct children of the root are scanned, and include tags without a file attribute
        // are skipped. Names keep document order, duplicates included.
        for (XmlTag includeTag : rootTag.findSubTags("include")) {
            String includeFileName = includeTag.getAttributeValue("file");
            if (includeFileName != null) {
                includeFileNames.add(includeFileName);
            }
        }
        return includeFileNames;
    }
}
