/*
 * Opens a chooser of the descriptor XML tags that invoke the method under the clicked gutter
 * marker. It gathers the tags the same way as MatchingDescriptorTagMarkerTypeTooltip, from every
 * descriptor that gatherDescriptors returns for the method's class. It then sorts them with the
 * renderer's comparator, so the list order follows how the rows are drawn.
 */
package com.telsaria.studio.intellij.codeinsight;

import com.intellij.codeInsight.daemon.impl.LineMarkerNavigator;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class MatchingDescriptorTagMarkerTypeNavigator extends LineMarkerNavigator {

    private MatchingTagsSearch methodInvokersSearch;

    public MatchingDescriptorTagMarkerTypeNavigator(MatchingTagsSearch methodInvokersSearch) {
        this.methodInvokersSearch = methodInvokersSearch;
    }

    @Override
    public void browse(MouseEvent e, PsiElement element) {
        // Requires the marked element's parent to be a method; otherwise the cast throws
        // ClassCastException.
        PsiMethod method = (PsiMethod) element.getParent();
        PsiClass psiClass = method.getContainingClass();
        // Without a containing class no descriptors can be gathered, so nothing opens.
        if (psiClass == null)
            return;
        List<XmlFile> descriptors = MatchingDescriptorTagMarkerType.gatherDescriptors(psiClass);

        List<XmlTag> invokingTags = new ArrayList<>(5);
        for (XmlFile descriptor : descriptors) {
            invokingTags.addAll(methodInvokersSearch.findInvokingElements(method.getName(), descriptor));
        }

        MatchingDescriptorTagMarkerTypeXmlTagCellRenderer cellRenderer = new MatchingDescriptorTagMarkerTypeXmlTagCellRenderer();
        Collections.sort(invokingTags, cellRenderer.getComparator());
        String title = String.format("<html><body>Choose Invoking Element for <b>%s</b> (%s elements found)</body></html>",
                method.getName(), invokingTags.size());

        MyPsiElementListNavigator.openTargets(e, invokingTags.toArray(new XmlTag[invokingTags.size()]),
                title, cellRenderer);
    }
}
