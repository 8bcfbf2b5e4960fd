/*
 * Finds ${name} placeholders in XML attribute values and in property values and turns each name
 * into a soft AppPropertyReference whose range covers only the name. collectFromText maps match
 * offsets in the value text to ranges in the element. Its xmlOffset is 1 for attribute values, to
 * skip the opening quote, and 0 for property values. Text from "?:" onward is cut off both the key
 * and its range.
 */
package com.telsaria.studio.intellij.reference.provider;

import com.intellij.lang.properties.psi.Property;
import com.intellij.lang.properties.psi.impl.PropertyValueImpl;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.util.ProcessingContext;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class AppPropertyReferenceProvider extends PsiReferenceProvider {
    /**
     * Group 1 captures everything between ${ and the first closing brace, so a brace nested inside
     * the name ends the match early.
     */
    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\$\\{([^\\}]+)\\}");

    @NotNull
    @Override
    public PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
        if (element instanceof XmlAttributeValue) {
            return gatherFromXmlAttributeValue((XmlAttributeValue) element);
        } else if (element instanceof PropertyValueImpl) {
            return gatherFromPropertyValue((PropertyValueImpl) element);
        }

        return PsiReference.EMPTY_ARRAY;
    }

    private PsiReference[] gatherFromXmlAttributeValue(XmlAttributeValue element) {
        final String value = element.getValue();
        if (StringUtils.isEmpty(value)) {
            return PsiReference.EMPTY_ARRAY;
        }

        return collectFromText(element, value, 1);
    }

    private PsiReference[] gatherFromPropertyValue(PropertyValueImpl element) {
        if (element.getParent() != null && element.getParent() instanceof Property) {
            // The text is taken from the parent Property, and the ranges are applied to this value
            // element with no offset.
            String value = ((Property) element.getParent()).getValue();
            if (StringUtils.isEmpty(value)) {
                return PsiReference.EMPTY_ARRAY;
            }

            return collectFromText(element, value, 0);
        }

        return PsiReference.EMPTY_ARRAY;
    }

    private PsiReference[] collectFromText(PsiElement element, String value, int xmlOffset) {
        Matcher matcher = PLACEHOLDER_PATTERN.matcher(value);
        List<AppPropertyReference> references = null;
        while (matcher.find()) {
            String ref = matcher.group(1);
            // For the attribute text "x${a.b}y", the match starts at 1 and ends at 7, so start =
            // 1+1+2 = 4 and end = 7+1-1 = 7, which covers "a.b" in the quoted element text.
            int start = matcher.start() + xmlOffset + 2;
            int end = matcher.end() + xmlOffset - 1;
            // For "${a?:b}" the key becomes "a" and end is moved to start + 1, so the range covers
            // only the key.
            int delimiter = ref.indexOf("?:");
            if (delimiter >= 0) {
                ref = ref.substring(0, delimiter);
                end = start + ref.length();
            }
            // Skips empty keys, such as in "${?:x}", where start equals end.
            if (start < end) {
                if (references == null) {
                    references = new ArrayList<>(4);
                }
                // Soft, so an unresolved name isn't reported as an error.
                references.add(new AppPropertyReference(ref, true, element, new TextRange(start, end)));
            }
        }
        return references == null ? PsiReference.EMPTY_ARRAY : references.toArray(new PsiReference[references.size()]);
    }
}
