/*
 * Builds the gutter-marker tooltip that lists the XML descriptors matching the Java class of the
 * element. The descriptor search stops once four files with a root tag have been gathered. At that
 * count only a generic line is shown; below it, the file names are listed as HTML under a heading.
 */
package com.telsaria.studio.intellij.codeinsight;

import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlFile;
import com.intellij.util.Function;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

class XmlDescriptorMarkerType$Tooltip implements Function<PsiElement, String> {
    /**
     * Cap on the number of descriptors listed. Reaching it switches the tooltip to the short text
     * without any names.
     */
    private static final int MAX_DESCRIPTORS_FOR_CLASS_SHOWN = 4;

    @Override
    public String fun(PsiElement element) {
        List<XmlFile> descriptors = new ArrayList<>(MAX_DESCRIPTORS_FOR_CLASS_SHOWN);
        final PsiClass psiClass = XmlDescriptorMarkerType.getPsiClass(element);
        WindowDescriptorService.getInstance(psiClass.getProject())
                .findCorrespondingDescriptors(psiClass, psiFile -> {
                    XmlFile xmlFile = (XmlFile) psiFile;
                    if (xmlFile.getRootTag() != null)
                        descriptors.add(xmlFile);
                    // Returning false ends the search: after the fourth accepted file the size is
                    // 4, so no further files are visited.
                    return descriptors.size() < MAX_DESCRIPTORS_FOR_CLASS_SHOWN;
                });

        // Four or more found means the list may be incomplete, so no names are shown.
        if (descriptors.size() >= MAX_DESCRIPTORS_FOR_CLASS_SHOWN) {
            return "Has corresponding descriptors";
        }
        return composeText(descriptors, "Has corresponding descriptors <br>");
    }

    private String composeText(List<XmlFile> descriptors, String title) {
        StringBuilder sb = new StringBuilder();
        sb.append("<html><body>");
        sb.append(title);
        // Keeps first-seen order but drops repeated entries, so two descriptors with the same file
        // name appear only once.
        Set<String> used = new LinkedHashSet<>();
        String nbsp = "&nbsp;&nbsp;&nbsp;&nbsp;";
        for (XmlFile descriptor : descriptors) {
            String name = descriptor.getName();
            used.add(String.format(nbsp + "%s", name));
        }
        // Empty before the first name and <br> after it, so separators fall only between entries.
        // Three names give name1<br>name2<br>name3 after the title.
        String delimiter = "";
        for (String name : used) {
            sb.append(delimiter);
            delimiter = "<br>";
            sb.append(name);
        }
        sb.append("</body></html>");
        return sb.toString();
    }
}
