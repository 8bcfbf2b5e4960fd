/*
 * Checks the sign of numeric text against one of the four sign annotations: Negative,
 * NegativeOrZero, Positive and PositiveOrZero. The factory maps each annotation name to its
 * subclass. Only the message is captured, since these annotations carry no bound.
 * validatePropertyValue parses the text as a double and asks the subclass's isInvalidValue whether
 * the sign is wrong.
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

public abstract class BaseZeroComparisonPropertyValidator implements SdValidator {

    /**
     * Integer and floating-point properties are all compared through a double.
     */
    private static final Set<StudioPropertyType> ACCEPTED_TYPES = Sets.newHashSet(
            StudioPropertyType.INTEGER, StudioPropertyType.LONG,
            StudioPropertyType.FLOAT, StudioPropertyType.DOUBLE);

    private String message;

    /**
     * Returns null for other property types or annotation names.
     */
    @Nullable
    public static BaseZeroComparisonPropertyValidator create(StudioPropertyType type, PsiAnnotation annotation) {
        if (ACCEPTED_TYPES.contains(type)) {
            String qualifiedName = annotation.getQualifiedName();
            if (qualifiedName != null) {
                switch (qualifiedName) {
                    case "javax.validation.constraints.Negative":
                        return new NegativePropertyValidator(annotation);
                    case "javax.validation.constraints.NegativeOrZero":
                        return new NegativeOrZeroPropertyValidator(annotation);
                    case "javax.validation.constraints.Positive":
                        return new PositivePropertyValidator(annotation);
                    case "javax.validation.constraints.PositiveOrZero":
                        return new PositiveOrZeroPropertyValidator(annotation);
                    default:
                }
            }
        }

        return null;
    }

    protected BaseZeroComparisonPropertyValidator(PsiAnnotation annotation) {
        String messageAttribute = CubaAnnotationUtil.getStringAttributeValue(annotation, "message");
        if (getDefaultMessage().equals(messageAttribute)) {
            // The default key is resolved with no arguments, because sign messages have no bound
            // to insert.
            message = SdResourceBundle.message(getDefaultMessage());
        } else {
            message = messageAttribute;
        }
    }

    @NotNull
    protected abstract String getDefaultMessage();

    /**
     * Receives the parsed double; each subclass decides whether zero counts as valid.
     */
    protected abstract boolean isInvalidValue(double value);

    @Nullable
    @Override
    public String validatePropertyValue(@Nullable Object propertyValue) {
        if (propertyValue instanceof String) {
            try {
                // Double.parseDouble accepts forms such as "1e3", " 5 ", "NaN" and "Infinity".
                // Every comparison with NaN is false, so the shown subclasses never report NaN.
                // Text that cannot be parsed is caught and passes.
                return isInvalidValue(Double.parseDouble((String) propertyValue))
                        ? message : null;
            } catch (NumberFormatException ignore) {
                // no-op
            }
        }

        return null;
    }
}
