/*
 * Previews a window's action buttons in the layout designer and holds the designer properties for
 * that element. The constructor turns on spacing, builds the buttons and applies a fixed style
 * name. The extended flag controls the button set: updateButtons clears the layout and rebuilds
 * one horizontal bar with Ok and Cancel, and puts "OK & Close" first when extended is on. The
 * other setters mostly store designer properties, and a few also apply them to the live component.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.components.InternalButton;
import com.telsaria.studio.ui.sd.layout.components.InternalHorizontalLayout;
import com.telsaria.studio.ui.sd.layout.gui.BlackBox;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.HasDsAlias;
import com.telsaria.studio.ui.sd.layout.gui.Initializable;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.model.prop.value.DsAliasesValue;
import com.intellij.openapi.project.Project;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

@VaadinComponent(HorizontalLayout.class)
@DisplayName("windowActions")
public class WindowActionsFrame extends VerticalLayout implements BlackBox, GuiComponent,
        GuiComponent.HasCaptionAndDescription64, GuiComponent.HasIcon64, HasDsAlias, Initializable {

    private String id;
    private boolean extended;
    private InheritanceState inheritanceState;
    /**
     * Starts as an empty map, so the getter returns a usable map unless the setter is given null.
     */
    private Map<String, InheritanceState> inheritanceMap  = new HashMap<>();
    private UUID internalId;
    private boolean componentEnabled = true;
    private boolean componentVisible = true;

    /**
     * Applied once by the constructor; componentStyleName is stored separately and never replaces
     * it here.
     */
    private static final String CUSTOM_STYLE_NAME = "window-actions";
    private String componentStyleName;
    private String icon;
    private String componentCaption;
    private String css;
    private Alignment alignment = Alignment.TOP_LEFT;
    private String description;
    private DsAliasesValue dsAliases;
    private float boxExpandRatio;

    @Override
    public String getComponentStyleName() {
        return componentStyleName;
    }

    @Override
    public void setComponentStyleName(String styleName) {
        componentStyleName = styleName;
    }

    public WindowActionsFrame() {
        // updateButtons runs while extended still holds its default false, so a new frame shows
        // only Ok and Cancel.
        setSpacing(true);
        updateButtons();
        setStyleName(CUSTOM_STYLE_NAME);
    }

    @Override
    public void initialize(@Nullable Project project) {
        // Stretches the frame across its container; the project argument may be null and is not
        // read.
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
    public void setInternalId(UUID internalId) {
        this.internalId = internalId;
    }

    @Override
    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    @Override
    public void setComponentEnabled(boolean componentEnabled) {
        this.componentEnabled = componentEnabled;
        this.setEnabled(componentEnabled);
    }

    @Override
    public boolean isComponentVisible() {
        return componentVisible;
    }

    @Override
    public void setComponentVisible(boolean componentVisible) {
        this.componentVisible = componentVisible;
        this.setVisible(componentVisible);
    }

    public boolean isExtended() {
        return extended;
    }

    public void setExtended(boolean extended) {
        this.extended = extended;
        // Rebuilds right away so the preview matches the new flag.
        updateButtons();
    }

    private void updateButtons() {
        // Removing the old children first keeps repeated calls from stacking several button bars.
        removeAllComponents();
        HorizontalLayout buttonBar = new InternalHorizontalLayout();
        buttonBar.setSpacing(true);

        addComponent(buttonBar);
        // With extended on, the bar holds three buttons in the order OK & Close, Ok, Cancel; with
        // it off, only Ok and Cancel.
        if (extended) {
            buttonBar.addComponent(new InternalButton("OK & Close"));
        }
        buttonBar.addComponent(new InternalButton("Ok"));
        buttonBar.addComponent(new InternalButton("Cancel"));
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
    public String getCss() {
        return css;
    }

    @Override
    public void setCss(String css) {
        this.css = css;
    }

    @Override
    public Alignment getAlign() {
        return alignment;
    }

    @Override
    public void setAlign(Alignment alignment) {
        this.alignment = alignment;
        // Besides storing the alignment, ComponentHelper applies it to this component.
        ComponentHelper.setComponentAlignment(this, alignment);
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        // The tooltip is set on the Vaadin component first, then stored for the property getter.
        super.setDescription(description);
        this.description = description;
    }

    @Override
    public DsAliasesValue getDsAliases() {
        return dsAliases;
    }

    @Override
    public void setDsAliases(DsAliasesValue dsAliases) {
        this.dsAliases = dsAliases;
    }

    @Override
    public float getBoxExpandRatio() {
        return boxExpandRatio;
    }

    @Override
    public void setBoxExpandRatio(float ratio) {
        this.boxExpandRatio = ratio;
        // The ratio is applied only when the parent is an ordered layout; with no parent or
        // another kind of parent it is just stored.
        if (getParent() instanceof AbstractOrderedLayout) {
            ((AbstractOrderedLayout) getParent()).setExpandRatio(this, ratio);
        }
    }

    @Override
    public String getClassQualifiedName() {
        // Reports the generic Frame class name as the component class for this element.
        return "com.telsaria.cuba.gui.components.Frame";
    }
}
