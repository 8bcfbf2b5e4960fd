/*
 * Hosts a designed RootWindow as the content of a full-size Panel, so it can be placed as one
 * named custom component with its own style names. The panel is created in the constructor and
 * stays the composition root for the object's lifetime; setRootWindow only swaps its content.
 * updateComposition has an effect only once the window has a layout, which it then stretches to
 * fill the window. Adding and removing components goes to the current root window, so one must be
 * set.
 */
package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.ui.sd.layout.gui.impl.Layout;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.vaadin.server.PaintTarget;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.LegacyComponent;
import com.vaadin.ui.Panel;

import java.util.Map;

public class RootComponent extends CustomComponent implements LegacyComponent {
    public static final String STYLE_NAME = "root-component";

    private RootWindow root;
    private String name;

    public RootComponent(String name, RootWindow root) {
        super(new Panel());
        this.name = name;
        this.root = root;

        // This cast holds because the constructor passed a Panel to super.
        Panel panelRoot = (Panel) super.getCompositionRoot();
        panelRoot.setContent(root);
        panelRoot.setSizeFull();
        panelRoot.setStyleName("wysiwyg-panel-root-component");

        root.setSizeFull();

        setSizeFull();
        setStyleName(STYLE_NAME);
        addStyleName("halo");
        addStyleName("fake-halo");
        addStyleName("fake-halo");
        addStyleName("fake-halo");
        addStyleName("fake-halo");
    }

    /**
     * Replaces only the panel's content; the name and style names stay the same. The new root must
     * not be null.
     */
    public void setRootWindow(RootWindow root) {
        this.root = root;
        Panel panelRoot = (Panel) super.getCompositionRoot();
        panelRoot.setContent(root);
        root.setSizeFull();
    }

    /**
     * Sizes the window's layout to full and gives it expand ratio 1, so it takes the window's
     * spare space.
     */
    public void updateComposition() {
        if (root != null) {
            Layout layout = root.getLayout();
            if (layout != null) {
                layout.setSizeFull();
                root.setExpandRatio(layout, 1.0f);
            }
        }
    }

    @Override
    public Component getCompositionRoot() {
        return super.getCompositionRoot();
    }

    /**
     * The legacy paint and variable callbacks are left empty, so this component adds nothing to
     * painting or client-variable handling itself.
     */
    @Override
    public void paintContent(PaintTarget paintTarget) {
    }

    @Override
    public void changeVariables(Object o, Map<String, Object> map) {
    }

    public RootWindow getRoot() {
        return root;
    }

    public Layout getLayout() {
        return root != null ? root.getLayout() : null;
    }

    public String getName() {
        return name;
    }

    /**
     * Delegates to the current root window; there is no null check here.
     */
    public void addComponent(Component c) {
        root.addComponent(c);
    }

    public void removeComponent(Component c) {
        root.removeComponent(c);
    }
}
