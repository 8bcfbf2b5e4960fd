package com.telsaria.studio.intellij.ui.sd.designer;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.vaadin.ui.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * "Add" menu for the properties editor. Each child action decides from the editor's component
 * whether it is shown.
 */
public class AddComponentActionGroup extends ActionGroup {
    TabularPropertiesEditor propertiesEditor;
    Project project;

    public AddComponentActionGroup(TabularPropertiesEditor propertiesEditor) {
        this.propertiesEditor = propertiesEditor;
        this.project = propertiesEditor.getProject();

        getTemplatePresentation().setText("Add");
        getTemplatePresentation().setIcon(AllIcons.General.Add);
    }

    @NotNull
    @Override
    public AnAction[] getChildren(@Nullable AnActionEvent e) {
        // Builds a new set of child actions on every call, in menu order. Each one holds only the
        // group reference.
        return new AnAction[]{
                new AddComponentActionGroup$AddFormFieldAction(this),
                new AddComponentActionGroup$AddFormColumnAction(this),
                new AddComponentActionGroup$AddTableColumnAction(this),
                new AddComponentActionGroup$AddTableGroupAction(this),
                new AddComponentActionGroup$AddActionAction(this),
                new AddComponentActionGroup$AddScreenEventTriggerAction(this),
                new AddComponentActionGroup$AddFragmentEventTriggerAction(this),
                new AddComponentActionGroup$AddComponentValueChangedTriggerAction(this),
                new AddComponentActionGroup$AddContainerItemChangedTriggerAction(this)
        };
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        super.update(e);
    }

    /**
     * Read from the editor on each call rather than stored here, so the child actions always test
     * the editor's present component.
     */
    public Component getComponent() {
        return propertiesEditor.getComponent();
    }
}
