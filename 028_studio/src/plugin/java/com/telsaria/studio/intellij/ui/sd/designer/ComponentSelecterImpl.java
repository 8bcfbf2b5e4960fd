/*
 * Implements the caption provider's selecter by passing each selected component to an EditorTools
 * instance as the active component. The tools come from a constructor, from the setter, or from
 * the project's ComponentHierarchy. When they are absent, selection is ignored without error.
 */
package com.telsaria.studio.intellij.ui.sd.designer;

import com.telsaria.studio.ui.sd.layout.LocCaptionProvider;
import com.intellij.openapi.project.Project;
import com.vaadin.ui.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComponentSelecterImpl implements LocCaptionProvider.ComponentSelecter {

    @Nullable
    private EditorTools editorTools;

    public ComponentSelecterImpl(@Nullable EditorTools editorTools) {
        this.editorTools = editorTools;
    }

    /**
     * Selects through the designer open in the project's selected editor, if any.
     */
    public ComponentSelecterImpl(@Nullable Project project) {
        // Resolved once at construction, so later changes to the hierarchy's tools are not seen
        // unless setEditorTools is called.
        ComponentHierarchy hierarchy = project == null ? null : ComponentHierarchy.getInstance(project);
        this.editorTools = hierarchy == null ? null : hierarchy.getTools();
    }

    public void setEditorTools(@Nullable EditorTools editorTools) {
        this.editorTools = editorTools;
    }

    @Override
    public void select(@NotNull Component component) {
        // Without tools this is a no-op.
        if (editorTools != null) {
            editorTools.setActiveComponent(component);
        }
    }
}
