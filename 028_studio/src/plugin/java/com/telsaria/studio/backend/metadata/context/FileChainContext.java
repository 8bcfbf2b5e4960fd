/*
 * Decides whether one XML tag or file comes before another in a chain of configuration files.
 * Between different files, the order comes only from a fixed set of (before, after) resource-path
 * pairs. Within one file, the order comes from text offsets. The tag overload falls back to the
 * file overload when the two tags live in different files.
 */
package com.telsaria.studio.backend.metadata.context;

import com.telsaria.studio.backend.util.SearchHelper;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.xml.util.XmlUtil;

import java.util.Set;

public class FileChainContext {
    /**
     * Each pair is (earlier resource path, later resource path). Only pairs actually present in
     * the set count as ordered, because this class does no chaining of its own.
     */
    private final Set<Pair<String, String>> relations;
    private final SearchHelper searchHelper;

    public FileChainContext(Set<Pair<String, String>> relations, SearchHelper searchHelper) {
        this.relations = relations;
        this.searchHelper = searchHelper;
    }

    /**
     * Returns false when either file has no resource path, so files outside the searched resources
     * are never ordered.
     */
    public boolean isBeforeInChain(XmlFile beforeXmlFile, XmlFile afterXmlFile) {
        String beforeFileName = searchHelper.getResourcePath(beforeXmlFile);
        String afterFileName = searchHelper.getResourcePath(afterXmlFile);
        if (beforeFileName == null) return false;
        if (afterFileName == null) return false;

        Pair<String, String> matchingPair = new Pair<>(beforeFileName, afterFileName);
        return relations.contains(matchingPair);
    }

    public boolean isBeforeInChain(XmlTag beforeXmlTag, XmlTag afterXmlTag) {
        XmlFile beforeXmlFile = XmlUtil.getContainingFile(beforeXmlTag);
        XmlFile afterXmlFile = XmlUtil.getContainingFile(afterXmlTag);
        if (beforeXmlFile == null) return false;
        if (afterXmlFile == null) return false;

        // Same file: the tag at the smaller offset comes first. For example, offsets 10 and 40
        // give true, and equal offsets give false.
        if (beforeXmlFile.equals(afterXmlFile)) {
            // if both tags are inside the same file
            return beforeXmlTag.getTextOffset() < afterXmlTag.getTextOffset();
        } else {
            return isBeforeInChain(beforeXmlFile, afterXmlFile);
        }
    }
}
