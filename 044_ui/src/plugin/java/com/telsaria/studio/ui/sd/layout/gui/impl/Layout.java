package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.gui.Container;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.HasStyleName;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.XmlTagOwner;
import com.telsaria.studio.ui.sd.layout.layouts.EditableVerticalLayout;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Design-time layout container. It starts full size with the outline style on, so its bounds stay
 * visible while editing. In the plug-in it owns the descriptor's layout tag, which receives the
 * components added to it.
 */
@DisplayName("layout")
public class Layout extends EditableVerticalLayout implements Container.ExpandingVertically, Container.Spacing, HasStyleName, Identifiable, XmlTagOwner {
    /**
     * Only one of these two style names should be present; setPreviewMode removes one before
     * adding the other.
     */
    public static final String STYLE_OUTLINE_BORDER_ON = "outline-border-on",
            STYLE_OUTLINE_BORDER_OFF = "outline-border-off";

    private InheritanceState inheritanceState;
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private String componentStyleName;
    private UUID internalId;
    private String id;

    /**
     * Size limits, expand and component width/height are only stored. The real size is left at
     * full.
     */
    private String minWidth;
    private String maxWidth;
    private String minHeight;
    private String maxHeight;
    private String expand;
    private String componentWidth;
    private String componentHeight;

    public Layout() {
        // Adds the outline-on style, so isPreviewMode starts false.
        setPreviewMode(false);
        setSizeFull();
    }

    @Override
    public UUID getInternalId() {
        return internalId;
    }

    @Override
    public void setInternalId(UUID internalId) {
        this.internalId = internalId;
    }

    public String getComponentWidth() {
        return componentWidth;
    }

    public void setComponentWidth(String componentWidth) {
        this.componentWidth = componentWidth;
    }

    public String getComponentHeight() {
        return componentHeight;
    }

    public void setComponentHeight(String componentHeight) {
        this.componentHeight = componentHeight;
    }

    @Override
    public String getComponentId() {
        return id;
    }

    @Override
    public void setComponentId(String id) {
        this.id = id;
    }

    /**
     * Returns a new list on every call with only the GuiComponent children. Changing it does not
     * change the layout.
     */
    @Override
    public Collection<GuiComponent> getOwnComponents() {
        Collection<GuiComponent> components = new ArrayList<>();
        for (Component component : this.components) {
            if (component instanceof GuiComponent) {
                components.add(((GuiComponent) component));
            }
        }
        return components;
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

    /**
     * Preview mode has no field of its own; it is read back from the style names. The check
     * matches a substring of the whole style-name string.
     */
    public boolean isPreviewMode() {
        return getStyleName() != null && getStyleName().contains(STYLE_OUTLINE_BORDER_OFF);
    }

    /**
     * The opposite style is removed first, so the two never sit together on the layout.
     */
    public void setPreviewMode(boolean previewMode) {
        if (previewMode) {
            removeStyleName(STYLE_OUTLINE_BORDER_ON);
            addStyleName(STYLE_OUTLINE_BORDER_OFF);
        } else {
            removeStyleName(STYLE_OUTLINE_BORDER_OFF);
            addStyleName(STYLE_OUTLINE_BORDER_ON);
        }
    }

    @Override
    public String getComponentStyleName() {
        return componentStyleName;
    }

    @Override
    public void setComponentStyleName(String componentStyleName) {
        this.componentStyleName = componentStyleName;
    }

    public String getMinWidth() {
        return minWidth;
    }

    public void setMinWidth(String minWidth) {
        this.minWidth = minWidth;
    }

    public String getMaxWidth() {
        return maxWidth;
    }

    public void setMaxWidth(String maxWidth) {
        this.maxWidth = maxWidth;
    }

    public String getMinHeight() {
        return minHeight;
    }

    public void setMinHeight(String minHeight) {
        this.minHeight = minHeight;
    }

    public String getMaxHeight() {
        return maxHeight;
    }

    public void setMaxHeight(String maxHeight) {
        this.maxHeight = maxHeight;
    }

    @Override
    public String getExpand() {
        return expand;
    }

    @Override
    public void setExpand(String expand) {
        this.expand = expand;
    }
}
