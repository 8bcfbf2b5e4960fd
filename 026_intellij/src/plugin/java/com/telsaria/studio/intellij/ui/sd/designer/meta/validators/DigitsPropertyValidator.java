/*
 * Checks numeric text against a Digits annotation's limits on the count of integral and fractional
 * digits. create accepts the four numeric property types. The constructor reads the integer and
 * fraction limits and builds the default message only from the limits that are present.
 * validatePropertyValue normalises the number and derives both digit counts from its precision and
 * scale.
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

import org.jetbrains.annotations.Nullable;

public class DigitsPropertyValidator implements SdValidator {

    private static final String DEFAULT_MESSAGE = "{javax.validation.constraints.Digits.message}";
    private static final Set<StudioPropertyType> ACCEPTED_TYPES = Sets.newHashSet(
            StudioPropertyType.INTEGER, StudioPropertyType.LONG,
            StudioPropertyType.FLOAT, StudioPropertyType.DOUBLE);

    /**
     * Integer.MAX_VALUE acts as "no limit" when an attribute is absent, so that side of the check
     * never triggers.
     */
    private long integer = Integer.MAX_VALUE;
    private long fraction = Integer.MAX_VALUE;
    private String message;

    @Nullable
    public static DigitsPropertyValidator create(StudioPropertyType type, PsiAnnotation annotation) {
        if (ACCEPTED_TYPES.contains(type)) {
            return new DigitsPropertyValidator(annotation);
        }

        return null;
    }

    protected DigitsPropertyValidator(PsiAnnotation annotation) {
        Long integerAttribute = CubaAnnotationUtil.getLongAttributeValue(annotation, "integer");
        if (integerAttribute != null) {
            integer = integerAttribute;
        }

        Long fractionAttribute = CubaAnnotationUtil.getLongAttributeValue(annotation, "fraction");
        if (fractionAttribute != null) {
            fraction = fractionAttribute;
        }

        String messageAttribute = CubaAnnotationUtil.getStringAttributeValue(annotation, "message");
        if (DEFAULT_MESSAGE.equals(messageAttribute)) {
            // Example: integer 3 and fraction 2 give "maximum number of integral digits: 3", ", "
            // and "maximum number of fractional digits: 2". With only integer present, the comma
            // and the fraction text are empty strings.
            String integerText = integerAttribute != null
                    ? "maximum number of integral digits: " + integer
                    : "";
            String fractionText = fractionAttribute != null
                    ? "maximum number of fractional digits: " + fraction
                    : "";
            String comma = integerAttribute != null && fractionAttribute != null
                    ? ", "
                    : "";
            message = SdResourceBundle.message(DEFAULT_MESSAGE, integerText, comma, fractionText);
        } else {
            message = messageAttribute;
        }
    }

    @Nullable
    @Override
    public String validatePropertyValue(@Nullable Object propertyValue) {
        if (propertyValue instanceof String) {
            try {
                // stripTrailingZeros makes "12.500" count as one fractional digit instead of
                // three.
                BigDecimal decimal = new BigDecimal((String) propertyValue).stripTrailingZeros();
                // integral digits are the significant digits left of the decimal point
                int digits = decimal.precision() - decimal.scale();
                // Examples: "123.45" has precision 5 and scale 2, giving 3 integral and 2
                // fractional digits. "1200" becomes 1.2E+3 with precision 2 and scale -2, giving 4
                // integral digits and 0 fractional digits after the clamp. "0.05" yields -1
                // integral digits, which never exceeds a limit.
                int fractionDigits = decimal.scale() < 0 ? 0 : decimal.scale();

                // Exceeding either limit returns the message; unparseable text is caught below and
                // passes.
                return digits > integer || fractionDigits > fraction
                        ? message : null;
            } catch (NumberFormatException ignore) {
                // no-op
            }
        }

        return null;
    }
}
