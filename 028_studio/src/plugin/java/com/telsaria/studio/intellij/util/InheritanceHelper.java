/*
 * Maps tags in a screen descriptor to their counterparts in the ancestor descriptor named by the
 * root tag's "extends" attribute. getInheritanceAncestorRootTag finds the ancestor file and
 * returns its root after inheritance processing. findAncestorElement then searches under that
 * root, by id where possible and otherwise by walking the element's parent path. The last two
 * methods serve that search.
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

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

public class InheritanceHelper {

    /**
     * Tags with these names are never matched by id. A current element with such a name falls back
     * to the path walk, and id matches with such names are skipped.
     */
    public static final Set<String> BANNED_TAGS = new HashSet<>(Arrays.asList(
            "column", "field", "action"
    ));

    @Nullable
    public static XmlTag getInheritanceAncestorRootTag(XmlDocument document) {
        XmlTag rootTag = document.getRootTag();
        if (rootTag == null) {
            return null;
        } else {
            String extendsValue = rootTag.getAttributeValue("extends");
            if (StringUtils.isBlank(extendsValue)) {
                return null;
            } else {
                SearchHelper searchHelper = SearchHelper.getInstance(document.getProject());
                // The extends value is looked up through SearchHelper. A missing file, or one
                // without a document, yields null.
                XmlFile ancestor = searchHelper.findFile(extendsValue, XmlFile.class, true);
                if (ancestor == null || ancestor.getDocument() == null) {
                    return null;
                }

                return XmlInheritanceProcessor.getInstance(document.getProject())
                        .getInheritedRootTag(ancestor.getDocument());
            }
        }
    }

    @Nullable
    public static XmlTag findAncestorElement(XmlTag curRoot, XmlTag currentElement) {
        String id = currentElement.getAttributeValue("id");
        if (StringUtils.isNotBlank(id) && !BANNED_TAGS.contains(currentElement.getName())) {
            // This is a deep search returning a HashSet. If several non-banned tags share the id,
            // findFirst picks one with no defined order.
            Set<XmlTag> idTags = findElementsById(curRoot, id, true);
            return idTags.stream()
                    .filter(tag -> {
                        return !(BANNED_TAGS.contains(tag.getName()));
                    })
                    .findFirst().orElse(null);
        } else {
            // A window compared with a window root maps straight to the root.
            if (currentElement.getName().equals("window") && curRoot.getName().equals("window")) {
                return curRoot;
            } else {
                XmlTag other = curRoot;

                // Walks root-first from the outermost parent down to the element, skipping window
                // tags. Each step narrows `other` either to the single direct child with the same
                // id or to the single subtag with the same name. Any absence or ambiguity sets it
                // to null and ends the walk. Example: columns inside table id="users" inside
                // layout follows layout, then users, then columns.
                for (XmlTag current : getParents(currentElement, true)) {
                    if (other == null) {
                        return null;
                    }
                    if (!current.getName().equals("window")) {
                        String currentId = current.getAttributeValue("id");
                        if (StringUtils.isNotBlank(currentId)) {
                            Set<XmlTag> result = findElementsById(other, currentId, false);
                            other = result.size() == 1 ? result.iterator().next() : null;
                        } else {
                            XmlTag[] subTags = other.findSubTags(current.getName());
                            if (subTags.length == 1) {
                                other = subTags[0];
                            } else {
                                other = null;
                            }
                        }
                    }
                }

                // If no step moved off the root, null is returned rather than the root itself.
                return other != curRoot ? other : null;
            }
        }
    }

    /**
     * Parents come out root-first after the reverse, with the element itself optionally appended
     * last.
     */
    public static List<XmlTag> getParents(XmlTag element, boolean includeSelf) {
        List<XmlTag> result = new ArrayList<>();
        XmlTag current = element.getParentTag();

        while (current != null) {
            result.add(current);
            current = current.getParentTag();
        }

        Collections.reverse(result);
        if (includeSelf) {
            result.add(element);
        }

        return result;
    }

    /**
     * acceptChildren never tests the parent itself. Without deep, super.visitXmlTag is not called,
     * so only direct children are checked.
     */
    public static Set<XmlTag> findElementsById(XmlTag parent, String id, boolean deep) {
        Set<XmlTag> result = new HashSet<>();

        parent.acceptChildren(new XmlRecursiveElementVisitor() {
            @Override
            public void visitXmlTag(XmlTag currentTag) {
                if (deep) {
                    super.visitXmlTag(currentTag);
                }
                if (id.equals(currentTag.getAttributeValue("id"))) {
                    result.add(currentTag);
                }

            }
        });

        return result;
    }
}
