/*
 * Turns enum declarations into IconInfo lists. Both loaders walk enum constants and take each
 * constant's first constructor argument through extractEnumArgument. They skip constants without a
 * usable argument and build a Font Awesome icon from that string with createCubaFontAwesome.
 * loadIconsFromEnum scans every enum in a file and lets the caller compute captions.
 * loadIconsFromClass handles one enum and names the icons after its constants, prefixed by the
 * value of a FONT_FAMILY constant when one exists.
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

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.uast.UElement;
import org.jetbrains.uast.UEnumConstant;
import org.jetbrains.uast.UExpression;
import org.jetbrains.uast.UastContextKt;
import org.jetbrains.uast.java.JavaUField;

public abstract class EnumIconsSupport {

    protected final Project project;

    protected EnumIconsSupport(Project project) {
        this.project = project;
    }

    @NotNull
    protected List<IconInfo> loadIconsFromEnum(PsiClassOwner psiExt,
                                               BiFunction<PsiField, String, String> captionFunction) {
        List<IconInfo> iconInfos = new ArrayList<>();

        for (PsiClass psiClass : psiExt.getClasses()) {
            if (psiClass.isEnum()) {
                for (PsiField psiField : MetadataUtil.getEnumConstants(psiClass)) {
                    String enumArgument = extractEnumArgument(psiField);
                    if (enumArgument == null) {
                        continue;
                    }

                    FontIcon fontIcon = createCubaFontAwesome(enumArgument);
                    // The caption function receives both the field and its raw argument string,
                    // for example "font-icon:CHECK".
                    iconInfos.add(new IconInfo(fontIcon, captionFunction.apply(psiField, enumArgument)));
                }
            }
        }

        return iconInfos;
    }

    /**
     * @param value Icon path.
     * @return true if the value is declared as "font-icon:FONT_AWESOME_NAME".
     */
    public boolean isFontAwesome(String value) {
        // StringUtils makes this false for a null value instead of throwing.
        return StringUtils.startsWith(value, "font-icon:");
    }

    /**
     * Drops as many leading characters as "font-icon:" has, so "font-icon:CHECK" becomes the
     * lookup key "CHECK", which is resolved by name against the project's Font Awesome set.
     */
    protected FontIcon createCubaFontAwesome(String value) {
        String enumItemName = StringUtils.substring(value, "font-icon:".length());

        return new CubaFontAwesomeImpl(project).valueOf(enumItemName);
    }

    /**
     * Reads the first argument of an enum constant through UAST and evaluates it as a constant.
     * Returns null when the field is not an enum constant, has no arguments, or its first argument
     * evaluates to null. A non-string constant is turned into text with String.valueOf.
     */
    @Nullable
    public String extractEnumArgument(PsiField psiField) {
        UElement parameterUElement = UastContextKt.toUElement(psiField);
        if (!(parameterUElement instanceof UEnumConstant)) {
            return null;
        }

        List<UExpression> valueArguments = ((UEnumConstant) parameterUElement).getValueArguments();
        if (valueArguments.isEmpty()) {
            return null;
        }

        UExpression uValue = valueArguments.get(0);
        // case: Filters.NONE(null)
        Object value = uValue.evaluate();
        if (value == null)
            return null;

        return String.valueOf(value);
    }

    @NotNull
    public List<IconInfo> loadIconsFromClass(@NotNull PsiClass configEnum) {
        List<IconInfo> iconInfos = new ArrayList<>();

        List<PsiField> enumConstants = MetadataUtil.getEnumConstants(configEnum);

        // Looks for a constant named FONT_FAMILY, casts its UAST element to JavaUField and takes
        // the compile-time value as text. That text becomes the prefix for every icon name built
        // below.
        Optional<String> optName = enumConstants.stream()
                .filter(psiField -> Objects.equals(psiField.getName(), "FONT_FAMILY"))
                .findFirst()
                .map(UastContextKt::toUElement)
                .map(uElement -> ((JavaUField) uElement))
                .map(JavaUField::computeConstantValue)
                .map(Object::toString);

        for (PsiField psiField : enumConstants) {
            String enumArgument = extractEnumArgument(psiField);
            if (enumArgument == null) {
                continue;
            }

            // build icon
            FontIcon fontIcon = createCubaFontAwesome(enumArgument);

            String name = psiField.getName();
            if (optName.isPresent()) {
                // If FONT_FAMILY evaluates to "Icons", a constant SAVE gets the name "Icons:SAVE".
                // Without FONT_FAMILY the name is just "SAVE".
                name = optName.get() + ":" + name;
            }

            // add icon
            iconInfos.add(new IconInfo(fontIcon, enumArgument, name));
        }

        return iconInfos;
    }
}
