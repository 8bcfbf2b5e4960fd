package com.telsaria.studio.backend.msg;

import com.intellij.CommonBundle;
import com.intellij.reference.SoftReference;

import java.lang.ref.Reference;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

/**
 * Resource bundle of the project's general messages (running project, project control, module creation).
 */
public class MainResourceBundle {
    private static Reference<ResourceBundle> ourBundle;
    @NonNls
    private static final String BUNDLE = "messages.MainBundle";

    public static String message(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, @NotNull Object... params) {
        return CommonBundle.message(getBundle(), key, params);
    }

    private static ResourceBundle getBundle() {
        // Held softly, so it is loaded again once collected.
        ResourceBundle bundle = SoftReference.dereference(ourBundle);
        if (bundle == null) {
            bundle = ResourceBundle.getBundle(BUNDLE);
            ourBundle = new java.lang.ref.SoftReference<>(bundle);
        }
        return bundle;
    }

    /**
     * Keys of the common button captions; as in the web studio's Messages.Common, a key is the
     * lower-cased constant name.
     */
    public static class Common {
        public static final String OK = "ok";
        public static final String CANCEL = "cancel";
        public static final String YES = "yes";
        public static final String NO = "no";
        public static final String NEW = "new";
        public static final String COPY = "copy";
        public static final String REMOVE = "remove";
        public static final String APPLY = "apply";
        public static final String ADD = "add";
        public static final String DELETE = "delete";
    }
}
