/*
 * Gutter marker type whose tooltip and navigator are both built around one MatchingTagsSearch. The
 * same search also answers direct queries for the descriptor tags that invoke a method name.
 * gatherDescriptors collects the XML descriptor files linked to a class through
 * WindowDescriptorService.
 */
package com.telsaria.studio.intellij.codeinsight;

import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.intellij.codeInsight.daemon.impl.MarkerType;
import com.intellij.psi.PsiClass;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import java.util.ArrayList;
import java.util.List;

public class MatchingDescriptorTagMarkerType extends MarkerType {

    private MatchingTagsSearch methodInvokersSearch;

    public MatchingDescriptorTagMarkerType(String name, MatchingTagsSearch methodInvokersSearch) {
        // The tooltip, the navigator and this type all share one search instance, so they apply
        // the same matching rule.
        super(name, new MatchingDescriptorTagMarkerType$Tooltip(methodInvokersSearch), new MatchingDescriptorTagMarkerType$Navigator(methodInvokersSearch));
        this.methodInvokersSearch = methodInvokersSearch;
    }

    /**
     * The processor always returns true, so every candidate is collected; each one is cast to
     * XmlFile, and files without a root tag are kept.
     */
    static List<XmlFile> gatherDescriptors(PsiClass psiClass) {
        final List<XmlFile> descriptors = new ArrayList<>(5);
        WindowDescriptorService.getInstance(psiClass.getProject())
                .findCorrespondingDescriptors(psiClass, candidate -> {
                    descriptors.add((XmlFile) candidate);
                    return true;
                });
        return descriptors;
    }

    public List<XmlTag> findInvokingElements(String methodName, XmlFile descriptor) {
        return methodInvokersSearch.findInvokingElements(methodName, descriptor);
    }
}
