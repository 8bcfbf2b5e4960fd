/*
 * Builds lists of IconInfo from icon enums. The first constructor argument of each enum constant
 * is read as a constant string, turned into a FontIcon through CubaFontAwesomeImpl, and paired
 * with an id or a description. loadIconsFromEnum scans every enum in a file and lets the caller
 * compute each id from the field and its path. loadIconsFromClass handles a single enum and labels
 * each icon with its constant name, prefixed by the FONT_FAMILY value when that constant exists.
 */
package com.telsaria.studio.ui.util.icon.util;

import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.ui.sd.layout.model.IconInfo;
import com.telsaria.studio.ui.util.icon.model.CubaFontAwesomeImpl;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassOwner;
import com.intellij.psi.PsiField;
import com.vaadin.server.FontIcon;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.uast.UElement;
import org.jetbrains.uast.UEnumConstant;
import org.jetbrains.uast.UExpression;
import org.jetbrains.uast.UastContextKt;
import org.jetbrains.uast.java.JavaUField;

public class EnumIconsSupport {

    private static final String FONT_ICON_PREFIX = "font-icon:";

    @NotNull
    public static List<IconInfo> loadIconsFromEnum(PsiClassOwner configFile,
                                                   BiFunction<PsiField, String, String> idExtractor) {
        List<IconInfo> icons = new ArrayList<>();
        PsiClass[] classes = configFile.getClasses();
        for (PsiClass cls : classes) {
            // Classes in the file that are not enums are ignored.
            if (cls.isEnum()) {
                List<PsiField> enumConstants = MetadataUtil.getEnumConstants(cls);
                for (PsiField psiField : enumConstants) {
                    String resourcePath = extractEnumArgument(psiField);
                    // Constants without a usable string argument are skipped rather than producing
                    // an icon.
                    if (resourcePath == null) {
                        continue;
                    }
                    FontIcon temp = createCubaFontAwesome(resourcePath, configFile.getProject());
                    icons.add(new IconInfo(temp,
                            idExtractor.apply(psiField, resourcePath)));
                }
            }
        }
        return icons;
    }

    /**
     * StringUtils.startsWith returns false for a null link, so no null check is needed.
     */
    public static boolean isFontAwesome(String link) {
        return StringUtils.startsWith(link, FONT_ICON_PREFIX);
    }

    public static FontIcon createCubaFontAwesome(String resourcePath, Project project) {
        // Drops the first FONT_ICON_PREFIX.length() characters without checking that the prefix is
        // present; "font-icon:HOME" gives the code "HOME", a string shorter than the prefix gives
        // "", and null stays null.
        String code = StringUtils.substring(resourcePath, FONT_ICON_PREFIX.length());
        CubaFontAwesomeImpl cubaFontAwesome = new CubaFontAwesomeImpl(project);
        return cubaFontAwesome.valueOf(code);
    }

    /**
     * Returns null when the field is not a UAST enum constant, has no arguments, or has a first
     * argument that does not evaluate to a constant.
     */
    @Nullable
    public static String extractEnumArgument(PsiField psiField) {
        UElement uElement = UastContextKt.toUElement(psiField);
        if (!(uElement instanceof UEnumConstant)) {
            return null;
        }

        UEnumConstant uEnumConstant = (UEnumConstant) uElement;
        List<UExpression> valueArguments = uEnumConstant.getValueArguments();
        if (valueArguments.isEmpty()) {
            return null;
        }

        // Only the first argument counts; evaluate() computes a compile-time value, such as a
        // string literal or a concatenation of constants.
        Object res = valueArguments.get(0).evaluate();
        return res == null ? null : res.toString();
    }

    @NotNull
    public static List<IconInfo> loadIconsFromClass(@NotNull PsiClass configEnum) {
        List<IconInfo> icons = new ArrayList<>();
        List<PsiField> enumConstants = MetadataUtil.getEnumConstants(configEnum);
        // Optional FONT_FAMILY constant is used as a prefix for icon descriptions
        Optional<String> fontFamily = enumConstants.stream()
                .filter(it -> Objects.equals(it.getName(), "FONT_FAMILY"))
                .findFirst()
                .map(UastContextKt::toUElement)
                .map(it -> (JavaUField) it)
                .map(JavaUField::computeConstantValue)
                .map(Object::toString);

        // The loop runs over the same constant list that the FONT_FAMILY lookup searched.
        for (PsiField psiField : enumConstants) {
            String resourcePath = extractEnumArgument(psiField);
            if (resourcePath == null) {
                continue;
            }
            FontIcon temp = createCubaFontAwesome(resourcePath, configEnum.getProject());
            String description = psiField.getName();
            if (fontFamily.isPresent()) {
                // For example, a FONT_FAMILY value "MyFont" and a constant named OK give the
                // description "MyFont:OK".
                description = fontFamily.get() + ":" + description;
            }
            // Unlike loadIconsFromEnum, this IconInfo also keeps the raw resource path.
            icons.add(new IconInfo(temp, resourcePath, description));
        }
        return icons;
    }
}
