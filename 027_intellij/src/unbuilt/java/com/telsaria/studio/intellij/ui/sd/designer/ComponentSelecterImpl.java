/*
 * Selects a component in the project's ComponentHierarchy when a LocCaptionProvider asks for it;
 * setObjectInspector can swap the project later.
 */
package com.telsaria.studio.intellij.ui.sd.designer;

import com.telsaria.studio.ui.sd.layout.LocCaptionProvider;
import com.intellij.openapi.project.Project;
import com.vaadin.ui.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComponentSelecterImpl implements LocCaptionProvider.ComponentSelecter {
    @Nullable
    private Project project;

    public ComponentSelecterImpl(@Nullable Project project) {
        this.project = project;
    }

    public void setObjectInspector(@Nullable Project project) {
        this.project = project;
    }

    @Override
    public void select(@NotNull Component component) {
        // With no project the request is ignored; the hierarchy is looked up afresh on each call.
        if (this.project != null) {
            ComponentHierarchy instance = ComponentHierarchy.getInstance(project);
            instance.selectValue(component);
        }
    }
}
