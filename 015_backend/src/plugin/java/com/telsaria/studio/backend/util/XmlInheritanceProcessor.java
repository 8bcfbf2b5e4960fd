package com.telsaria.studio.backend.util;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

/**
 * Merges an extending screen descriptor (root attribute "extends" with the resource path of the
 * ancestor descriptor, e.g. "com/company/app/web/customer/customer-edit.xml") into the descriptors
 * it extends, giving the flat descriptor the screen shows at run time, as the web studio's
 * sd.XmlInheritanceProcessor does on DOM documents.
 * An element of the extension with an id changes the ancestor's element with that id, wherever it
 * sits; one without an id changes the ancestor's child with the same tag under the matching parent.
 * Its attributes override the ancestor's, its text replaces the ancestor's text, and its children
 * are merged the same way. An element with no counterpart is added to the matching parent, at the
 * position given by a namespaced "index" attribute if there is one, otherwise at the end.
 * <p>
 * The merged descriptor is a non-physical copy. Each of its tags carries, under ORIGINAL_ITEM, a
 * pointer to the tag of a descriptor file that declares it: the extension's tag for elements the
 * extension adds or overrides, the ancestor's tag for the others.
 */
public class XmlInheritanceProcessor {

    public static final Key<SmartPsiElementPointer<XmlTag>> ORIGINAL_ITEM =
            Key.create("com.telsaria.studio.backend.util.XmlInheritanceProcessor.ORIGINAL_ITEM");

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
     * The document's root tag merged into its ancestors' root tags. A descriptor that extends
     * nothing, or whose ancestor cannot be found, gives its own root tag. Every descriptor file read
     * is added to dependencies.
     */
    @Nullable
    public XmlTag getInheritedRootTag(XmlDocument document, Set<XmlFile> dependencies) {
        return getInheritedRootTag(document, dependencies, 0);
    }

    @Nullable
    private XmlTag getInheritedRootTag(XmlDocument document, Set<XmlFile> dependencies, int depth) {
        PsiFile file = document.getContainingFile();
        if (file instanceof XmlFile) {
            dependencies.add((XmlFile) file);
        }
        XmlTag rootTag = document.getRootTag();
        if (rootTag == null) {
            return null;
        }
        String ancestorRef = rootTag.getAttributeValue(EXTENDS_ATTR);
        if (StringUtils.isBlank(ancestorRef) || depth >= MAX_DEPTH) {
            return rootTag;
        }
        XmlFile ancestorFile = findDescriptor(ancestorRef.trim());
        XmlDocument ancestorDocument = ancestorFile == null ? null : ancestorFile.getDocument();
        XmlTag ancestorRoot = ancestorDocument == null ? null
                : getInheritedRootTag(ancestorDocument, dependencies, depth + 1);
        if (ancestorRoot == null) {
            return rootTag;
        }

        XmlTag result = copyWithOrigins(ancestorRoot);
        copyAttributes(rootTag, result);
        // The result extends nothing.
        result.setAttribute(EXTENDS_ATTR, null);
        mergeChildren(result, result, rootTag);
        return result;
    }

    /**
     * The descriptor at the resource path, looked up by file name in the project and its libraries;
     * of several files with that name, the one whose path ends with the resource path.
     */
    @Nullable
    private XmlFile findDescriptor(String resourcePath) {
        String path = StringUtils.removeStart(resourcePath.replace('\\', '/'), "/");
        String name = StringUtils.substringAfterLast("/" + path, "/");
        for (PsiFile candidate : FilenameIndex.getFilesByName(project, name, GlobalSearchScope.allScope(project))) {
            VirtualFile virtualFile = candidate.getVirtualFile();
            if (candidate instanceof XmlFile && virtualFile != null
                    && ("/" + virtualFile.getPath().replace('\\', '/')).endsWith("/" + path)) {
                return (XmlFile) candidate;
            }
        }
        return null;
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
                copyAttributes(extChild, counterpart);
                setOrigin(counterpart, extChild);
                mergeChildren(resultRoot, counterpart, extChild);
            } else {
                XmlTag added = insert(target, extChild, getIndex(extChild));
                removeIndex(added);
                linkOrigins(extChild, added);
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
     * Adds a copy of the child. The index counts sub-tags only; a missing, unreadable or too large
     * index appends.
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

    private XmlTag copyWithOrigins(XmlTag source) {
        XmlTag copy = (XmlTag) source.copy();
        linkOrigins(source, copy);
        return copy;
    }

    /**
     * Gives the copy and its sub-tags, which mirror the source's, the origins of the source's tags.
     */
    private void linkOrigins(XmlTag source, XmlTag copy) {
        setOrigin(copy, source);
        XmlTag[] sourceChildren = source.getSubTags();
        XmlTag[] copyChildren = copy.getSubTags();
        for (int i = 0; i < Math.min(sourceChildren.length, copyChildren.length); i++) {
            linkOrigins(sourceChildren[i], copyChildren[i]);
        }
    }

    private void setOrigin(XmlTag tag, XmlTag source) {
        SmartPsiElementPointer<XmlTag> origin = source.getUserData(ORIGINAL_ITEM);
        if (origin == null && source.isPhysical()) {
            origin = SmartPointerManager.createPointer(source);
        }
        if (origin != null) {
            tag.putUserData(ORIGINAL_ITEM, origin);
        }
    }
}
