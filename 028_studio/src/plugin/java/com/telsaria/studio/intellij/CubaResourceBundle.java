/*
 * Looks up localized strings in the messages.CubaBundle resource bundle and formats them with
 * their parameters through CommonBundle, optionally putting a fixed label in front. The bundle is
 * cached behind a soft reference, so the garbage collector may drop it under memory pressure and
 * the next lookup simply loads it again.
 */
package com.telsaria.studio.intellij;

import com.intellij.CommonBundle;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.PropertyKey;

public class CubaResourceBundle {
    /**
     * Soft reference: once it is cleared, getBundle sees a null referent and reloads and re-caches
     * the bundle.
     */
    private static Reference<ResourceBundle> ourBundle;
    @NonNls private static final String BUNDLE = "messages.CubaBundle";
    public static final String CUBA_PREFIX = "CUBA: ";

    public static String message(@PropertyKey(resourceBundle = BUNDLE) String key, Object... params) {
        return CommonBundle.message(getBundle(), key, params);
    }

    public static String messageWithCubaPrefix(@PropertyKey(resourceBundle = BUNDLE) String key, Object... params) {
        return CUBA_PREFIX + CubaResourceBundle.message(key, params);
    }

    private static ResourceBundle getBundle() {
        ResourceBundle bundle = null;
        if (ourBundle != null) {
            bundle = ourBundle.get();
        }
        if (bundle == null) {
            bundle = ResourceBundle.getBundle(BUNDLE);
            ourBundle = new SoftReference<>(bundle);
        }
        return bundle;
    }
}
