// Stand-in for IntelliJ's com.intellij.ide.DeleteProvider (not in kotlin-compiler): a component's delete handler, found under PlatformDataKeys.DELETE_ELEMENT_PROVIDER.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.ActionUpdateThreadAware;
import com.intellij.openapi.actionSystem.DataContext;

import org.jetbrains.annotations.NotNull;

public interface DeleteProvider extends ActionUpdateThreadAware {
    void deleteElement(@NotNull DataContext dataContext);

    boolean canDeleteElement(@NotNull DataContext dataContext);
}
