// Stand-in for IntelliJ's com.intellij.openapi.actionSystem.AnActionEvent (IDE platform, not in
// kotlin-compiler): an action's invocation, made by its callers from a place and a data context.
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AnActionEvent {
    private final String place;
    private final Presentation presentation;
    private final DataContext dataContext;

    private AnActionEvent(@NotNull String place, @Nullable Presentation presentation,
                          @NotNull DataContext dataContext) {
        this.place = place;
        this.presentation = presentation;
        this.dataContext = dataContext;
    }

    public static AnActionEvent createFromDataContext(@NotNull String place, @Nullable Presentation presentation,
                                                      @NotNull DataContext dataContext) {
        return new AnActionEvent(place, presentation, dataContext);
    }
}
