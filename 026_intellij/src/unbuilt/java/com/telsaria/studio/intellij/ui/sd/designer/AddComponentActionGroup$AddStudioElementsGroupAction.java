package com.telsaria.studio.intellij.ui.sd.designer;

import com.telsaria.studio.intellij.ui.sd.designer.meta.StudioComponents;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioElement;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioElementsGroup;
import com.telsaria.studio.ui.util.UiWrapper;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.vaadin.ui.Component;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * Adds an element into a named group of the parent component, creating the group when the parent
 * lacks it. It is always visible because it is only built for matching selections.
 */
class AddComponentActionGroup$AddStudioElementsGroupAction extends AddComponentActionGroup$AddComponentAction {
    private StudioElement studioElement;
    private StudioElementsGroup elementsGroup;
    private Supplier<StudioComponent> componentSupplier;

    public AddComponentActionGroup$AddStudioElementsGroupAction(AddComponentActionGroup actionGroup, StudioElement studioElement, StudioElementsGroup elementsGroup, String text, String description, Supplier componentSupplier) {
        super(actionGroup, text, description);
        this.studioElement = studioElement;
        this.elementsGroup = elementsGroup;
        this.componentSupplier = componentSupplier;
    }

    @Override
    public boolean isVisible(Component selectedComponent) {
        return true;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        DesignerComponentProcessor componentProcessor = ComponentHierarchy.getInstance(this.actionGroup.project).getComponentProcessor();
        StudioComponents studioComponents = StudioComponents.getInstance(this.actionGroup.project);
        // The parent is resolved at click time. It is null when the selection changed to something
        // without a StudioComponent parent, and then nothing happens.
        StudioComponent parentStudioComponent = componentSupplier.get();
        if (componentProcessor == null
                || parentStudioComponent == null) return;

        // The group is looked up by XML name on the parent, so an existing group is reused rather
        // than duplicated.
        StudioElementsGroup studioElementsGroup = parentStudioComponent.getStudioElementsGroup(elementsGroup.getXmlName());
        if (studioElementsGroup == null) {
            // A missing group is initialized and added to the parent first, so the element below
            // has a group in the tree to go into.
            studioElementsGroup = elementsGroup;
            studioComponents.initElementsGroup(studioElementsGroup);

            StudioElementsGroup finalElementsGroup = studioElementsGroup;
            UiWrapper.runComponent(parentStudioComponent, () -> {
                componentProcessor.add(finalElementsGroup, parentStudioComponent);
            });
        }

        // In both cases the element is initialized against the group that is actually attached.
        studioComponents.initComponent(studioElement, true, studioElementsGroup);

        StudioElementsGroup finalElementsGroup1 = studioElementsGroup;
        UiWrapper.runComponent(parentStudioComponent, () -> {
            componentProcessor.add(studioElement, finalElementsGroup1);
        });
    }
}
