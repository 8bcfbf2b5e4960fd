package com.telsaria.studio.intellij.codeinsight;

import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.xml.util.XmlUtil;

import java.util.Collections;
import java.util.List;

public class MatchingTagsSearch {

    private MatchingTagsSearch$MethodPredicate matchingPredicate;

    public MatchingTagsSearch(MatchingTagsSearch$MethodPredicate matchingPredicate) {
        this.matchingPredicate = matchingPredicate;
    }

    /**
     * Returns an empty list when the file has no document or the document has no root tag.
     */
    public List<XmlTag> findInvokingElements(String methodName, XmlFile file) {
        XmlDocument document = file.getDocument();
        if (document == null) {
            return Collections.emptyList();
        }

        XmlTag rootTag = document.getRootTag();
        if (rootTag == null) {
            return Collections.emptyList();
        }

        MatchingTagsSearch$GatherMatchingTagsProcessor matchingTagsProcessor =
                new MatchingTagsSearch$GatherMatchingTagsProcessor(matchingPredicate, methodName);
        // Walks the root's children with a processor that gathers the tags accepted by the
        // predicate; the true argument asks for nested elements as well.
        XmlUtil.processXmlElementChildren(rootTag, matchingTagsProcessor, true);

        return matchingTagsProcessor.getFound();
    }

    /**
     * Matches a tag whose attribute equals the method name; a missing attribute gives null, which
     * never equals the name.
     */
    public static MatchingTagsSearch createElementActionInvokeSearch(String attributeName) {
        return new MatchingTagsSearch((xmlTag, methodName) ->
                methodName.equals(xmlTag.getAttributeValue(attributeName)));
    }

    /**
     * For method "refresh", a timer tag matches when onTimer is "refresh" or "invoke:refresh"; a
     * tag with any other name never matches.
     */
    public static MatchingTagsSearch createOnTimerSearch() {
        return new MatchingTagsSearch((xmlTag, methodName) -> {
            if (!"timer".equals(xmlTag.getName())) {
                return false;
            }

            String onTimerAttribute = xmlTag.getAttributeValue("onTimer");
            if (methodName.equals(onTimerAttribute)) {
                return true;
            }

            String alternativeId = "invoke:" + methodName;
            return alternativeId.equals(onTimerAttribute);
        });
    }
}
