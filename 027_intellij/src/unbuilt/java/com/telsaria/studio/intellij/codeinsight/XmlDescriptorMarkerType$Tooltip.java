/*
 * Builds the tooltip text for the descriptor marker. When fewer than
 * MAX_DESCRIPTORS_FOR_CLASS_SHOWN descriptors with a root tag exist, it lists their file names in
 * HTML. Otherwise it returns a plain generic line, and the search stops early once the limit is
 * reached.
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
     * Reaching this many descriptors turns the tooltip into the generic line.
     */
    private static final int MAX_DESCRIPTORS_FOR_CLASS_SHOWN = 4;

    @Override
    public String fun(PsiElement element) {
        final List<XmlFile> descriptors = new ArrayList<>(MAX_DESCRIPTORS_FOR_CLASS_SHOWN);
        PsiClass psiClass = XmlDescriptorMarkerType.getPsiClass(element);
        WindowDescriptorService.getInstance(psiClass.getProject())
                .findCorrespondingDescriptors(psiClass, candidate -> {
                    XmlFile descriptor = (XmlFile) candidate;
                    if (descriptor.getRootTag() != null) {
                        descriptors.add(descriptor);
                    }
                    // Returning false stops the search, so with six descriptors only four are
                    // collected.
                    return descriptors.size() < MAX_DESCRIPTORS_FOR_CLASS_SHOWN;
                });

        // Uses >= because the list never grows past the limit: the search stops as soon as the
        // fourth descriptor is added.
        if (descriptors.size() >= MAX_DESCRIPTORS_FOR_CLASS_SHOWN) {
            return "Has corresponding descriptors";
        } else {
            // With files a.xml and b.xml, the prefix is followed by both names, each indented by
            // four non-breaking spaces and separated by a line break; an empty list gives the
            // prefix alone.
            return composeText(descriptors, "Has corresponding descriptors <br>");
        }
    }

    private String composeText(List<XmlFile> descriptors, String prefix) {
        StringBuilder tooltip = new StringBuilder();

        tooltip.append("<html><body>");

        tooltip.append(prefix);

        // Keeps insertion order and drops repeated lines, so two descriptors with the same file
        // name appear once.
        Set<String> descriptorsString = new LinkedHashSet<>();

        for (XmlFile descriptor : descriptors) {
            String name = descriptor.getName();
            descriptorsString.add(String.format("&nbsp;&nbsp;&nbsp;&nbsp;%s", name));
        }

        // The separator starts empty, so a break is placed only between lines and never before the
        // first.
        String separator = "";
        for (String line : descriptorsString) {
            tooltip.append(separator);
            separator = "<br>";
            tooltip.append(line);
        }

        tooltip.append("</body></html>");
        return tooltip.toString();
    }
}
