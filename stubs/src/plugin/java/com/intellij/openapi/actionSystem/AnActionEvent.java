// Stand-in for IntelliJ's com.intellij.openapi.actionSystem.AnActionEvent (IDE platform, not in
// kotlin-compiler): an action's invocation, made by its callers (or the host's toolbars, menus and
// shortcuts) from a place, a presentation and a data context; the data context carries the project,
// the virtual file(s), the PSI element and file, the editor and the selection.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

import java.awt.event.InputEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AnActionEvent {
    private final InputEvent inputEvent;
    private final String place;
    private final Presentation presentation;
    private final DataContext dataContext;
    private final int modifiers;

    public AnActionEvent(@Nullable InputEvent inputEvent, @NotNull DataContext dataContext, @NotNull String place,
                         @NotNull Presentation presentation, @Nullable ActionManager actionManager, int modifiers) {
        this.inputEvent = inputEvent;
        this.place = place;
        this.presentation = presentation;
        this.dataContext = dataContext;
        this.modifiers = modifiers;
    }

    private AnActionEvent(@NotNull String place, @Nullable Presentation presentation,
                          @NotNull DataContext dataContext) {
        this(null, dataContext, place, presentation != null ? presentation : new Presentation(), null, 0);
    }

    public static AnActionEvent createFromDataContext(@NotNull String place, @Nullable Presentation presentation,
                                                      @NotNull DataContext dataContext) {
        return new AnActionEvent(place, presentation, dataContext);
    }

    /** An event for the action: its presentation starts as a copy of the action's template presentation. */
    public static AnActionEvent createFromAnAction(@NotNull AnAction action, @Nullable InputEvent event,
                                                   @NotNull String place, @NotNull DataContext dataContext) {
        int modifiers = event == null ? 0 : event.getModifiers();
        return new AnActionEvent(event, dataContext, place, action.getTemplatePresentation().clone(),
                ActionManager.getInstance(), modifiers);
    }

    @NotNull
    public Presentation getPresentation() {
        return presentation;
    }

    @NotNull
    public DataContext getDataContext() {
        return dataContext;
    }

    @Nullable
    public <T> T getData(@NotNull DataKey<T> key) {
        return key.getData(dataContext);
    }

    @Nullable
    public Project getProject() {
        return getData(CommonDataKeys.PROJECT);
    }

    @NotNull
    public String getPlace() {
        return place;
    }

    @Nullable
    public InputEvent getInputEvent() {
        return inputEvent;
    }

    public int getModifiers() {
        return modifiers;
    }
}
