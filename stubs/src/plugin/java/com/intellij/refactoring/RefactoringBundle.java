// Stand-in for IntelliJ's com.intellij.refactoring.RefactoringBundle (not in kotlin-compiler): the texts of the refactorings these stand-ins run (their command names).
package com.intellij.refactoring;

import org.jetbrains.annotations.NotNull;

import java.text.MessageFormat;
import java.util.Map;

public final class RefactoringBundle {
    private static final Map<String, String> MESSAGES = Map.of(
            "safe.delete.command", "Safe delete {0}",
            "rename.title", "Rename");

    private RefactoringBundle() {
    }

    @NotNull
    public static String message(@NotNull String key, Object... params) {
        String pattern = MESSAGES.get(key);
        return pattern == null ? key : MessageFormat.format(pattern, params);
    }
}
