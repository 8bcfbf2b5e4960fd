/*
 * Builds an integer Min or Max check for INTEGER and LONG properties from the matching annotation.
 * The factory selects the subclass by qualified name. The constructor reads the bound as a long
 * together with the message. validatePropertyValue parses the text with Long.parseLong and
 * delegates the comparison to the subclass's isInvalidValue.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.validators;

import com.telsaria.studio.backend.util.intellij.CubaAnnotationUtil;
import com.google.common.collect.Sets;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.intellij.ui.sd.designer.prop.SdValidator;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioPropertyType;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.psi.PsiAnnotation;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseMinMaxPropertyValidator implements SdValidator {

    /**
     * Float and double properties get no validator from this factory, because values are compared
     * as longs.
     */
    private static final Set<StudioPropertyType> ACCEPTED_TYPES = Sets.newHashSet(
            StudioPropertyType.INTEGER, StudioPropertyType.LONG);

    /**
     * Defaults to 0 when the value attribute is absent or cannot be read as a long.
     */
    private long refValue;
    private String message;

    /**
     * Returns null unless both the property type and the annotation name match.
     */
    @Nullable
    public static BaseMinMaxPropertyValidator create(StudioPropertyType type, PsiAnnotation annotation) {
        if (ACCEPTED_TYPES.contains(type)) {
            String qualifiedName = annotation.getQualifiedName();
            if (qualifiedName != null) {
                switch (qualifiedName) {
                    case "javax.validation.constraints.Max":
                        return new MaxPropertyValidator(annotation);
                    case "javax.validation.constraints.Min":
                        return new MinPropertyValidator(annotation);
                    default:
                }
            }
        }

        return null;
    }

    protected BaseMinMaxPropertyValidator(PsiAnnotation annotation) {
        Long valueAttribute = CubaAnnotationUtil.getLongAttributeValue(annotation, "value");
        if (valueAttribute != null) {
            refValue = valueAttribute;
        }

        String messageAttribute = CubaAnnotationUtil.getStringAttributeValue(annotation, "message");
        // The default key is resolved with the long bound as its argument; a custom message is
        // kept verbatim.
        if (getDefaultMessage().equals(messageAttribute)) {
            message = SdResourceBundle.message(getDefaultMessage(), refValue);
        } else {
            message = messageAttribute;
        }
    }

    @NotNull
    protected abstract String getDefaultMessage();

    /**
     * Receives the parsed property value and the stored bound, and returns true when the message
     * should be shown.
     */
    protected abstract boolean isInvalidValue(long value, long refValue);

    @Nullable
    @Override
    public String validatePropertyValue(@Nullable Object propertyValue) {
        if (propertyValue instanceof String) {
            try {
                // Example: Max 10 with text "11" returns the message. Text "3.5", or any number
                // outside the long range, throws NumberFormatException, which is caught, so the
                // value passes.
                return isInvalidValue(Long.parseLong((String) propertyValue), refValue)
                        ? message : null;
            } catch (NumberFormatException ignore) {
                // no-op
            }
        }

        return null;
    }
}
