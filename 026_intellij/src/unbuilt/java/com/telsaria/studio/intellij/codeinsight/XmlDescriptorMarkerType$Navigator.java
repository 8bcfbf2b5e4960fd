/*
 * Handles a click on a class's descriptor gutter marker. It resolves the Java class from the
 * marker element and asks the window descriptor service for every matching file. It keeps the XML
 * files that have a root tag and opens a popup listing them. The same renderer both sorts the list
 * and draws its entries, and the popup title shows the class name and the file count.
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
        final PsiClass psiClass = XmlDescriptorMarkerType.getPsiClass(element);
        List<XmlFile> descriptors = new ArrayList<>();
        WindowDescriptorService.getInstance(psiClass.getProject())
                .findCorrespondingDescriptors(psiClass, (psiFile -> {
                    XmlFile xmlFile = (XmlFile) psiFile;
                    if(xmlFile.getRootTag() != null)
                        descriptors.add(xmlFile);
                    // Returning true lets the search go on, so every matching descriptor is
                    // collected, unlike the tooltip, which stops early.
                    return true;
                }));
        XmlDescriptorMarkerType$XmlDescriptorCellRenderer renderer = new XmlDescriptorMarkerType$XmlDescriptorCellRenderer();
        Collections.sort(descriptors,
                renderer.getComparator());
        String title = String.format("<html><body>Choose Descriptor for <b>%s</b> (%s files found)</body></html>", psiClass.getName(), descriptors.size());
        PsiElementListNavigator.openTargets(e, descriptors.toArray(new XmlFile[0]),
                title, "", renderer);
    }
}
