/*
 * Builds navigation gutter markers that are aligned left, carry a tooltip and point to a fixed
 * list of related elements. Before building, the anchor is narrowed: a composite XML element is
 * anchored on its name token, so only that token is marked.
 */
package com.telsaria.studio.intellij.codeinsight;

import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.codeInsight.navigation.NavigationGutterIconBuilder;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlElement;
import com.intellij.psi.xml.XmlToken;
import com.intellij.psi.xml.XmlTokenType;
import com.intellij.util.ConstantFunction;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.xml.util.XmlUtil;

import java.util.List;

import javax.swing.Icon;

public class SimpleLineMarker {
    /**
     * Convenience form for a single target; a null target yields an empty related list.
     */
    public static LineMarkerInfo create(PsiElement element, PsiElement target, Icon icon, String tooltip) {
        return create(element, icon, tooltip, ContainerUtil.createMaybeSingletonList(target));
    }

    public static LineMarkerInfo<PsiElement> create(PsiElement element, Icon icon, String tooltip, List<? extends PsiElement> relatedElements) {
        // The anchor is chosen first and used both as the builder's target and as the element the
        // marker is created on.
        final PsiElement psi = getCorrectTargetElement(element);

        NavigationGutterIconBuilder<PsiElement> builder =
                NavigationGutterIconBuilder.create(icon, new ConstantFunction<>(relatedElements));
        builder.setTarget(psi);
        builder.setTooltipText(tooltip);
        builder.setAlignment(GutterIconRenderer.Alignment.LEFT);
        return builder.createLineMarkerInfo(psi);
    }

    /**
     * Leaf elements are returned unchanged, and so are composite elements that are not XML; an XML
     * element is narrowed to one of its name tokens.
     */
    private static PsiElement getCorrectTargetElement(PsiElement element) {
        if (element.getFirstChild() == null) {
            // for a leaf, return the element itself
            return element;
        } else if (element instanceof XmlElement) {
            // here we want only the tag name to be painted
            XmlToken startTagName = XmlUtil.getTokenOfType(element, XmlTokenType.XML_NAME);
            // Looks for an XML_NAME token first and uses XML_TAG_NAME only when none is found.
            if (startTagName == null) {
                startTagName = XmlUtil.getTokenOfType(element, XmlTokenType.XML_TAG_NAME);
            }
            return startTagName;
        }

        return element;
    }
}
