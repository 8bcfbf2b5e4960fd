package com.telsaria.studio.backend.util;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Merges an extending screen descriptor into the descriptors it extends (its "extends" attribute,
 * a path found by SearchHelper), giving the root tag the screen shows at run time; the PSI
 * counterpart of the web studio's XmlInheritanceProcessor (005), with the same rules.
 * An element of the extension with an id changes the ancestor's element with that id, wherever it
 * sits; one without an id changes the ancestor's child with the same tag under the matching parent.
 * Its attributes override the ancestor's, its text replaces the ancestor's text, and its children
 * are merged the same way. An element with no counterpart is added to the matching parent, at the
 * position given by an "index" attribute of the extension namespace if there is one, otherwise at
 * the end. The merged root is a copy: the files are not changed. Each tag of the copy carries, as
 * ORIGINAL_ITEM, a pointer to the tag of the descriptor that last defined it.
 */
public class XmlInheritanceProcessor {

    public static final String EXTENDS_ATTR = "extends";
    public static final String INDEX_ATTR = "index";

    public static final Key<SmartPsiElementPointer<XmlTag>> ORIGINAL_ITEM = Key.create("XmlInheritanceProcessor.ORIGINAL_ITEM");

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

    @Nullable
    public XmlTag getInheritedRootTag(@NotNull XmlDocument document) {
        return getInheritedRootTag(document, new HashSet<>());
    }

    /**
     * The document's root tag merged into its ancestors' roots; the root tag itself when it extends
     * nothing; null when it has no root tag or its ancestor cannot be found. The files read are
     * added to dependencies.
     */
    @Nullable
    public XmlTag getInheritedRootTag(@NotNull XmlDocument document, @NotNull Set<XmlFile> dependencies) {
        XmlTag root = document.getRootTag();
        if (root == null) {
            return null;
        }
        dependencies.add(containingXmlFile(document));
        String ancestorRef = root.getAttributeValue(EXTENDS_ATTR);
        if (StringUtil.isEmpty(ancestorRef)) {
            return root;
        }
        XmlTag ancestorRoot = getProcessedRootTag(ancestorRef, dependencies, 1);
        return ancestorRoot == null ? null : merge(ancestorRoot, root);
    }

    @Nullable
    private XmlTag getProcessedRootTag(String path, Set<XmlFile> dependencies, int depth) {
        XmlFile file = SearchHelper.getInstance(project).findFile(path, XmlFile.class, true);
        if (file == null || file.getRootTag() == null) {
            return null;
        }
        dependencies.add(file);
        XmlTag root = file.getRootTag();
        String ancestorRef = root.getAttributeValue(EXTENDS_ATTR);
        if (StringUtil.isEmpty(ancestorRef) || depth >= MAX_DEPTH) {
            return root;
        }
        XmlTag ancestorRoot = getProcessedRootTag(ancestorRef, dependencies, depth + 1);
        return ancestorRoot == null ? root : merge(ancestorRoot, root);
    }

    /**
     * Returns a new tag: the ancestor with the extension merged in. Neither argument is changed.
     * The "extends" attribute is not carried over, since the result extends nothing.
     */
    private XmlTag merge(XmlTag ancestor, XmlTag extension) {
        XmlTag result = (XmlTag) ancestor.copy();
        markOriginals(result, ancestor);

        copyAttributes(extension, result);
        XmlAttribute extendsAttr = result.getAttribute(EXTENDS_ATTR);
        if (extendsAttr != null) {
            extendsAttr.delete();
        }
        mergeChildren(result, result, extension);
        return result;
    }

    private void mergeChildren(XmlTag resultRoot, XmlTag target, XmlTag extElement) {
        XmlTag[] extChildren = extElement.getSubTags();
        if (extChildren.length == 0) {
            // A text-only element, such as a query, replaces the ancestor's text.
            String text = extElement.getValue().getTrimmedText();
            if (!StringUtil.isEmptyOrSpaces(text)) {
                target.getValue().setText(text);
            }
            return;
        }
        for (XmlTag extChild : extChildren) {
            XmlTag counterpart = findCounterpart(resultRoot, target, extChild);
            if (counterpart != null) {
                copyAttributes(extChild, counterpart);
                counterpart.putUserData(ORIGINAL_ITEM, SmartPointerManager.createPointer(extChild));
                mergeChildren(resultRoot, counterpart, extChild);
            } else {
                String index = getIndex(extChild);
                XmlTag added = insert(target, (XmlTag) extChild.copy(), index);
                markOriginals(added, extChild);
                removeIndex(added);
            }
        }
    }

    @Nullable
    private XmlTag findCounterpart(XmlTag resultRoot, XmlTag target, XmlTag extChild) {
        String id = extChild.getAttributeValue("id");
        if (!StringUtil.isEmpty(id)) {
            return findById(resultRoot, id);
        }
        for (XmlTag child : target.getSubTags()) {
            if (name(child).equals(name(extChild)) && StringUtil.isEmpty(child.getAttributeValue("id"))) {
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
        for (XmlAttribute attr : from.getAttributes()) {
            String name = attr.getName();
            if (name.startsWith("xmlns") || isIndex(attr)) {
                continue;
            }
            to.setAttribute(name, attr.getValue());
        }
    }

    private boolean isIndex(XmlAttribute attr) {
        return attr.getName().contains(":") && INDEX_ATTR.equals(attr.getLocalName());
    }

    @Nullable
    private String getIndex(XmlTag tag) {
        for (XmlAttribute attr : tag.getAttributes()) {
            if (isIndex(attr)) {
                return attr.getValue();
            }
        }
        return null;
    }

    private void removeIndex(XmlTag tag) {
        for (XmlAttribute attr : tag.getAttributes()) {
            if (isIndex(attr)) {
                attr.delete();
            }
        }
    }

    /**
     * The index counts element children only; a missing, unreadable or too large index appends.
     * Returns the tag as inserted.
     */
    private XmlTag insert(XmlTag parent, XmlTag child, @Nullable String index) {
        XmlTag[] children = parent.getSubTags();
        if (index != null) {
            try {
                int i = Integer.parseInt(index.trim());
                if (i >= 0 && i < children.length) {
                    return (XmlTag) parent.addBefore(child, children[i]);
                }
            } catch (NumberFormatException ignored) {
                // appended at the end
            }
        }
        return parent.addSubTag(child, false);
    }

    /**
     * Puts on each tag of the copy a pointer to the tag it was copied from, or the pointer that
     * tag already carries when it is itself a merged copy.
     */
    private void markOriginals(XmlTag copy, XmlTag original) {
        SmartPsiElementPointer<XmlTag> pointer = original.getUserData(ORIGINAL_ITEM);
        copy.putUserData(ORIGINAL_ITEM, pointer != null ? pointer : SmartPointerManager.createPointer(original));
        XmlTag[] copyChildren = copy.getSubTags();
        XmlTag[] originalChildren = original.getSubTags();
        for (int i = 0; i < copyChildren.length && i < originalChildren.length; i++) {
            markOriginals(copyChildren[i], originalChildren[i]);
        }
    }

    @Nullable
    private static XmlFile containingXmlFile(PsiElement element) {
        return element.getContainingFile() instanceof XmlFile ? (XmlFile) element.getContainingFile() : null;
    }

    private String name(XmlTag tag) {
        return tag.getLocalName() != null ? tag.getLocalName() : tag.getName();
    }
}
