/*
 * Looks up localized messages by key in the "messages.RoleBundle" resource bundle and fills in
 * their parameters. The bundle is loaded on first use and held through a soft reference, so the
 * garbage collector may drop it and the next lookup loads it again.
 */
package com.telsaria.studio.backend.msg;

import com.intellij.CommonBundle;
import com.intellij.reference.SoftReference;

import java.lang.ref.Reference;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

public class RoleResourceBundle {
    private static Reference<ResourceBundle> ourBundle;
    @NonNls
    private static final String BUNDLE = "messages.RoleBundle";

    public static String message(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, @NotNull Object... params){
        return CommonBundle.message(getBundle(), key, params);
    }

    private static ResourceBundle getBundle() {
        // Gives null both before the first load and after the soft reference has been cleared, and
        // both cases reload the bundle.
        ResourceBundle bundle = SoftReference.dereference(ourBundle);
        if (bundle == null) {
            // The literal names the same bundle as BUNDLE, so keys checked by the annotation
            // resolve here.
            bundle = ResourceBundle.getBundle("messages.RoleBundle");
            ourBundle = new java.lang.ref.SoftReference<>(bundle);
        }
        return bundle;
    }
}
