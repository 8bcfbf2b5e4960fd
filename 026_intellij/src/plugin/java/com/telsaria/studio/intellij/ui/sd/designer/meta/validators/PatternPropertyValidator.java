/*
 * Checks designer string property values against the regular expression of a pattern constraint
 * annotation. When a non-empty value does not match, it returns the annotation's message. The
 * factory builds a validator only for STRING properties and returns null for any other type. The
 * constructor reads the annotation's attributes once.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.validators;

import com.telsaria.studio.backend.util.intellij.CubaAnnotationUtil;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.intellij.ui.sd.designer.prop.SdValidator;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioPropertyType;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.psi.PsiAnnotation;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.jetbrains.annotations.Nullable;

public class PatternPropertyValidator implements SdValidator {

    private static final String DEFAULT_MESSAGE = "{javax.validation.constraints.Pattern.message}";

    private Pattern pattern;
    private String message;

    @Nullable
    public static PatternPropertyValidator create(StudioPropertyType type, PsiAnnotation patternAnnotation) {
        if (StudioPropertyType.STRING == type)
            return new PatternPropertyValidator(patternAnnotation);
        return null;
    }

    protected PatternPropertyValidator(PsiAnnotation patternAnnotation) {
        String pattern = CubaAnnotationUtil.getStringAttributeValue(patternAnnotation, "regexp");
        if (pattern != null) {
            try {
                // If the regexp does not compile, pattern stays null and validatePropertyValue
                // lets every value pass.
                this.pattern = Pattern.compile(pattern);
            } catch (PatternSyntaxException e) {
                //ignore
            }
        }
        String message = CubaAnnotationUtil.getStringAttributeValue(patternAnnotation, "message");
        // The default placeholder key is resolved through the resource bundle, with the raw regexp
        // text as its argument. Any other message, including null, is kept as written.
        if (DEFAULT_MESSAGE.equals(message)) {
            this.message = SdResourceBundle.message(DEFAULT_MESSAGE, pattern);
        } else
            this.message = message;
    }

    @Override
    public String validatePropertyValue(@Nullable Object propertyValue) {
        // Null, non-string and empty values pass. matches() needs the whole value to match, so the
        // regexp [0-9]+ rejects "12a" but accepts "12".
        if (pattern != null && propertyValue instanceof String && !((String) propertyValue).isEmpty() && !pattern.matcher((String)propertyValue).matches()){
            return message;
        }
        return null;
    }
}
