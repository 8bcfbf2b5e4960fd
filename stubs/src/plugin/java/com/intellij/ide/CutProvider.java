// Stand-in for IntelliJ's com.intellij.ide.CutProvider (not in kotlin-compiler): a component's cut handler, found under PlatformDataKeys.CUT_PROVIDER.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.ActionUpdateThreadAware;
import com.intellij.openapi.actionSystem.DataContext;

import org.jetbrains.annotations.NotNull;

public interface CutProvider extends ActionUpdateThreadAware {
    void performCut(@NotNull DataContext dataContext);

    boolean isCutEnabled(@NotNull DataContext dataContext);

    boolean isCutVisible(@NotNull DataContext dataContext);
}
