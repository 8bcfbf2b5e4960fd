/*
 * Static helpers over IntelliJ's XML PSI and DOM trees. They read the namespace of a file's root
 * tag and find the screen namespace declared on a tag. They climb from an element to its enclosing
 * tag or to a matching ancestor, and they replace one DOM element's content with another's. The
 * methods keep no state between calls.
 */
package com.telsaria.studio.backend.util;

import com.google.common.base.Objects;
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
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XmlHelper {
    @Nullable
    public static String getNamespace(@NotNull XmlFile xmlFile) {
        XmlDocument document = xmlFile.getDocument();
        if (document == null) return null;
        XmlTag rootTag = document.getRootTag();
        if (rootTag == null) return null;
        return rootTag.getNamespace();
    }

    @NotNull
    public static Namespace getScreenNamespace(XmlTag xmlTag) {
        // Only declarations on this tag itself are searched, and the first one accepted by
        // CubaWindows.isWindowNamespace wins. The prefix is always "cuba" whatever the file
        // declares, and a tag without such a declaration throws NullPointerException.
        return StreamEx.of(xmlTag.getLocalNamespaceDeclarations().entrySet())
                .filter(entry -> CubaWindows.isWindowNamespace(entry.getValue()))
                .findFirst()
                .map(entry -> new Namespace("cuba", entry.getValue()))
                .orElseThrow(() -> new NullPointerException("Cuba screens namespace not found"));
    }

    @Nullable
    public static XmlTag getContainingTag(XmlElement xmlElement) {
        PsiElement element = xmlElement;
        // Climbs through XML and CDATA parents until a tag is reached. A tag passed in is returned
        // as is, and a null element or a parent of any other kind yields null.
        while (element != null && !(element instanceof XmlTag)) {
            PsiElement parent = element.getParent();
            if (parent instanceof XmlElement || isCdata(parent)) {
                element = parent;
            } else {
                return null;
            }

        }

        return (XmlTag) element;
    }

    public static boolean isCdata(PsiElement psiElement) {
        // Recognises a CDATA section by its element type, which lets getContainingTag climb
        // through it.
        return psiElement instanceof CompositePsiElement && ((CompositePsiElement) psiElement).getElementType() == XmlElementType.XML_CDATA;
    }

    @Contract("null -> null")
    @Nullable
    public static String getNamespace(@Nullable PsiElement element) {
        if (!(element instanceof XmlElement)) {
            return null;
        }
        PsiFile containingFile = element.getContainingFile();
        if (!(containingFile instanceof XmlFile)) {
            return null;
        }
        return getNamespace((XmlFile) containingFile);
    }

    @Nullable
    public static XmlTag findParentWithName(XmlTag tag, String name) {
        // The search starts at the parent, so the tag itself never matches; it compares getName,
        // unlike getParentLazyTab, which compares the local name.
        XmlTag parentTag = tag.getParentTag();
        while (parentTag != null) {
            if (name.equals(parentTag.getName())) {
                return parentTag;
            }
            parentTag = parentTag.getParentTag();
        }
        return null;
    }

    @Nullable
    public static XmlTag getParentLazyTab(XmlTag xmlTag) {
        XmlTag parentTag = xmlTag.getParentTag();
        while (parentTag != null) {
            // A tab without lazy, or with any value other than true in any letter case, is skipped
            // and the search continues upward.
            if (Objects.equal(parentTag.getLocalName(), "tab") &&
                    Boolean.parseBoolean(parentTag.getAttributeValue("lazy"))) {
                return parentTag;
            }
            parentTag = parentTag.getParentTag();
        }
        return null;
    }

    public static void copyFrom(DomElement target, DomElement source) {
        target.copyFrom(source);

        // Subtags that copyFrom left in the target are removed first, so the target ends up
        // holding the source's subtags once each, appended in source order.
        for (XmlTag subTag : target.getXmlTag().getSubTags()) {
            subTag.delete();
        }

        for (XmlTag subTag : source.getXmlTag().getSubTags()) {
            target.getXmlTag().addSubTag(subTag, false);
        }
    }
}
