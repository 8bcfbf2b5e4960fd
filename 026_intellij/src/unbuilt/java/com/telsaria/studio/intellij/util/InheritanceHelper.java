/*
 * Finds, for a tag in a screen descriptor that extends another descriptor, the matching tag in the
 * ancestor. The ancestor root comes from the file named in the root's "extends" attribute, passed
 * through XmlInheritanceProcessor. findAncestorElement first tries a match by id across the whole
 * ancestor tree. Failing that, it walks the tag's chain of parents from the root down, descending
 * one matching level at a time. getParents and findElementsById are the building blocks of that
 * walk.
 */
package com.telsaria.studio.intellij.util;

import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.XmlInheritanceProcessor;
import com.intellij.psi.XmlRecursiveElementVisitor;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

public class InheritanceHelper {

    /**
     * Tags with these names are never used as id matches, in either descriptor. A tag named here
     * is still matched through the parent walk in findAncestorElement.
     */
    public static final Set<String> BANNED_TAGS = new HashSet<>(Arrays.asList("column", "field", "action"));

    @Nullable
    public static XmlTag getInheritanceAncestorRootTag(XmlDocument document) {
        XmlTag rootTag = document.getRootTag();
        if (rootTag == null) {
            return null;
        }
        // The "extends" value is treated as a file name and resolved through SearchHelper; a blank
        // value means the descriptor does not inherit.
        String ancestorFileName = rootTag.getAttributeValue("extends");
        if (StringUtils.isBlank(ancestorFileName)) {
            return null;
        }
        XmlFile ancestorFile = (XmlFile) SearchHelper.getInstance(document.getProject()).findFile(ancestorFileName, XmlFile.class, true);
        if (ancestorFile == null) {
            return null;
        }
        if (ancestorFile.getDocument() == null) {
            return null;
        }
        return XmlInheritanceProcessor.getInstance(document.getProject()).getInheritedRootTag(ancestorFile.getDocument());
    }

    @Nullable
    public static XmlTag findAncestorElement(XmlTag baseRoot, XmlTag tag) {
        String tagId = tag.getAttributeValue("id");
        if (StringUtils.isNotBlank(tagId) && !BANNED_TAGS.contains(tag.getName())) {
            // This search is recursive, so a tag with an id can match at any depth in the ancestor
            // tree, regardless of where it sits.
            Set<XmlTag> ancestors = findElementsById(baseRoot, tagId, true);
            for (XmlTag ancestor : ancestors) {
                if (!BANNED_TAGS.contains(ancestor.getName())) {
                    return ancestor;
                }
            }
            return null;
        }
        if (tag.getName().equals("window") && baseRoot.getName().equals("window")) {
            return baseRoot;
        }
        XmlTag sample = baseRoot;
        List<XmlTag> parents = getParents(tag, true);
        // The parents run from the root down to the tag itself. At each step, the sample moves to
        // the one child that matches by id, or failing that by tag name. The walk stops with null
        // when there are no matches or more than one. For example, window/layout/button walks
        // layout to the single "layout" child of baseRoot, then to its single "button" child.
        for (XmlTag parentTag : parents) {
            if (sample == null) {
                return null;
            }
            // The window level is skipped because the sample already starts at baseRoot, which
            // stands for the ancestor's window.
            if (parentTag.getName().equals("window")) {
                continue;
            }
            String parentId = parentTag.getAttributeValue("id");
            if (StringUtils.isNotBlank(parentId)) {
                // Only direct children are searched here, so ids are matched level by level along
                // the path.
                Set<XmlTag> parents2 = findElementsById(sample, parentId, false);
                sample = parents2.size() == 1 ? parents2.iterator().next() : null;
            } else {
                XmlTag[] childrenTags = sample.findSubTags(parentTag.getName());
                if (childrenTags.length == 1) {
                    sample = childrenTags[0];
                } else {
                    return null;
                }
            }
        }
        // If no step moved away from baseRoot, the walk found no element below the root, so null
        // is returned.
        return sample != baseRoot ? sample : null;
    }

    /**
     * Collects ancestors from the parent upwards, then reverses them so the root comes first; with
     * tagItself set, the tag is appended last.
     */
    public static List<XmlTag> getParents(XmlTag tag, boolean tagItself) {
        List<XmlTag> parents = new ArrayList<>();
        XmlTag parentTag = tag.getParentTag();
        while (parentTag != null) {
            parents.add(parentTag);
            parentTag = parentTag.getParentTag();
        }
        Collections.reverse(parents);
        if (tagItself) {
            parents.add(tag);
        }
        return parents;
    }

    public static Set<XmlTag> findElementsById(XmlTag tag, String id, boolean recursive) {
        Set<XmlTag> result = new HashSet<>();
        // Without recursion, only the children visited directly are checked and their sub-tags are
        // not entered. With recursion, descendants are visited before the tag itself is tested.
        // Matches are gathered into a set.
        tag.acceptChildren(new XmlRecursiveElementVisitor() {
            @Override
            public void visitXmlTag(XmlTag visited) {
                if (recursive) {
                    super.visitXmlTag(visited);
                }
                if (id.equals(visited.getAttributeValue("id"))) {
                    result.add(visited);
                }
            }
        });
        return result;
    }

}
