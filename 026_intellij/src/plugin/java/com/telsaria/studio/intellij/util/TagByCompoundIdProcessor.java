/*
 * Resolves a dotted reference such as holder.member inside a screen descriptor. It waits for a tag
 * whose id is the holder part, then looks inside that tag for the member named by tagId. For
 * components the member can be a fieldGroup field, a component in an included frame, a tabSheet
 * tab, or a table or dataGrid column. For any type it can also be an action under the holder's
 * actions element. The first hit is stored in foundElement and ends the walk.
 */
package com.telsaria.studio.intellij.util;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.intellij.generator.ui.InjectableObject;
import com.telsaria.studio.intellij.indexing.screen.ScreenSearch;
import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class TagByCompoundIdProcessor extends FindTagByIdProcessor {
    /**
     * The kind of object being resolved; only COMPONENT turns on the fieldGroup, frame, tab and
     * column lookups.
     */
    private final InjectableObject.Type type;
    private final String actionHolder;
    /**
     * Used to search a frame's own descriptor, recursively, when the holder is an included frame.
     */
    private final WindowDescriptorElementSearch search;

    public TagByCompoundIdProcessor(WindowDescriptorElementSearch search,
                                    InjectableObject.Type type,
                                    String actionHolder,
                                    String tagId) {
        super(tagId);
        this.search = search;
        this.type = type;
        this.actionHolder = actionHolder;
    }

    @Override
    public boolean execute(@NotNull PsiElement element) {
        if (!(element instanceof XmlTag)) {
            return true;
        }

        XmlTag xmlTag = (XmlTag) element;
        String id = xmlTag.getAttributeValue("id");
        String name = xmlTag.getLocalName();

        // Only a tag whose id equals the holder part can hold the member, and field, column and
        // tab tags are never treated as holders.
        if (!actionHolder.equals(id)
                || "field".equals(name)
                || "column".equals(name)
                || "tab".equals(name)) {
            return true;
        }

        if (type == InjectableObject.Type.COMPONENT) {
            if ("fieldGroup".equals(name)) {
                XmlTag field = tryFieldGroupField(xmlTag);
                if (field != null) {
                    foundElement = field;
                    return false;
                }
            }
            // Example: for holder "editFrame" and member "nameField", a frame tag with id
            // editFrame has its frame descriptor searched for a COMPONENT with id nameField.
            if (CubaWindows.FRAME_TAGS.contains(name)) {
                XmlTag includedFrame = tryIframeTag(xmlTag);
                if (includedFrame != null) {
                    foundElement = includedFrame;
                    return false;
                }
            }
            if ("tabSheet".equals(name)) {
                XmlTag tab = tryTabSheetTab(xmlTag);
                if (tab != null) {
                    foundElement = tab;
                    return false;
                }
            }
            if (CubaWindows.TABLE_TAGS.contains(name) || "dataGrid".equals(name)) {
                XmlTag column = tryColumnTag(xmlTag);
                if (column != null) {
                    foundElement = column;
                    return false;
                }
            }
        }

        // This is reached when no component member matched, or for types other than COMPONENT.
        // Only the first actions child is searched, and a holder without one lets the walk
        // continue.
        XmlTag actions = xmlTag.findFirstSubTag("actions");
        if (actions == null) {
            return true;
        }
        for (XmlTag tag : actions.findSubTags("action")) {
            String compound = tag.getAttributeValue("id");
            if (tagId.equals(compound)) {
                foundElement = tag;
                return false;
            }
        }

        return true;
    }

    @Nullable
    private XmlTag tryTabSheetTab(XmlTag tabSheet) {
        XmlTag[] tabSubTags = tabSheet.findSubTags("tab");
        for (XmlTag tab : tabSubTags) {
            String tabId = tab.getAttributeValue("id");
            if (tagId.equals(tabId)) {
                return tab;
            }
        }
        return null;
    }

    @Nullable
    private XmlTag tryFieldGroupField(XmlTag fieldGroup) {
        // Fields inside column tags are checked before direct field children, and a field matches
        // on either its id or its property attribute.
        XmlTag[] columns = fieldGroup.findSubTags("column");
        for (XmlTag column : columns) {
            XmlTag[] fieldTags = column.findSubTags("field");
            for (XmlTag fieldTag : fieldTags) {
                if (tagId.equals(fieldTag.getAttributeValue("id"))
                        || tagId.equals(fieldTag.getAttributeValue("property"))) {
                    return fieldTag;
                }
            }
        }
        XmlTag[] fieldTags = fieldGroup.findSubTags("field");
        for (XmlTag fieldTag : fieldTags) {
            if (tagId.equals(fieldTag.getAttributeValue("id"))
                    || tagId.equals(fieldTag.getAttributeValue("property"))) {
                return fieldTag;
            }
        }

        return null;
    }


    @Nullable
    private XmlTag tryIframeTag(XmlTag included) {
        // A frame whose descriptor can't be found yields null, so the remaining checks on the same
        // tag still run.
        XmlFile descriptor = ScreenSearch.getInstance(included.getProject()).findFrameDescriptor(included);
        if (descriptor == null) {
            return null;
        }

        return search.findReferencedElement(tagId, InjectableObject.Type.COMPONENT, descriptor);
    }

    private XmlTag tryColumnTag(XmlTag tag) {
        XmlTag[] columns = tag.findSubTags("columns");

        if (columns.length == 0) {
            return null;
        }

        // Only the first columns element is scanned, and a column matches on either its id or its
        // property.
        for (XmlTag columnTag : columns[0].findSubTags("column")) {
            String columnId = columnTag.getAttributeValue("id");
            String property = columnTag.getAttributeValue("property");
            if (tagId.equals(columnId) || tagId.equals(property)) {
                return columnTag;
            }
        }

        return null;

    }
}
