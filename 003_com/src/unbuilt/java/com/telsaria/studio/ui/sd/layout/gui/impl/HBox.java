/*
 * Provides a horizontal box element for the layout designer. It keeps model-side copies of id,
 * internal UUID, style name, caption, icon and inheritance data. The enabled and visible setters
 * also apply their value to the Vaadin layout. getOwnComponents filters the inherited children
 * down to GuiComponent instances for code that walks the designer tree.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.gui.Container.ExpandingHorizontally;
import com.telsaria.studio.ui.sd.layout.gui.Container.Spacing;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasCaptionAndDescription64;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasIcon64;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.layouts.EditableHorizontalLayout;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@VaadinComponent(HorizontalLayout.class)
@DisplayName("hbox")
public class HBox extends EditableHorizontalLayout implements ExpandingHorizontally, Spacing, GuiComponent, HasCaptionAndDescription64, HasIcon64 {

    private String id;
    private boolean expandable = true;
    private InheritanceState inheritanceState;
    /**
     * Empty at start so the getter has a map before any setter runs; the setter replaces the
     * reference and the getter returns the live map, not a copy.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();

    private UUID internalId;
    /**
     * Both flags start true, like a new Vaadin component, and stay in step with it through the
     * setters below.
     */
    private boolean componentEnabled = true;
    private boolean componentVisible = true;

    private String componentStyleName;
    private String icon;
    private String componentCaption;

    @Override
    public String getComponentStyleName() {
        return componentStyleName;
    }

    @Override
    public void setComponentStyleName(String componentStyleName) {
        this.componentStyleName = componentStyleName;
    }

    @Override
    public String getComponentId() {
        return id;
    }

    @Override
    public void setComponentId(String id) {
        this.id = id;
    }

    @Override
    public UUID getInternalId() {
        return internalId;
    }

    @Override
    public void setInternalId(UUID uuid) {
        this.internalId = uuid;
    }

    @Override
    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    @Override
    public void setComponentEnabled(boolean componentEnabled) {
        this.componentEnabled = componentEnabled;
        // Applies the flag to the Vaadin layout as well, so disabling the model element also
        // disables the box on the canvas.
        setEnabled(componentEnabled);
    }

    @Override
    public boolean isComponentVisible() {
        return componentVisible;
    }

    @Override
    public void setComponentVisible(boolean componentVisible) {
        this.componentVisible = componentVisible;
        // Hides or shows the Vaadin layout itself; isComponentVisible keeps reading the stored
        // field.
        setVisible(componentVisible);
    }

    @Override
    public Collection<GuiComponent> getOwnComponents() {
        // A fresh list on each call, in child order, holding only children that implement
        // GuiComponent; other children of the layout are skipped.
        List<GuiComponent> ownComponents = new ArrayList<>();
        for (Component component : this.components) {
            if (component instanceof GuiComponent) {
                ownComponents.add((GuiComponent) component);
            }
        }
        return ownComponents;
    }

    @Override
    public InheritanceState getInheritanceState() {
        return inheritanceState;
    }

    @Override
    public void setInheritanceState(InheritanceState inheritanceState) {
        this.inheritanceState = inheritanceState;
    }

    @Override
    public Map<String, InheritanceState> getInheritanceMap() {
        return inheritanceMap;
    }

    @Override
    public void setInheritanceMap(Map<String, InheritanceState> inheritanceMap) {
        this.inheritanceMap = inheritanceMap;
    }

    @Override
    public String getComponentCaption() {
        return componentCaption;
    }

    @Override
    public void setComponentCaption(String caption) {
        // Only stores the caption; unlike the group boxes, this setter does not call setCaption,
        // so the Vaadin caption on the canvas is not changed by it.
        this.componentCaption = caption;
    }

    @Override
    public String getIconString() {
        return icon;
    }

    @Override
    public void setIconString(String iconString) {
        this.icon = iconString;
    }
}
