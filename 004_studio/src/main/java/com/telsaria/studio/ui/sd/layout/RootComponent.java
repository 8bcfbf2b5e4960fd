/*
 * Wraps a designed screen's root container in a full-size styled Panel, so the designer has one
 * component to place on its canvas. addComponent and removeComponent forward to that container.
 * The name is stored as given at construction.
 */
package com.telsaria.studio.ui.sd.layout;

import com.vaadin.server.PaintTarget;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.LegacyComponent;
import com.vaadin.ui.Panel;

import java.util.Map;

public class RootComponent extends CustomComponent implements LegacyComponent {

    public static final String STYLE_NAME = "root-component";
    private final ComponentContainer root;

    private String name;

    /**
     * Puts the given container in directly as composition root, replacing the Panel wrapper.
     * getRoot still returns the container passed to the constructor.
     */
    public void setRoot(ComponentContainer root) {
        setSizeFull();
        setCompositionRoot(root);
    }

    @Override
    protected com.vaadin.ui.Component getCompositionRoot() {
        return super.getCompositionRoot();
    }

    public RootComponent(String name, ComponentContainer root) {
        super(new Panel());

        this.name = name;
        this.root = root;

        // The superclass constructor has just installed the Panel as composition root, so this
        // cast always succeeds here.
        Panel panel = (Panel) super.getCompositionRoot();
        panel.setContent(root);
        panel.setSizeFull();
        panel.setStyleName("wysiwyg-panel-root-component");

        // The container, the Panel and this component are all sized full, so the design fills
        // whatever space the canvas gives it.
        root.setSizeFull();
        setSizeFull();

        setStyleName(STYLE_NAME);
        addStyleName("halo");
        addStyleName("fake-halo");
        addStyleName("fake-halo");
        addStyleName("fake-halo");
        addStyleName("fake-halo");
    }

    public ComponentContainer getRoot() {
        return root;
    }

    public String getName() {
        return name;
    }

    public void addComponent(Component c) {
        root.addComponent(c);
    }

    public void removeComponent(Component c) {
        root.removeComponent(c);
    }

    void setCompositionRoot(ComponentContainer root) {
        super.setCompositionRoot(root);
    }

    @Override
    public void paintContent(PaintTarget paintTarget) {
    }

    @Override
    public void changeVariables(Object o, Map<String, Object> map) {
    }
}
