/*
 * Derives a display identifier for a menu item from the first non-blank field in the order id,
 * screen, bean or method, then class. The three narrower methods pass null for the fields their
 * item kind lacks and so reuse the same order.
 */
package com.telsaria.studio.intellij.ui.menu;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MenuValidationUtils {

    @NotNull
    public static String getItemIdentifier(@Nullable String id,
                                           @Nullable String screen,
                                           @Nullable String bean,
                                           @Nullable String method,
                                           @Nullable String packageAndClass) {
        if (StringUtils.isNotBlank(id)) {
            return id;
        } else if (StringUtils.isNotBlank(screen)) {
            return screen;
        } else if (StringUtils.isNotBlank(bean)) {
            // The method part may be missing, so bean "b" with a null method gives "b#".
            return bean + "#" + StringUtils.defaultString(method);
        } else if (StringUtils.isNotBlank(method)) {
            // Reached only when bean is blank, so the bean part is empty or whitespace; for
            // example, method "m" with a null bean gives "#m".
            return StringUtils.defaultString(bean) + "#" + method;
        } else if (StringUtils.isNotBlank(packageAndClass)) {
            return packageAndClass;
        }

        // All fields blank yields the empty string, never null.
        return "";
    }

    @NotNull
    public static String getScreenItemIdentifier(@Nullable String id,
                                                 @Nullable String screen) {
        return getItemIdentifier(id, screen, null, null, null);
    }

    @NotNull
    public static String getBeanItemIdentifier(@Nullable String id,
                                               @Nullable String bean,
                                               @Nullable String method) {
        return getItemIdentifier(id, null, bean, method, null);
    }

    @NotNull
    public static String getClassItemIdentifier(@Nullable String id,
                                                @Nullable String packageAndClass) {
        return getItemIdentifier(id, null, null, null, packageAndClass);
    }
}
