/*
 * Static helpers over IntelliJ XML PSI. They read a document's root namespace and the screen
 * namespace declared on a tag, and walk up to an enclosing tag, a named ancestor or a lazy tab.
 * One more helper makes one DOM element take over another's content and sub-tags.
 */
package com.telsaria.studio.backend.util;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.tree.CompositePsiElement;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlElement;
import com.intellij.psi.xml.XmlElementType;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.xml.DomElement;

import one.util.streamex.StreamEx;

import org.intellij.plugins.xpathView.util.Namespace;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XmlHelper {
    
    /**
     * Returns null when the file has no document or the document has no root tag; otherwise it
     * gives the root tag's namespace.
     */
    public static String getNamespace(XmlFile xmlFile) {
        XmlDocument xmlDocument = xmlFile.getDocument();
        if (xmlDocument == null)
            return null;
        XmlTag rootTag = xmlDocument.getRootTag();
        if (rootTag == null)
            return null;
        return rootTag.getNamespace();
    }

    @NotNull
    public static Namespace getScreenNamespace(XmlTag xmlTag) {
        // Takes the first declaration made on this tag itself whose URI CubaWindows accepts, and
        // binds it to the prefix "cuba". Throws NullPointerException when no such declaration is
        // on this tag.
        return StreamEx.of(xmlTag.getLocalNamespaceDeclarations().entrySet())
                .filter(entry -> CubaWindows.isWindowNamespace(entry.getValue()))
                .findFirst()
                .map(entry -> new Namespace("cuba", entry.getValue()))
                .orElseThrow(() -> new NullPointerException("Cuba screens namespace not found"));
    }

    @Nullable
    public static XmlTag getContainingTag(XmlElement element) {
        PsiElement el = element;
        // The walk starts from the element itself, so a tag comes back as is. It gives up with
        // null at the first parent that is neither an XML element nor CDATA, including a null
        // parent at the top of the tree.
        while (el != null && !(el instanceof XmlTag)) {
            PsiElement parent = el.getParent();
            if (parent instanceof XmlElement || isCdata(parent)) { // CDATA sections are walked through as well
                el = parent;
            } else {
                return null;
            }
        }
        return (XmlTag) el;
    }

    public static boolean isCdata(PsiElement el) {
        return el instanceof CompositePsiElement && ((CompositePsiElement) el).getElementType() == XmlElementType.XML_CDATA;
    }



    @Nullable
    public static String getNamespace(PsiElement xml) {
        if (!(xml instanceof XmlElement))
            return null;
        PsiFile file = xml.getContainingFile();
        if (!(file instanceof XmlFile))
            return null;
        return getNamespace((XmlFile) file);
    }

    @Nullable
    public static XmlTag findParentWithName(XmlTag element, String name) {
        XmlTag parent = element.getParentTag();
        // The search starts at the parent, so the element's own name never counts; the comparison
        // uses getName.
        while (parent != null && !name.equals(parent.getName()))
            parent = parent.getParentTag();
        return parent;
    }

    @Nullable
    public static XmlTag getParentLazyTab(XmlTag element) {
        XmlTag parent = element.getParentTag();
        while (parent != null) {
            // Uses the local name, so a prefixed tab also matches; a missing lazy attribute parses
            // as false.
            if ("tab".equals(parent.getLocalName()) &&
                    Boolean.parseBoolean(parent.getAttributeValue("lazy"))) {
                return parent;
            }
            parent = parent.getParentTag();
        }
        return null;
    }

    public static void copyFrom(DomElement source, DomElement copyFrom) {
        source.copyFrom(copyFrom);

        // After the DOM copy, every existing sub-tag of source is deleted. Each sub-tag of
        // copyFrom is then appended at the end, so source ends with copyFrom's sub-tags in their
        // order.
        XmlTag[] children = source.getXmlTag().getSubTags();
        for (XmlTag subTag : children)
            subTag.delete();

        XmlTag[] copyFromChildren = copyFrom.getXmlTag().getSubTags();
        for (XmlTag subTag : copyFromChildren)
            source.getXmlTag().addSubTag(subTag, false);
    }
}
