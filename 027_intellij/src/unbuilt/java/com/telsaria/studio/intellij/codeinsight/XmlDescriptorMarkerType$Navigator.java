/*
 * On a gutter click, gathers every descriptor file linked to the class that has a root tag. It
 * sorts them with the renderer's comparator and opens a chooser whose caption gives the class name
 * and the file count.
 */
package com.telsaria.studio.intellij.codeinsight;

import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.intellij.codeInsight.daemon.impl.LineMarkerNavigator;
import com.intellij.codeInsight.daemon.impl.PsiElementListNavigator;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlFile;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class XmlDescriptorMarkerType$Navigator extends LineMarkerNavigator {

    @Override
    public void browse(MouseEvent e, PsiElement element) {
        // The class is used without a null check before the project lookup.
        PsiClass psiClass = XmlDescriptorMarkerType.getPsiClass(element);

        final List<XmlFile> descriptors = new ArrayList<>();
        WindowDescriptorService.getInstance(psiClass.getProject())
                .findCorrespondingDescriptors(psiClass, candidate -> {
                    XmlFile descriptor = (XmlFile) candidate;
                    // Files without a root tag are skipped, so the count in the caption equals the
                    // number of entries in the list.
                    if (descriptor.getRootTag() != null) {
                        descriptors.add(descriptor);
                    }
                    // Returning true keeps the search going, so every descriptor is collected.
                    return true;
                });

        XmlDescriptorMarkerType$XmlDescriptorCellRenderer renderer = new XmlDescriptorMarkerType$XmlDescriptorCellRenderer();
        // Sorts with the comparator of the same renderer that draws the rows.
        Collections.sort(descriptors, renderer.getComparator());
        String caption = String.format("<html><body>Choose Descriptor for <b>%s</b> (%s files found)</body></html>",
                psiClass.getName(),
                descriptors.size());
        PsiElementListNavigator.openTargets(e, descriptors.toArray(new XmlFile[]{}), caption, "", renderer);
    }
}
