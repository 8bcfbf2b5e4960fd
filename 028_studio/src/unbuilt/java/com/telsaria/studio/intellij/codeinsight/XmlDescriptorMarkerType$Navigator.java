/*
 * Handles clicks on a class's descriptor marker by opening a chooser over the XML window
 * descriptors that correspond to the class. It gets the class from
 * XmlDescriptorMarkerType.getPsiClass, gathers the descriptors through WindowDescriptorService,
 * and uses XmlDescriptorMarkerType$XmlDescriptorCellRenderer both to order and to show them.
 */
package com.telsaria.studio.intellij.codeinsight;

import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.intellij.codeInsight.daemon.impl.LineMarkerNavigator;
import com.intellij.codeInsight.daemon.impl.PsiElementListNavigator;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlFile;
import com.intellij.util.Processor;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class XmlDescriptorMarkerType$Navigator extends LineMarkerNavigator {
    public void browse(MouseEvent e, PsiElement element) {
        PsiClass parentElement = XmlDescriptorMarkerType.getPsiClass(element);

        List<XmlFile> descriptors = new ArrayList<>();

        WindowDescriptorService
                .getInstance(parentElement.getProject())
                .findCorrespondingDescriptors(parentElement, new Processor<XmlFile>() {
                    @Override
                    public boolean process(XmlFile xmlFile) {
                        // Files without a root tag are left out. Returning true keeps the search
                        // going through every corresponding descriptor.
                        if (xmlFile.getRootTag() != null) {
                            descriptors.add(xmlFile);
                        }
                        return true;
                    }
                });

        XmlDescriptorMarkerType$XmlDescriptorCellRenderer renderer = new XmlDescriptorMarkerType$XmlDescriptorCellRenderer();
        // The list is sorted with the comparator the renderer supplies before it is shown.
        Collections.sort(descriptors, renderer.getComparator());

        // For a class named Foo with two descriptors, the header reads "Choose Descriptor for Foo
        // (2 files found)", with the class name in bold.
        final String message = String.format("<html><body>Choose Descriptor for <b>%s</b> (%s files found)</body></html>",
                parentElement.getName(),
                descriptors.size());

        // The title argument is an empty string, so only the HTML message describes the choice.
        PsiElementListNavigator.openTargets(e, descriptors.toArray(new XmlFile[descriptors.size()]),
                message, "",
                renderer);
    }
}
