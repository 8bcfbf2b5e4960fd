package com.telsaria.studio.intellij.ui.sd.designer;

import com.telsaria.studio.intellij.ui.sd.designer.meta.StudioComponents;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioCollection;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioCollectionItem;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioComponent;
import com.telsaria.studio.ui.util.UiWrapper;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.vaadin.ui.Component;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * Adds one item to a collection of the parent component. The collection is attached first if the
 * parent has none with that XML name. It is always visible because it is only built for matching
 * selections.
 */
class AddComponentActionGroup$AddStudioCollectionAction extends AddComponentActionGroup$AddComponentAction {
    private StudioCollectionItem studioCollectionItem;
    private StudioCollection studioCollection;
    private Supplier<StudioComponent> componentSupplier;

    public AddComponentActionGroup$AddStudioCollectionAction(AddComponentActionGroup actionGroup, StudioCollectionItem studioCollectionItem, StudioCollection studioCollection, String text, String description, Supplier componentSupplier) {
        super(actionGroup, text, description);
        this.studioCollectionItem = studioCollectionItem;
        this.studioCollection = studioCollection;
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
        // The parent is resolved at click time. Nothing happens without a designer processor or a
        // StudioComponent parent.
        StudioComponent parentStudioComponent = componentSupplier.get();
        if (componentProcessor == null
                || parentStudioComponent == null) return;

        // An existing collection with the same XML name is reused, so further items land in it
        // instead of a second copy.
        StudioCollection resultStudioCollection = parentStudioComponent.getStudioCollection(studioCollection.getXmlName());
        if (resultStudioCollection == null) {
            // With no existing collection, the template collection itself is attached to the
            // parent and becomes the live one.
            resultStudioCollection = studioCollection;

            StudioCollection finalStudioCollection = resultStudioCollection;
            UiWrapper.runComponent(parentStudioComponent, () -> {
                componentProcessor.add(finalStudioCollection, parentStudioComponent);
            });
        }

        // The item is initialized against the collection actually in use, before it is added.
        studioComponents.initCollectionItem(studioCollectionItem, resultStudioCollection);

        StudioCollection finalStudioCollection1 = resultStudioCollection;
        // Adding goes through UiWrapper.runComponent with the parent, as every tree change here
        // does.
        UiWrapper.runComponent(parentStudioComponent, () -> {
            componentProcessor.add(studioCollectionItem, finalStudioCollection1);
        });
    }
}
