package com.telsaria.studio.backend.msg;

import com.intellij.CommonBundle;
import com.intellij.reference.SoftReference;

import java.lang.ref.Reference;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

public class ServiceBundle {
    private static Reference<ResourceBundle> ourBundle;

    @NonNls
    private static final String BUNDLE = "messages.ServicedBundle";

    /**
     * The key must exist in messages.ServicedBundle; params fill its placeholders.
     */
    public static String message(@NotNull @PropertyKey(resourceBundle = "messages.ServicedBundle") final String key,
                                 @NotNull final Object... params) {
        return CommonBundle.message(getBundle(), key, params);
    }

    private static ResourceBundle getBundle() {
        // Held softly so the bundle can be freed under memory pressure and reloaded on the next
        // call.
        ResourceBundle bundle = SoftReference.dereference(ourBundle);
        if (bundle == null) {
            bundle = ResourceBundle.getBundle(BUNDLE);
            ourBundle = new java.lang.ref.SoftReference<ResourceBundle>(bundle);
        }
        return bundle;
    }
}
