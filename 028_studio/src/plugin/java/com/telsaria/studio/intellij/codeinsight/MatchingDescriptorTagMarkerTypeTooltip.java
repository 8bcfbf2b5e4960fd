/*
 * Builds the HTML tooltip for a method's gutter marker, listing the descriptor XML tags that
 * invoke that method. The method is taken from the marked element's parent. The descriptor files
 * come from MatchingDescriptorTagMarkerType.gatherDescriptors for its containing class. The
 * injected MatchingTagsSearch then finds the matching tags in each file, and composeText formats
 * them.
 */
package com.telsaria.studio.intellij.codeinsight;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.Function;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

class MatchingDescriptorTagMarkerTypeTooltip implements Function<PsiElement, String> {

    private MatchingTagsSearch methodInvokersSearch;

    public MatchingDescriptorTagMarkerTypeTooltip(MatchingTagsSearch methodInvokersSearch) {
        this.methodInvokersSearch = methodInvokersSearch;
    }

    @Override
    public String fun(PsiElement psiElement) {
        // The marked element must sit directly under a method; any other parent makes this cast
        // throw ClassCastException.
        PsiMethod method = (PsiMethod) psiElement.getParent();

        PsiClass psiClass = method.getContainingClass();
        // A method with no containing class gets an empty tooltip rather than a header with no
        // entries.
        if (psiClass == null)
            return "";
        List<XmlFile> descriptors = MatchingDescriptorTagMarkerType.gatherDescriptors(psiClass);

        List<XmlTag> invokingTags = new ArrayList<>(5);
        for (XmlFile descriptor : descriptors) {
            invokingTags.addAll(methodInvokersSearch.findInvokingElements(method.getName(), descriptor));
        }
        return composeText(invokingTags, "Invoked by <br>");
    }

    private String composeText(List<XmlTag> xmlTags, String text) {
        StringBuilder tooltipText = new StringBuilder();
        tooltipText.append("<html><body>");
        tooltipText.append(text);
        // The LinkedHashSet drops duplicate lines and keeps first-seen order, so two <button
        // id="ok"> tags from different descriptors show once; a tag without an id prints id="".
        Set<String> methodsStrings = new LinkedHashSet<>();
        for (XmlTag tag : xmlTags) {
            String id = tag.getAttributeValue("id");
            String element = String.format("&lt;%s id=&quot;%s&quot;&gt;", tag.getName(), id != null ? id : "");
            methodsStrings.add(String.format("&nbsp;&nbsp;&nbsp;&nbsp;%s", element));
        }
        String prefix = ""; /*hack for separator after the first element*/
        for (String methodsString : methodsStrings) {
            tooltipText.append(prefix);
            prefix = "<br>";
            tooltipText.append(methodsString);
        }
        tooltipText.append("</body></html>");
        return tooltipText.toString();
    }
}
