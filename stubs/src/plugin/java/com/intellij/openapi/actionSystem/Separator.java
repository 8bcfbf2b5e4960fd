// Stand-in for IntelliJ's com.intellij.openapi.actionSystem.Separator (not in kotlin-compiler): a separator between a group's actions, with an optional text.
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Separator extends AnAction {
    private static final Separator INSTANCE = new Separator();

    public Separator() {
    }

    public Separator(@Nullable String text) {
        super(text);
    }

    @NotNull
    public static Separator getInstance() {
        return INSTANCE;
    }

    @Nullable
    public String getText() {
        return getTemplatePresentation().getText();
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
    }
}
