/*
 * Shows a placeholder for a browser-frame element in the layout designer. The placeholder is a
 * centred HTML label with the fixed text "browserFrame". The resource, alternate text, caption and
 * other designer properties are only stored in fields and are never applied to the label or the
 * layout. The enabled and visible setters also only record their flags, without changing the
 * Vaadin component's own state.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.components.InternalLabel;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.model.prop.value.Resource;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.VerticalLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@DisplayName("browserFrame")
public class BrowserFrame extends VerticalLayout implements ResourceView, GuiComponent, GuiComponent.HasCaption {

    private String id;
    private UUID internalId;
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private String componentStyleName;
    private InheritanceState inheritanceState;
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();

    private String componentCaption;
    private Resource resource;
    private String alternateText;

    /**
     * The placeholder label, created with the field and set up in the constructor.
     */
    protected InternalLabel label = new InternalLabel();

    public BrowserFrame() {
        // HTML mode is needed for the styled span to render as markup rather than as literal text.
        // An undefined size keeps the label only as large as its text, so MIDDLE_CENTER alignment
        // can centre it in the layout.
        label.setContentMode(ContentMode.HTML);
        label.addStyleName("layout-browser-frame-component");
        label.setValue("<span style='display: block; text-align: center;'>browserFrame</span>");
        label.setSizeUndefined();
        addComponent(label);
        setComponentAlignment(label, Alignment.MIDDLE_CENTER);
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
    public String getComponentStyleName() {
        return componentStyleName;
    }

    @Override
    public void setComponentStyleName(String name) {
        this.componentStyleName = name;
    }

    @Override
    public boolean isComponentVisible() {
        return componentVisible;
    }

    @Override
    public void setComponentVisible(boolean visible) {
        // Only the designer flag is recorded. The layout's own setVisible is not called here.
        this.componentVisible = visible;
    }

    @Override
    public InheritanceState getInheritanceState() {
        return inheritanceState;
    }

    @Override
    public void setInheritanceState(InheritanceState state) {
        this.inheritanceState = state;
    }

    @Override
    public Map<String, InheritanceState> getInheritanceMap() {
        return inheritanceMap;
    }

    @Override
    public void setInheritanceMap(Map<String, InheritanceState> map) {
        this.inheritanceMap = map;
    }

    @Override
    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    @Override
    public void setComponentEnabled(boolean enabled) {
        // Only the designer flag is recorded. The layout's own setEnabled is not called here.
        this.componentEnabled = enabled;
    }

    @Override
    public String getComponentCaption() {
        return componentCaption;
    }

    @Override
    public void setComponentCaption(String caption) {
        this.componentCaption = caption;
    }

    @Override
    public Resource getResource() {
        return resource;
    }

    @Override
    public void setResource(Resource resource) {
        // The resource is stored for the designer model only. The placeholder label does not
        // change to reflect it.
        this.resource = resource;
    }

    @Override
    public String getAlternateText() {
        return alternateText;
    }

    @Override
    public void setAlternateText(String alternateText) {
        this.alternateText = alternateText;
    }
}
