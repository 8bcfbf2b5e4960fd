/*
 * Adds one StudioElement as a child of the group's component, but only when that component is a
 * StudioComponent. It initializes the element against the parent first, then hands the add to the
 * designer's component processor inside UiWrapper.runComponent.
 */
package com.telsaria.studio.intellij.ui.sd.designer;

import com.telsaria.studio.intellij.ui.sd.designer.meta.StudioComponents;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioElement;
import com.telsaria.studio.ui.util.UiWrapper;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.vaadin.ui.Component;

import org.jetbrains.annotations.NotNull;

class AddStudioElementAction extends AddComponentAction {
    private StudioElement studioElement;

    public AddStudioElementAction(AddComponentActionGroup group, StudioElement studioElement,
                                  String text, String description) {
        super(group, text, description);
        this.studioElement = studioElement;
    }

    @Override
    public boolean isVisible(Component component) {
        // Shown only when the selection is a StudioComponent.
        return component instanceof StudioComponent;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        ComponentHierarchy componentHierarchy = ComponentHierarchy.getInstance(group.project);
        DesignerComponentProcessor componentProcessor = componentHierarchy.getComponentProcessor();
        StudioComponents studioComponents = StudioComponents.getInstance(group.project);
        Component component = group.getComponent();
        // Visibility alone does not guarantee the type, because the component is read again here;
        // without a processor the action does nothing.
        if (componentProcessor == null || !(component instanceof StudioComponent)) {
            return;
        }
        StudioComponent parentComponent = (StudioComponent) component;
        // Initialization runs before the add, so the processor receives an element already set up
        // for this parent.
        studioComponents.initComponent(studioElement, true, parentComponent);
        UiWrapper.runComponent(parentComponent, () -> componentProcessor.add(studioElement, parentComponent));
    }
}
