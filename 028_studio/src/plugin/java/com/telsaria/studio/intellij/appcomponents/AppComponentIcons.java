/*
 * Chooses the icon shown for an app component descriptor. The descriptor's category string is
 * lower-cased and looked up in a map built from the category enum. A missing or unknown category
 * falls back to ADD_ON. The chosen category's icon provider then picks a variant from the size,
 * vendor and error flags.
 */
package com.telsaria.studio.intellij.appcomponents;

import com.telsaria.studio.intellij.CubaIcons.AppComponents;
import com.telsaria.studio.intellij.appcomponents.descriptor.AppComponentDescriptor;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;

import javax.swing.Icon;

import org.hsqldb.lib.StringUtil;
import org.jetbrains.annotations.NotNull;

import static java.util.stream.Collectors.toMap;

public class AppComponentIcons {

    @NotNull
    public static Icon getIcon(AppComponentDescriptor appComponent, boolean large, boolean jbVendor, boolean error) {

        return getCategory(appComponent).getIconProvider().getIcon(large, jbVendor, error);
    }

    @NotNull
    private static AppComponentCategory getCategory(AppComponentDescriptor appDescriptor) {
        String category = appDescriptor.getCategory();
        // Categories that isEmpty rejects skip the lookup and go straight to ADD_ON.
        if (!StringUtil.isEmpty(category)) {
            // Lower-casing makes matching independent of case: "Application" maps to APPLICATION,
            // while an unlisted value such as "theme" yields an empty Optional and ADD_ON.
            return AppComponentCategory.getCategory(category.toLowerCase())
                    .orElse(AppComponentCategory.ADD_ON);
        }

        return AppComponentCategory.ADD_ON;
    }

    /**
     * Each constant pairs its lower-case key with a provider built from its 40 and 80 pixel logos.
     */
    enum AppComponentCategory {
        ADD_ON("add-on",        AppComponents.AddOnLogo_40,     AppComponents.AddOnLogo_80),
        APPLICATION("application", AppComponents.ApplicationLogo_40, AppComponents.ApplicationLogo_80),
        TRANSLATION("translation", AppComponents.TranslationLogo_40, AppComponents.TranslationLogo_80);

        private final String valueLow;
        private final AppComponentIconProvider iconProvider;

        AppComponentCategory(@NotNull String valueLow,
                             @NotNull Icon appComponentIcon_40,
                             @NotNull Icon appComponentIcon_80) {
            this(valueLow, new AppComponentIconProvider(appComponentIcon_40, appComponentIcon_80));
        }

        AppComponentCategory(String valueLow, @NotNull AppComponentIconProvider appComponentIconProvider) {
            this.valueLow = valueLow;
            this.iconProvider = appComponentIconProvider;
        }

        public String getValueLow() {
            return valueLow;
        }

        public AppComponentIconProvider getIconProvider() {
            return iconProvider;
        }

        /**
         * Filled once in the static block, after all constants exist; lookups are read-only
         * afterwards.
         */
        private static Map<String, AppComponentCategory> categoryMap;

        static {
            // toMap throws on duplicate keys, so each constant's valueLow must be unique.
            categoryMap = Arrays.stream(AppComponentCategory.values())
                    .collect(toMap(AppComponentCategory::getValueLow, c -> c));
        }

        public static Optional<AppComponentCategory> getCategory(String valueLow) {
            // Keys must already be lower-case; unmatched keys give an empty Optional rather than
            // null.
            return Optional.ofNullable(categoryMap.get(valueLow));
        }
    }
}
