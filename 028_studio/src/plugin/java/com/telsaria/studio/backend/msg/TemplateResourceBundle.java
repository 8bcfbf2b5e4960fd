/*
 * Formats messages from the messages.TemplateBundle resource bundle via CommonBundle, with params
 * filling each entry's placeholders. getBundle caches the loaded bundle in a static soft
 * reference. It reloads the bundle whenever that reference is empty, both on first use and after
 * the collector has cleared it.
 */
package com.telsaria.studio.backend.msg;

import com.intellij.CommonBundle;
import com.intellij.reference.SoftReference;

import java.lang.ref.Reference;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

public class TemplateResourceBundle {
    private static Reference<ResourceBundle> ourBundle;

    @NonNls
    private static final String BUNDLE = "messages.TemplateBundle";

    public static String message(@NotNull @PropertyKey(resourceBundle = BUNDLE) final String key,
                                 @NotNull final Object... params) {
        return CommonBundle.message(getBundle(), key, params);
    }

    private static ResourceBundle getBundle() {
        // Null here means not loaded yet or collected, so both lead to a fresh load.
        ResourceBundle bundle = SoftReference.dereference(ourBundle);
        if (bundle == null) {
            bundle = ResourceBundle.getBundle(BUNDLE);
            ourBundle = new java.lang.ref.SoftReference<ResourceBundle>(bundle);
        }
        return bundle;
    }
}
