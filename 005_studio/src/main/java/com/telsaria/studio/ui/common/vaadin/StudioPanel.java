package com.telsaria.studio.ui.common.vaadin;

import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

/**
 * Panel whose content starts as a VerticalLayout, with the container-style helpers the Studio
 * screens call: components are added to the content layout.
 */
public class StudioPanel extends Panel {

    public StudioPanel() {
        super(new VerticalLayout());
    }

    public StudioPanel(String caption) {
        super(caption, new VerticalLayout());
    }

    /**
     * The current content as a container; it is a VerticalLayout unless setContent replaced it.
     */
    public ComponentContainer getComponentContainer() {
        return (ComponentContainer) getContent();
    }

    public void addComponent(Component component) {
        getComponentContainer().addComponent(component);
    }
}
