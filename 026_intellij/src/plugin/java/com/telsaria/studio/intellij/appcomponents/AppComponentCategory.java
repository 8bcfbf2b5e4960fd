/*
 * Maps the lowercase category strings a server sends onto three enum constants. Each constant
 * carries an icon provider built from its small and large logos. The static block indexes the
 * constants by their string once the class is initialized, and getCategory looks strings up in
 * that index.
 */
package com.telsaria.studio.intellij.appcomponents;

import com.telsaria.studio.intellij.CubaIcons.AppComponents;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

enum AppComponentCategory {
    ADD_ON("add-on", AppComponents.AddOnLogo_40, AppComponents.AddOnLogo_80),
    APPLICATION("application", AppComponents.ApplicationLogo_40, AppComponents.ApplicationLogo_80),
    TRANSLATION("translation", AppComponents.TranslationLogo_40, AppComponents.TranslationLogo_80);

    private final String valueLow;
    private final AppComponentIconProvider iconProvider;
    private static Map<String, AppComponentCategory> categoryMap;

    static {
        // This runs after every constant is constructed, so values() is complete; toMap would
        // throw IllegalStateException during class initialization if two constants shared a
        // string.
        categoryMap = Arrays.stream(values())
                .collect(Collectors.toMap(AppComponentCategory::getValueLow, category -> category));
    }

    /**
     * Wraps the two logos in a provider that builds every badge variant up front.
     */
    AppComponentCategory(@NotNull String valueLow, @NotNull Icon appComponentIcon_40, @NotNull Icon appComponentIcon_80) {
        this(valueLow, new AppComponentIconProvider(appComponentIcon_40, appComponentIcon_80));
    }

    AppComponentCategory(String valueLow, @NotNull AppComponentIconProvider iconProvider) {
        this.valueLow = valueLow;
        this.iconProvider = iconProvider;
    }

    public String getValueLow() {
        return valueLow;
    }

    public AppComponentIconProvider getIconProvider() {
        return iconProvider;
    }

    /**
     * Unknown strings give an empty Optional rather than an exception; matching is exact, so
     * "translation" gives TRANSLATION but "Translation" gives empty.
     */
    public static Optional<AppComponentCategory> getCategory(String serverValue) {
        return Optional.ofNullable(categoryMap.get(serverValue));
    }
}
