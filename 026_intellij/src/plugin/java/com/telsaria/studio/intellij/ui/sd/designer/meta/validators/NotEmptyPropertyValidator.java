/*
 * Reports a STRING property whose value is null or has zero length. Unlike the blank check,
 * whitespace counts as content. The message is the localized default key or the annotation's
 * custom text.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.validators;

import com.telsaria.studio.backend.util.intellij.CubaAnnotationUtil;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.intellij.ui.sd.designer.prop.SdValidator;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioPropertyType;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.psi.PsiAnnotation;

import org.jetbrains.annotations.Nullable;

public class NotEmptyPropertyValidator implements SdValidator {

    private static final String DEFAULT_MESSAGE = "{javax.validation.constraints.NotEmpty.message}";

    private String message;

    /**
     * Returns a validator only for STRING properties; no annotation name is checked here.
     */
    @Nullable
    public static NotEmptyPropertyValidator create(StudioPropertyType type, PsiAnnotation annotation) {
        if (StudioPropertyType.STRING == type) {
            return new NotEmptyPropertyValidator(annotation);
        }

        return null;
    }

    protected NotEmptyPropertyValidator(PsiAnnotation annotation) {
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
            // Only "" fails; "  " has length 2 and passes.
            return ((String) propertyValue).isEmpty() ? message : null;
        } else if (propertyValue == null) {
            return message;
        }

        return null;
    }
}
