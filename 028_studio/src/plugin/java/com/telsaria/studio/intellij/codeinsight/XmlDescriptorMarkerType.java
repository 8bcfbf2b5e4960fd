/*
 * Defines a gutter marker type that links a class to its XML screen descriptors through the window
 * descriptor service. The tooltip and the click navigator both resolve the class that contains the
 * marked element. Each then asks the service for matching descriptor files and keeps only files
 * that have a root tag. The tooltip stops collecting at four files and then shows a short generic
 * message. The navigator collects every match, sorts the files with the cell renderer's comparator
 * and opens a chooser popup.
 */
package com.telsaria.studio.intellij.codeinsight;

import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.intellij.codeInsight.daemon.impl.LineMarkerNavigator;
import com.intellij.codeInsight.daemon.impl.MarkerType;
import com.intellij.codeInsight.daemon.impl.PsiElementListNavigator;
import com.intellij.ide.util.PsiElementListCellRenderer;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlFile;
import com.intellij.util.Function;
import com.intellij.util.Processor;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.uast.UClass;
import org.jetbrains.uast.UastUtils;

public class XmlDescriptorMarkerType extends MarkerType {
    public XmlDescriptorMarkerType() {
        // XML_DESCRIPTOR is the marker type id; the tooltip and navigator below supply the hover
        // text and the click behaviour.
        super("XML_DESCRIPTOR",
                new Tooltip(),
                new Navigator()
        );
    }

    /**
     * Walks up from the marked element to the nearest UAST class and returns its Java PSI view, so
     * any element inside a class maps to that class.
     */
    static PsiClass getPsiClass(PsiElement e) {
        return UastUtils.findContaining(e, UClass.class).getJavaPsi();
    }

    private static class Tooltip implements Function<PsiElement, String> {

        /**
         * Cap on descriptors listed by name in the tooltip; reaching it switches to the short
         * message without names.
         */
        private static final int MAX_DESCRIPTORS_FOR_CLASS_SHOWN = 4;

        @Override
        public String fun(PsiElement element) {
            final List<XmlFile> list = new ArrayList<>(MAX_DESCRIPTORS_FOR_CLASS_SHOWN);
            PsiClass psiClass = XmlDescriptorMarkerType.getPsiClass(element);
            WindowDescriptorService service = WindowDescriptorService.getInstance(psiClass.getProject());
            service.findCorrespondingDescriptors(psiClass, new Processor<XmlFile>() {
                @Override
                public boolean process(XmlFile psiElements) {
                    if (psiElements.getRootTag() != null) {
                        list.add(psiElements);
                    }
                    // Returning false stops the service's search, so at most four files are
                    // gathered; files without a root tag are skipped and do not count toward the
                    // cap.
                    return list.size() < MAX_DESCRIPTORS_FOR_CLASS_SHOWN;
                }
            });
            // Four matches list no names at all. Three matching files produce the title followed
            // by three indented names, one per line.
            if (list.size() >= MAX_DESCRIPTORS_FOR_CLASS_SHOWN) {
                return "Has corresponding descriptors";
            } else {
                return composeText(list, "Has corresponding descriptors <br>");
            }
        }

        private String composeText(final List<XmlFile> elements, String title) {
            StringBuilder sb = new StringBuilder();
            sb.append("<html><body>");
            sb.append(title);
            // LinkedHashSet drops repeated file names but keeps the order the service reported
            // them in, so two descriptors with the same name in different folders appear once.
            Set<String> rows = new LinkedHashSet<>();
            for (XmlFile file : elements) {
                String name = file.getName();
                rows.add(String.format("&nbsp;&nbsp;&nbsp;&nbsp;%s", name));
            }
            // The separator starts empty, so a break goes between rows and never before the first
            // one.
            String sep = "";
            for (String elt : rows) {
                sb.append(sep);
                sep = "<br>";
                sb.append(elt);
            }
            sb.append("</body></html>");
            return sb.toString();
        }

    }

    private static class Navigator extends LineMarkerNavigator {
        @Override
        public void browse(MouseEvent e, PsiElement element) {
            PsiClass psiClass = XmlDescriptorMarkerType.getPsiClass(element);
            List<XmlFile> correspondingDescriptors = new ArrayList<>();
            WindowDescriptorService service = WindowDescriptorService.getInstance(psiClass.getProject());
            service.findCorrespondingDescriptors(psiClass, xmlFile -> {
                if (xmlFile.getRootTag() != null) {
                    correspondingDescriptors.add(xmlFile);
                }
                // Always continues the search so that the popup offers every descriptor, not just
                // the first few.
                return true;
            });

            XmlDescriptorCellRenderer cellRenderer = new XmlDescriptorCellRenderer();
            Collections.sort(correspondingDescriptors, cellRenderer.getComparator());
            // The count in the title is the size of the filtered list, so files without a root tag
            // are not counted.
            String title = String.format("<html><body>Choose Descriptor for <b>%s</b> (%s files found)</body></html>",
                    psiClass.getName(), correspondingDescriptors.size());
            PsiElementListNavigator.openTargets(e,
                    correspondingDescriptors.toArray(new XmlFile[correspondingDescriptors.size()]),
                    title,
                    "",
                    cellRenderer);
        }
    }

    /**
     * Shows each descriptor by its file name alone, with no container text and no icon flags.
     */
    public static class XmlDescriptorCellRenderer extends PsiElementListCellRenderer<XmlFile> {
        @Override
        public String getElementText(XmlFile entityClass) {
            return entityClass.getName();
        }

        @Nullable
        @Override
        protected String getContainerText(XmlFile element, String name) {
            return null;
        }

        @Override
        protected int getIconFlags() {
            return 0;
        }
    }
}
