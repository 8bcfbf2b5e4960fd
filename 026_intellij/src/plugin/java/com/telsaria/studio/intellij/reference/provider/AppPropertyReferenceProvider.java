/*
 * Finds ${...} placeholders in XML attribute values and in properties-file values and turns each
 * placeholder's key into an AppPropertyReference. Both entry paths feed their text into
 * collectFromText, which differs only by the offset it adds to map positions in the text onto
 * positions in the PSI element. A default part written after "?:" is cut off, so only the key is
 * covered by the reference.
 */
package com.telsaria.studio.intellij.reference.provider;

import com.telsaria.studio.intellij.reference.SPsiReferenceProvider;
import com.intellij.lang.properties.psi.Property;
import com.intellij.lang.properties.psi.impl.PropertyValueImpl;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.util.ProcessingContext;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Build references to application properties from possible locations
 */
public class AppPropertyReferenceProvider extends SPsiReferenceProvider {

    /**
     * Group 1 is everything between "${" and the first "}" and needs at least one character, so
     * "${}" never matches.
     */
    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\$\\{([^\\}]+)\\}");

    @Override
    @NotNull
    protected PsiReference[] doGetReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
        if (element instanceof XmlAttributeValue) {
            return gatherFromXmlAttributeValue((XmlAttributeValue) element);
        }
        if (element instanceof PropertyValueImpl) {
            return gatherFromPropertyValue((PropertyValueImpl) element);
        }
        return PsiReference.EMPTY_ARRAY;
    }

    private PsiReference[] gatherFromXmlAttributeValue(XmlAttributeValue attrValue) {
        String text = attrValue.getValue();
        if (StringUtils.isEmpty(text)) {
            return PsiReference.EMPTY_ARRAY;
        }

        // Offset 1 because getValue() drops the opening quote that the attribute value element's
        // own text still starts with.
        return collectFromText(attrValue, text, 1);
    }

    private PsiReference[] gatherFromPropertyValue(PropertyValueImpl propertyValue) {
        if (propertyValue.getParent() != null && propertyValue.getParent() instanceof Property) {
            String text = ((Property) propertyValue.getParent()).getValue();
            if (StringUtils.isEmpty(text)) {
                return PsiReference.EMPTY_ARRAY;
            }
            // Offset 0: the value text is measured from the start of the property value element
            // itself.
            return collectFromText(propertyValue, text, 0);
        }

        return PsiReference.EMPTY_ARRAY;
    }

    private PsiReference[] collectFromText(PsiElement element, String text, int offset) {
        List<PsiReference> references = null;
        Matcher matcher = PLACEHOLDER_PATTERN.matcher(text);
        while (matcher.find()) {
            String match = matcher.group(1);
            // Example: in "a${x.y?:z}b" with offset 0, the match spans 1..10, so start is 3 and
            // end is 9, covering "x.y?:z". The divider at index 3 then trims the key to "x.y" and
            // end becomes 6.
            int start = matcher.start() + 2 + offset;
            int end = matcher.end() - 1 + offset;
            int defaultValueDivider = match.indexOf("?:");
            if (defaultValueDivider >= 0) {
                match = match.substring(0, defaultValueDivider);
                end = start + match.length();
            }
            // Fails only when "?:" comes first, as in "${?:v}", leaving an empty key with no
            // reference.
            if (start < end) {
                // The list is created on the first hit, so text without placeholders allocates
                // nothing.
                if (references == null) {
                    references = new ArrayList<>(4);
                }
                references.add(new AppPropertyReference(match, true, element, new TextRange(start, end)));
            }
        }
        return references == null ? PsiReference.EMPTY_ARRAY : references.toArray(new PsiReference[0]);
    }
}
