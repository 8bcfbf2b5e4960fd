/*
 * Flags designer string property values that java.net.URL cannot parse, returning the constraint
 * annotation's message. The factory builds a validator only for STRING properties. Only the
 * message attribute is read, once, at construction.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.validators;

import com.telsaria.studio.backend.util.intellij.CubaAnnotationUtil;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.intellij.ui.sd.designer.prop.SdValidator;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioPropertyType;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.psi.PsiAnnotation;

import java.net.MalformedURLException;
import java.net.URL;

import org.jetbrains.annotations.Nullable;

public class URLPropertyValidator implements SdValidator {

    private static final String DEFAULT_MESSAGE = "{org.hibernate.validator.constraints.URL.message}";

    private String message;

    @Nullable
    public static URLPropertyValidator create(StudioPropertyType type, PsiAnnotation annotation) {
        if (StudioPropertyType.STRING == type)
            return new URLPropertyValidator(annotation);
        return null;
    }

    protected URLPropertyValidator(PsiAnnotation patternAnnotation) {
        String message = CubaAnnotationUtil.getStringAttributeValue(patternAnnotation, "message");
        if (DEFAULT_MESSAGE.equals(message)) {
            // The default key is resolved through the resource bundle; any other message is kept
            // as written.
            this.message = SdResourceBundle.message(DEFAULT_MESSAGE);
        } else
            this.message = message;
    }

    @Override
    public String validatePropertyValue(@Nullable Object propertyValue) {
        // Null, non-string and empty values pass. The parse mostly rejects a missing or unknown
        // protocol, so "example" fails while "http:x" passes.
        if (propertyValue instanceof String && !((String) propertyValue).isEmpty()) {
            try {
                // The object is built only so that a malformed value raises the exception.
                URL ignored = new URL((String) propertyValue);
            } catch (MalformedURLException e) {
                return message;
            }
        }

        return null;
    }
}
