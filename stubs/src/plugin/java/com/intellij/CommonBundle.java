// Stand-in for IntelliJ's com.intellij.CommonBundle (IDE platform, not in kotlin-compiler): only the
// static message(bundle, key, params) that the project's resource-bundle classes call. It formats
// through AbstractBundle of the IntelliJ core in kotlin-compiler.
package com.intellij;

import java.util.ResourceBundle;

import org.jetbrains.annotations.NotNull;

public class CommonBundle {
    public static String message(@NotNull ResourceBundle bundle, @NotNull String key, @NotNull Object... params) {
        return AbstractBundle.message(bundle, key, params);
    }
}
