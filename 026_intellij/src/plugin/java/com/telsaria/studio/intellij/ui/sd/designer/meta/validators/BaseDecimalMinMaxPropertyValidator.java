/*
 * Turns a DecimalMax or DecimalMin annotation on a numeric property into a validator for the text
 * typed into the designer. The static factory picks the subclass from the annotation's qualified
 * name. The constructor reads the bound and the message once. Each validatePropertyValue call then
 * parses the text as a BigDecimal and lets the subclass's isInvalidValue decide whether the bound
 * is broken. A null result means the value passed or could not be checked; otherwise the stored
 * message is returned.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.validators;

import com.telsaria.studio.backend.util.intellij.CubaAnnotationUtil;
import com.google.common.collect.Sets;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.intellij.ui.sd.designer.prop.SdValidator;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioPropertyType;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.psi.PsiAnnotation;

import java.math.BigDecimal;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseDecimalMinMaxPropertyValidator implements SdValidator {

    /**
     * Only these four property types get a decimal bound check; for any other type create returns
     * null.
     */
    private static final Set<StudioPropertyType> ACCEPTED_TYPES = Sets.newHashSet(
            StudioPropertyType.INTEGER, StudioPropertyType.LONG,
            StudioPropertyType.FLOAT, StudioPropertyType.DOUBLE);

    /**
     * Stays null when the annotation has no value attribute or the attribute is not a valid
     * decimal, and in that case validatePropertyValue accepts every value.
     */
    private BigDecimal refValue;
    private String message;

    /**
     * Returns null for an unsupported property type, a missing qualified name or any other
     * annotation, which tells the caller that no decimal validator applies.
     */
    @Nullable
    public static BaseDecimalMinMaxPropertyValidator create(StudioPropertyType type, PsiAnnotation annotation) {
        if (ACCEPTED_TYPES.contains(type)) {
            String qualifiedName = annotation.getQualifiedName();
            if (qualifiedName != null) {
                switch (qualifiedName) {
                    case "javax.validation.constraints.DecimalMax":
                        return new DecimalMaxPropertyValidator(annotation);
                    case "javax.validation.constraints.DecimalMin":
                        return new DecimalMinPropertyValidator(annotation);
                    default:
                }
            }
        }

        return null;
    }

    /**
     * Calls the abstract getDefaultMessage before the subclass constructor body runs, so
     * subclasses must return a constant rather than an instance field.
     */
    protected BaseDecimalMinMaxPropertyValidator(PsiAnnotation annotation) {
        String valueAttribute = CubaAnnotationUtil.getStringAttributeValue(annotation, "value");
        if (valueAttribute != null) {
            try {
                // For example, "0.5" becomes 0.5, while "abc" throws, the exception is ignored and
                // refValue stays null.
                refValue = new BigDecimal(valueAttribute);
            } catch (NumberFormatException ignore) {
            }
        }

        String messageAttribute = CubaAnnotationUtil.getStringAttributeValue(annotation, "message");
        // A message equal to the default key is resolved through SdResourceBundle with the bound
        // as its argument; any custom message is stored as written, with nothing substituted.
        if (getDefaultMessage().equals(messageAttribute)) {
            message = SdResourceBundle.message(getDefaultMessage(), refValue);
        } else {
            message = messageAttribute;
        }
    }

    @NotNull
    protected abstract String getDefaultMessage();

    /**
     * Both arguments are non-null here, because validatePropertyValue checks refValue and a
     * BigDecimal constructor never returns null.
     */
    protected abstract boolean isInvalidValue(@NotNull BigDecimal value, @NotNull BigDecimal refValue);

    @Nullable
    @Override
    public String validatePropertyValue(@Nullable Object propertyValue) {
        if (refValue != null && propertyValue instanceof String) {
            try {
                // Example: DecimalMax "10" with text "10.5" gives compareTo > 0, so the message is
                // returned. Text such as "1,5" throws NumberFormatException, which is caught, and
                // null is returned.
                return isInvalidValue(new BigDecimal((String) propertyValue), refValue)
                        ? message : null;
            } catch (NumberFormatException ignore) {
                // no-op
            }
        }

        return null;
    }
}
