package com.telsaria.studio.backend.util;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

/**
 * Merges an extending screen descriptor into the descriptors it extends, giving the root tag the
 * screen has at run time.
 * An element of the extension with an id changes the ancestor's element with that id, wherever it
 * sits; one without an id changes the ancestor's child with the same tag under the matching parent
 * (for example layout, dsContext or a datasource's query). Its attributes override the
 * ancestor's, its text replaces the ancestor's text, and its children are merged the same way.
 * An element with no counterpart is added to the matching parent, at the position given by an
 * "index" attribute of the extension namespace if there is one, otherwise at the end.
 * The merged tags are non-physical copies; each carries under ORIGINAL_ITEM a pointer to the
 * descriptor tag that declares it (the most derived one for a merged element).
 */
public class XmlInheritanceProcessor {

    public static final Key<SmartPsiElementPointer<XmlTag>> ORIGINAL_ITEM = Key.create("XmlInheritanceProcessor.ORIGINAL_ITEM");

    public static final String EXTENDS_ATTR = "extends";
    public static final String INDEX_ATTR = "index";

    /**
     * Guards against descriptors that extend each other.
     */
    private static final int MAX_DEPTH = 20;

    private final Project project;

    public XmlInheritanceProcessor(Project project) {
        this.project = project;
    }

    public static XmlInheritanceProcessor getInstance(Project project) {
        return ServiceManager.getService(project, XmlInheritanceProcessor.class);
    }

    /**
     * The document's root tag with its ancestors' descriptors merged in; the root tag itself when
     * it extends nothing or its ancestor cannot be found, null when the document has no root tag.
     * Every descriptor file read is added to dependencies.
     */
    @Nullable
    public XmlTag getInheritedRootTag(XmlDocument document, Set<XmlFile> dependencies) {
        return getInheritedRootTag(document.getRootTag(), dependencies, 0);
    }

    @Nullable
    private XmlTag getInheritedRootTag(@Nullable XmlTag rootTag, Set<XmlFile> dependencies, int depth) {
        if (rootTag == null) {
            return null;
        }
        PsiFile file = rootTag.getContainingFile();
        if (file instanceof XmlFile) {
            dependencies.add((XmlFile) file);
        }

        String ancestorRef = rootTag.getAttributeValue(EXTENDS_ATTR);
        if (StringUtils.isBlank(ancestorRef) || depth >= MAX_DEPTH) {
            return rootTag;
        }

        XmlFile ancestorFile = SearchHelper.getInstance(project)
                .findFile(ancestorRef, XmlFile.class, GlobalSearchScope.allScope(project));
        XmlTag ancestorRoot = ancestorFile == null
                ? null
                : getInheritedRootTag(ancestorFile.getRootTag(), dependencies, depth + 1);
        if (ancestorRoot == null) {
            return rootTag;
        }
        return merge(ancestorRoot, rootTag);
    }

    /**
     * Returns a non-physical copy of the ancestor with the extension merged in; neither argument
     * is changed. The "extends" attribute is not carried over, since the result extends nothing.
     */
    private XmlTag merge(XmlTag ancestor, XmlTag extension) {
        XmlTag result = (XmlTag) ancestor.copy();
        markOriginals(result, ancestor);

        copyAttributes(extension, result);
        result.setAttribute(EXTENDS_ATTR, null);
        mergeChildren(result, result, extension);
        return result;
    }

    private void mergeChildren(XmlTag resultRoot, XmlTag target, XmlTag extElement) {
        XmlTag[] extChildren = extElement.getSubTags();
        if (extChildren.length == 0) {
            // A text-only element, such as a query, replaces the ancestor's text.
            String text = extElement.getValue().getText();
            if (StringUtils.isNotBlank(text)) {
                target.getValue().setText(text);
            }
            return;
        }
        for (XmlTag extChild : extChildren) {
            XmlTag counterpart = findCounterpart(resultRoot, target, extChild);
            if (counterpart != null) {
                counterpart.putUserData(ORIGINAL_ITEM, SmartPointerManager.createPointer(extChild));
                copyAttributes(extChild, counterpart);
                mergeChildren(resultRoot, counterpart, extChild);
            } else {
                XmlTag added = insert(target, (XmlTag) extChild.copy(), getIndex(extChild));
                removeIndex(added);
                markOriginals(added, extChild);
            }
        }
    }

    @Nullable
    private XmlTag findCounterpart(XmlTag resultRoot, XmlTag target, XmlTag extChild) {
        String id = extChild.getAttributeValue("id");
        if (StringUtils.isNotEmpty(id)) {
            return findById(resultRoot, id);
        }
        for (XmlTag child : target.getSubTags()) {
            if (child.getLocalName().equals(extChild.getLocalName())
                    && StringUtils.isEmpty(child.getAttributeValue("id"))) {
                return child;
            }
        }
        return null;
    }

    @Nullable
    private XmlTag findById(XmlTag tag, String id) {
        if (id.equals(tag.getAttributeValue("id"))) {
            return tag;
        }
        for (XmlTag child : tag.getSubTags()) {
            XmlTag found = findById(child, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Namespace declarations and the index attribute are not copied.
     */
    private void copyAttributes(XmlTag from, XmlTag to) {
        for (XmlAttribute attribute : from.getAttributes()) {
            String name = attribute.getName();
            if (name.startsWith("xmlns") || isIndex(attribute)) {
                continue;
            }
            to.setAttribute(name, attribute.getValue());
        }
    }

    private boolean isIndex(XmlAttribute attribute) {
        return attribute.getName().contains(":") && INDEX_ATTR.equals(attribute.getLocalName());
    }

    @Nullable
    private String getIndex(XmlTag tag) {
        for (XmlAttribute attribute : tag.getAttributes()) {
            if (isIndex(attribute)) {
                return attribute.getValue();
            }
        }
        return null;
    }

    private void removeIndex(XmlTag tag) {
        for (XmlAttribute attribute : tag.getAttributes()) {
            if (isIndex(attribute)) {
                tag.setAttribute(attribute.getName(), null);
            }
        }
    }

    /**
     * The index counts sub-tags only; a missing, unreadable or too large index appends. Returns
     * the tag as inserted, which may be another instance than the one passed.
     */
    private XmlTag insert(XmlTag parent, XmlTag child, @Nullable String index) {
        XmlTag[] children = parent.getSubTags();
        if (index != null) {
            try {
                int i = Integer.parseInt(index.trim());
                if (i >= 0 && i < children.length) {
                    PsiElement added = parent.addBefore(child, children[i]);
                    return (XmlTag) added;
                }
            } catch (NumberFormatException ignored) {
                // appended at the end
            }
        }
        return parent.addSubTag(child, false);
    }

    /**
     * Walks a copy and the tag it was copied from together, pointing each copied tag at the tag
     * that declares it: the original's own ORIGINAL_ITEM when it is itself a merged copy.
     */
    private void markOriginals(XmlTag copy, XmlTag original) {
        SmartPsiElementPointer<XmlTag> originalPointer = original.getUserData(ORIGINAL_ITEM);
        copy.putUserData(ORIGINAL_ITEM, originalPointer != null
                ? originalPointer
                : SmartPointerManager.createPointer(original));

        XmlTag[] copyChildren = copy.getSubTags();
        XmlTag[] originalChildren = original.getSubTags();
        for (int i = 0; i < copyChildren.length && i < originalChildren.length; i++) {
            markOriginals(copyChildren[i], originalChildren[i]);
        }
    }
}
