// Stand-in for IntelliJ's com.intellij.ide.CopyProvider (not in kotlin-compiler): a component's copy handler, found under PlatformDataKeys.COPY_PROVIDER.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.ActionUpdateThreadAware;
import com.intellij.openapi.actionSystem.DataContext;

import org.jetbrains.annotations.NotNull;

public interface CopyProvider extends ActionUpdateThreadAware {
    void performCopy(@NotNull DataContext dataContext);

    boolean isCopyEnabled(@NotNull DataContext dataContext);

    boolean isCopyVisible(@NotNull DataContext dataContext);
}
