package com.telsaria.studio.ui.sd.layout.components;

import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.DragAndDropWrapper;

/**
 * Drop area put into a container that cannot show a LayoutPlaceHolder by itself (accordion, tab
 * sheet), so that a component can be dropped into it while it is empty. It leaves the container
 * when another component is added and comes back when the last one is removed. The hierarchy and
 * the model mapper treat it as the container it stands in for (getInstance).
 */
public class EmptyContainerPlaceHolder extends DragAndDropWrapper {

    private final ComponentContainer instance;

    public EmptyContainerPlaceHolder(ComponentContainer instance) {
        super(new LayoutPlaceHolder());
        this.instance = instance;
        setSizeFull();
        instance.addComponent(this);

        instance.addComponentAttachListener(event -> {
            if (event.getAttachedComponent() != this && getParent() == instance) {
                instance.removeComponent(this);
            }
        });
        instance.addComponentDetachListener(event -> {
            if (event.getDetachedComponent() != this && instance.getComponentCount() == 0) {
                instance.addComponent(this);
            }
        });
    }

    public ComponentContainer getInstance() {
        return instance;
    }
}
