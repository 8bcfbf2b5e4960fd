package com.telsaria.studio.intellij.ui.sd.designer;

import com.telsaria.studio.ui.sd.layout.gui.impl.Fragment;
import com.telsaria.studio.ui.sd.layout.gui.impl.FragmentProperties;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.vaadin.ui.Component;

import org.jetbrains.annotations.NotNull;

/**
 * Shown only for Fragment or FragmentProperties, which are exactly the selections where Action and
 * the screen-level triggers are hidden.
 */
class AddComponentActionGroup$AddFragmentPropertyAction extends AddComponentActionGroup$AddComponentAction {
    public AddComponentActionGroup$AddFragmentPropertyAction(AddComponentActionGroup actionGroup) {
        super(actionGroup, "Property");
    }

    @Override
    public boolean isVisible(Component selectedComponent) {
        return selectedComponent instanceof Fragment || selectedComponent instanceof FragmentProperties;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        Component currentComponent = this.actionGroup.getComponent();
        new AddFragmentPropertyDialog(this.actionGroup.project, currentComponent).show();
    }
}
