package com.telsaria.studio.ui.sd.layout.components;

import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.DragAndDropWrapper;

/**
 * Drop area put into a container that cannot show a LayoutPlaceHolder by itself (accordion, tab
 * sheet), so that a component can be dropped into it while it is empty. The hierarchy and the
 * model mapper treat it as the container it stands in for (getInstance).
 */
public class EmptyContainerPlaceHolder extends DragAndDropWrapper {

    private final ComponentContainer instance;

    public EmptyContainerPlaceHolder(ComponentContainer instance) {
        super(new LayoutPlaceHolder());
        this.instance = instance;
        setSizeFull();
        instance.addComponent(this);
    }

    public ComponentContainer getInstance() {
        return instance;
    }
}
