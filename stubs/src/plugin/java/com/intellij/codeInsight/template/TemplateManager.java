// Stand-in for IntelliJ's com.intellij.codeInsight.template.TemplateManager (not in kotlin-compiler): creates templates; startTemplate inserts the template's text, each variable at its computed value, at the editor's caret in one write command, telling the listener as it finishes.
package com.intellij.codeInsight.template;

import com.intellij.codeInsight.template.impl.TemplateImpl;
import com.intellij.codeInsight.template.impl.TemplateState;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TemplateManager {
    private final Project project;

    public TemplateManager(@NotNull Project project) {
        this.project = project;
    }

    public static TemplateManager getInstance(@NotNull Project project) {
        return new TemplateManager(project);
    }

    @NotNull
    public Template createTemplate(@NotNull String key, @NotNull String group) {
        return new TemplateImpl(key, group);
    }

    public void startTemplate(@NotNull Editor editor, @NotNull Template template) {
        startTemplate(editor, template, null);
    }

    public void startTemplate(@NotNull Editor editor, @NotNull Template template,
                              @Nullable TemplateEditingListener listener) {
        TemplateState state = new TemplateState(project, editor, (TemplateImpl) template);
        WriteCommandAction.runWriteCommandAction(project, () -> {
            state.start();
            if (listener != null) {
                listener.beforeTemplateFinished(state, template);
            }
            state.finish();
            if (listener != null) {
                listener.templateFinished(template, false);
            }
        });
    }
}
