// Stand-in for IntelliJ's com.intellij.ide.PasteProvider (not in kotlin-compiler): a component's paste handler, found under PlatformDataKeys.PASTE_PROVIDER.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.ActionUpdateThreadAware;
import com.intellij.openapi.actionSystem.DataContext;

import org.jetbrains.annotations.NotNull;

public interface PasteProvider extends ActionUpdateThreadAware {
    void performPaste(@NotNull DataContext dataContext);

    boolean isPastePossible(@NotNull DataContext dataContext);

    boolean isPasteEnabled(@NotNull DataContext dataContext);
}
