/*
 * Base for line marker providers that mark XML tags. Of the elements passed to the slow marker
 * pass, it keeps only XML_NAME tokens and finds the tag that encloses each one. It then calls the
 * subclass once per distinct tag.
 */
package com.telsaria.studio.intellij.codeinsight;

import com.telsaria.studio.intellij.codeinsight.markerprovider.CubaLineMarkerProvider;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlTokenType;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public abstract class XmlTagLineMarkerProvider extends CubaLineMarkerProvider {

    @Override
    protected void doCollectSlowLineMarkers(
            @NotNull List<PsiElement> elements,
            @NotNull Collection<LineMarkerInfo> result) {

        // One tag can contain several XML_NAME tokens, such as attribute names, and this set keeps
        // it from being processed twice.
        Set<XmlTag> visitedTags = new HashSet<>();
        for (PsiElement element : elements) {
            if (PsiUtilCore.getElementType(element) != XmlTokenType.XML_NAME) {
                continue;
            }

            XmlTag tag = PsiTreeUtil.getParentOfType(element, XmlTag.class);
            // add returns false for a tag already seen, and a token outside any tag gives null, so
            // both are skipped.
            if (tag != null && visitedTags.add(tag)) {
                doCollectSlowLineMarker(tag, result);
            }
        }
    }

    /**
     * Subclasses add any markers for the given tag to result.
     */
    protected abstract void doCollectSlowLineMarker(@NotNull XmlTag xmlTag, Collection<LineMarkerInfo> result);
}
