package com.telsaria.studio.intellij.ui.sd.designer;

import com.telsaria.studio.intellij.ui.sd.designer.meta.StudioComponents;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioElement;
import com.telsaria.studio.ui.util.UiWrapper;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.vaadin.ui.Component;

import org.jetbrains.annotations.NotNull;

/**
 * Adds an element directly under the selected StudioComponent, with no group or collection in
 * between.
 */
class AddComponentActionGroup$AddStudioElementAction extends AddComponentActionGroup$AddComponentAction {
    private StudioElement studioElement;

    public AddComponentActionGroup$AddStudioElementAction(AddComponentActionGroup actionGroup, StudioElement studioElement, String text, String description) {
        super(actionGroup, text, description);
        this.studioElement = studioElement;
    }

    @Override
    public boolean isVisible(Component selectedComponent) {
        return true;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        DesignerComponentProcessor componentProcessor = ComponentHierarchy.getInstance(this.actionGroup.project).getComponentProcessor();
        StudioComponents studioComponents = StudioComponents.getInstance(this.actionGroup.project);
        // The parent is read straight from the selection at click time rather than through a
        // supplier. Nothing happens unless it is a StudioComponent and a processor exists.
        Component currentComponent = this.actionGroup.getComponent();
        if (componentProcessor == null
                || !(currentComponent instanceof StudioComponent)) return;

        StudioComponent parentStudioComponent = (StudioComponent) currentComponent;
        // The element is initialized against its future parent before it is added to the tree.
        studioComponents.initComponent(studioElement, true, parentStudioComponent);

        UiWrapper.runComponent(parentStudioComponent, () -> {
            componentProcessor.add(studioElement, parentStudioComponent);
        });
    }
}
