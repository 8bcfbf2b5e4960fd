// Stand-in for IntelliJ's com.intellij.ui.AutoScrollFromSourceHandler (not in kotlin-compiler): the code's
// handler that selects, in its component, what the file editor shows while auto-scroll is on; its
// toggle action flips that. The host opens no file editors, so nothing calls selectElementFromEditor.
package com.intellij.ui;

import javax.swing.JComponent;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public abstract class AutoScrollFromSourceHandler {
    protected final Project myProject;
    protected final JComponent myComponent;

    public AutoScrollFromSourceHandler(@NotNull Project project, @NotNull JComponent view, Disposable parentDisposable) {
        myProject = project;
        myComponent = view;
    }

    protected abstract boolean isAutoScrollEnabled();

    protected abstract void setAutoScrollEnabled(boolean enabled);

    protected abstract void selectElementFromEditor(@NotNull FileEditor editor);

    public void install() {
    }

    @NotNull
    public AnAction createToggleAction() {
        return new AnAction() {
            @Override
            public void actionPerformed(@NotNull AnActionEvent e) {
                setAutoScrollEnabled(!isAutoScrollEnabled());
            }
        };
    }
}
