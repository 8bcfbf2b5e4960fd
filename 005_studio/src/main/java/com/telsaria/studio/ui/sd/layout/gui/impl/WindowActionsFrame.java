/*
 * Shows a static preview of a window's action buttons in the designer: a vertical layout holding
 * one horizontal row of InternalButton instances. updateButtons rebuilds that row from the
 * extended flag, once in the constructor and again on every setExtended call. The remaining
 * members hold the designer's id, caption, icon, style name, data-source aliases and inheritance
 * data, and only the enabled and visible setters also change the Vaadin component.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.components.InternalButton;
import com.telsaria.studio.ui.sd.layout.components.InternalHorizontalLayout;
import com.telsaria.studio.ui.sd.layout.gui.BlackBox;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.HasDsAlias;
import com.telsaria.studio.ui.sd.layout.gui.Initializable;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.model.prop.value.DsAliasesValue;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@VaadinComponent(HorizontalLayout.class)
@DisplayName("windowActions")
public class WindowActionsFrame extends VerticalLayout implements GuiComponent, BlackBox, Initializable, GuiComponent.HasIcon64, GuiComponent.HasCaptionAndDescription64, HasDsAlias {

    private String id;
    private boolean extended;
    private InheritanceState inheritanceState;
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    private boolean componentEnabled = true;
    private boolean componentVisible = true;

    /**
     * Applied with setStyleName in the constructor; the configurable componentStyleName is only
     * stored and never applied to the layout here.
     */
    private static final String CUSTOM_STYLE_NAME = "window-actions";
    private String componentStyleName;

    private String icon;
    private String componentCaption;

    private DsAliasesValue dsAliases;

    @Override
    public String getComponentStyleName() {
        return componentStyleName;
    }

    @Override
    public void setComponentStyleName(String name) {
        this.componentStyleName = name;
    }

    /**
     * Spacing is set before updateButtons so it applies from the first build; extended is still
     * false then, so the first row shows only Ok and Cancel.
     */
    public WindowActionsFrame() {
        setSpacing(true);
        updateButtons();
        setStyleName(CUSTOM_STYLE_NAME);
    }

    /**
     * Stretches the frame to the full width of its container once the designer initializes it.
     */
    @Override
    public void initialize() {
        setWidth("100%");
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
    public void setInternalId(UUID id) {
        this.internalId = id;
    }

    @Override
    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    @Override
    public void setComponentEnabled(boolean enabled) {
        componentEnabled = enabled;
        setEnabled(componentEnabled);
    }

    @Override
    public boolean isComponentVisible() {
        return componentVisible;
    }

    @Override
    public void setComponentVisible(boolean visible) {
        componentVisible = visible;
        setVisible(componentVisible);
    }

    public boolean isExtended() {
        return extended;
    }

    /**
     * Rebuilds the row at once, so the preview matches the flag without a separate refresh call.
     */
    public void setExtended(boolean extended) {
        this.extended = extended;
        updateButtons();
    }

    private void updateButtons() {
        // Clearing first keeps repeated calls from stacking rows; each call leaves exactly one
        // row.
        removeAllComponents();
        HorizontalLayout layout = new InternalHorizontalLayout();
        layout.setSpacing(true);
        addComponent(layout);
        // With extended true the row reads "OK & Close", "Ok", "Cancel" from left to right; with
        // false only the last two appear.
        if (extended) {
            layout.addComponent(new InternalButton("OK & Close"));
        }
        layout.addComponent(new InternalButton("Ok"));
        layout.addComponent(new InternalButton("Cancel"));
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
        componentCaption = caption;
    }

    @Override
    public String getIconString() {
        return icon;
    }

    @Override
    public void setIconString(String icon) {
        this.icon = icon;
    }

    @Override
    public DsAliasesValue getDsAliases() {
        return dsAliases;
    }

    @Override
    public void setDsAliases(DsAliasesValue dsAliases) {
        this.dsAliases = dsAliases;
    }
}
