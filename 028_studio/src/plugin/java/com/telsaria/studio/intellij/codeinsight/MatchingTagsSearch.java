/*
 * Finds XML tags in a descriptor file that refer to a given method name, with the matching rule
 * supplied as a predicate. findInvokingElements walks the tags under the root with a processor
 * that tests each tag and collects the matches in traversal order. One factory builds a predicate
 * on any named attribute, the other one for timer tags.
 */
package com.telsaria.studio.intellij.codeinsight;

import com.intellij.psi.PsiElement;
import com.intellij.psi.search.PsiElementProcessor;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.xml.util.XmlUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class MatchingTagsSearch {
    private MethodPredicate matchingPredicate;

    public MatchingTagsSearch(MethodPredicate matchingPredicate) {
        this.matchingPredicate = matchingPredicate;
    }

    public List<XmlTag> findInvokingElements(String methodName, XmlFile xmlFile) {
        XmlDocument document = xmlFile.getDocument();
        // A file with no document or no root tag yields an empty, immutable list.
        if (document == null) return Collections.<XmlTag>emptyList();
        XmlTag xmlTag = document.getRootTag();
        if (xmlTag == null) return Collections.<XmlTag>emptyList();
        GatherMatchingTagsProcessor processor = new GatherMatchingTagsProcessor(matchingPredicate, methodName);
        // Passing true makes the walk go into nested tags, not only the direct children of the
        // root.
        XmlUtil.processXmlElementChildren(xmlTag, processor, true);
        return processor.getFound();
    }

    public static MatchingTagsSearch createElementActionInvokeSearch(final String attrName) {
        return new MatchingTagsSearch(new MethodPredicate() {
            @Override
            public boolean apply(XmlTag tag, String targetMethod) {
                // Exact match on the named attribute; a tag without it gives null, which never
                // equals the method name.
                return targetMethod.equals(tag.getAttributeValue(attrName));
            }
        });
    }

    public static MatchingTagsSearch createOnTimerSearch() {
        return new MatchingTagsSearch(new MethodPredicate() {
            @Override
            public boolean apply(XmlTag tag, String targetMethod) {
                // Only tags named timer can match.
                if (!"timer".equals(tag.getName()))
                    return false;

                String invoke = tag.getAttributeValue("onTimer");

                // onTimer may hold the bare name or the name prefixed with invoke:, so for a
                // method tick both tick and invoke:tick match.
                if (targetMethod.equals(invoke))
                    return true;

                if (("invoke:" + targetMethod).equals(invoke))
                    return true;

                return false;
            }
        });
    }

    public interface MethodPredicate {
        boolean apply(XmlTag tag, String targetMethod);
    }

    static class GatherMatchingTagsProcessor implements PsiElementProcessor {
        /**
         * Filled by execute during one walk and handed back as is by getFound, so each search
         * builds a new processor.
         */
        private List<XmlTag> found = new ArrayList<XmlTag>();
        private final MethodPredicate matchingPredicate;
        private final String methodName;

        public GatherMatchingTagsProcessor(
                MethodPredicate matchingPredicate, String methodName) {
            this.matchingPredicate = matchingPredicate;
            this.methodName = methodName;
        }

        final List<XmlTag> getFound() {
            return found;
        }

        @Override
        public boolean execute(@NotNull PsiElement e) {
            // Non-tag elements are skipped; returning true here and below keeps the walk going, so
            // every tag is tested.
            if (!(e instanceof XmlTag)) return true;

            XmlTag tag = (XmlTag) e;

            if (matchingPredicate.apply(tag, methodName))
                found.add(tag);

            return true;
        }
    }
}
