/*
 * Builds a string-length check from a Size or Hibernate Length annotation on a STRING property.
 * The factory chooses the subclass by qualified name. The constructor captures min, max and the
 * message. validatePropertyValue compares the text length against the inclusive range.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.validators;

import com.telsaria.studio.backend.util.intellij.CubaAnnotationUtil;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.intellij.ui.sd.designer.prop.SdValidator;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioPropertyType;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.psi.PsiAnnotation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseLengthPropertyValidator implements SdValidator {

    /**
     * Keeps the Java default 0 when the annotation has no min attribute.
     */
    private long min;
    private long max;
    private String message;

    /**
     * Accepts only STRING properties and the two length annotations; everything else yields null.
     */
    @Nullable
    public static BaseLengthPropertyValidator create(StudioPropertyType type, PsiAnnotation annotation) {
        if (StudioPropertyType.STRING == type) {
            String qualifiedName = annotation.getQualifiedName();
            if (qualifiedName != null) {
                switch (qualifiedName) {
                    case "javax.validation.constraints.Size":
                        return new SizePropertyValidator(annotation);
                    case "org.hibernate.validator.constraints.Length":
                        return new LengthPropertyValidator(annotation);
                    default:
                }
            }
        }

        return null;
    }

    protected BaseLengthPropertyValidator(PsiAnnotation annotation) {
        Long minAttribute = CubaAnnotationUtil.getLongAttributeValue(annotation, "min");
        if (minAttribute != null) {
            min = minAttribute;
        }

        Long maxAttribute = CubaAnnotationUtil.getLongAttributeValue(annotation, "max");
        if (maxAttribute != null) {
            max = maxAttribute;
        }

        String messageAttribute = CubaAnnotationUtil.getStringAttributeValue(annotation, "message");
        // The default message key is resolved with min and max as its two arguments.
        if (getDefaultMessage().equals(messageAttribute)) {
            message = SdResourceBundle.message(getDefaultMessage(), min, max);
        } else {
            message = messageAttribute;
        }
    }

    @NotNull
    protected abstract String getDefaultMessage();

    @Nullable
    @Override
    public String validatePropertyValue(@Nullable Object propertyValue) {
        // Values that are not strings, null included, are never reported by this check.
        if (propertyValue instanceof String) {
            int length = ((String) propertyValue).length();
            // Both bounds are inclusive. With min 2 and max 5, "ab" and "abcde" pass, while "a"
            // and "abcdef" return the message. Length counts UTF-16 char units.
            return length < min || length > max
                    ? message
                    : null;
        }

        return null;
    }
}
