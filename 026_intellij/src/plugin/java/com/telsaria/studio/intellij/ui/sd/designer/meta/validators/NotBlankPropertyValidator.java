/*
 * Reports a STRING property whose value is null or contains only whitespace. The message is fixed
 * at construction: the localized default when the annotation uses the default key, otherwise the
 * annotation's own text.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.validators;

import com.telsaria.studio.backend.util.intellij.CubaAnnotationUtil;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.intellij.ui.sd.designer.prop.SdValidator;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioPropertyType;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.psi.PsiAnnotation;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

public class NotBlankPropertyValidator implements SdValidator {

    private static final String DEFAULT_MESSAGE = "{javax.validation.constraints.NotBlank.message}";

    private String message;

    /**
     * Returns a validator only for STRING properties; no annotation name is checked here.
     */
    @Nullable
    public static NotBlankPropertyValidator create(StudioPropertyType type, PsiAnnotation annotation) {
        if (StudioPropertyType.STRING == type) {
            return new NotBlankPropertyValidator(annotation);
        }

        return null;
    }

    protected NotBlankPropertyValidator(PsiAnnotation annotation) {
        String messageAttribute = CubaAnnotationUtil.getStringAttributeValue(annotation, "message");
        // The default key is resolved with no arguments.
        if (DEFAULT_MESSAGE.equals(messageAttribute)) {
            message = SdResourceBundle.message(DEFAULT_MESSAGE);
        } else {
            message = messageAttribute;
        }
    }

    @Nullable
    @Override
    public String validatePropertyValue(@Nullable Object propertyValue) {
        if (propertyValue instanceof String) {
            // StringUtils.isBlank is true for "", "   " and other whitespace-only text, so those
            // return the message, while " a " passes.
            return StringUtils.isBlank((String) propertyValue) ? message : null;
        } else if (propertyValue == null) {
            return message;
        }

        return null;
    }
}
