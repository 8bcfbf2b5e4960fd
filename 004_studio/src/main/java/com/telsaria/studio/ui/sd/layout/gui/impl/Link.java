/*
 * A Vaadin link that serves as a designer component, keeping model values in fields and forwarding
 * some of them to the widget. The url becomes an ExternalResource, the target becomes the target
 * name, the caption is shown through ModelHelper.shortCaption, and the enabled and visible flags
 * are passed on. The getters return the stored raw values rather than reading the widget back. The
 * id, internal id, inheritance data, icon and style name are only stored.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasCaption;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasDescription;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasIcon;
import com.telsaria.studio.ui.sd.layout.gui.HeightNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.vaadin.server.ExternalResource;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@VaadinComponent(com.vaadin.ui.Link.class)
@DisplayName("link")
public class Link extends com.vaadin.ui.Link implements GuiComponent, HasCaption, HasDescription, HasIcon, HeightNotSupported {

    private String id;
    private InheritanceState inheritanceState;
    /**
     * Starts empty rather than null; setInheritanceMap swaps in the caller's map reference.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    private String icon;
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    /**
     * Raw url string; the widget's resource is built from it only when it is non-null.
     */
    private String url;
    private String target;
    private String componentStyleName;

    /**
     * Raw caption, kept apart from the shortened caption the widget shows.
     */
    private String componentCaption;

    @Override
    public String getComponentStyleName() {
        return componentStyleName;
    }

    @Override
    public void setComponentStyleName(String componentStyleName) {
        this.componentStyleName = componentStyleName;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        // The field is updated even for null, but a null url leaves the widget's current resource
        // as it was, so getUrl can then return null while the link still points at the earlier
        // address.
        this.url = url;
        if (url != null) {
            setResource(new ExternalResource(url));
        }
    }

    public String getTarget() {
        return this.target;
    }

    public void setTarget(String target) {
        this.target = target;
        // Passed to setTargetName unchanged, including null.
        setTargetName(target);
    }

    @Override
    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    @Override
    public void setComponentEnabled(boolean componentEnabled) {
        this.componentEnabled = componentEnabled;
        // The stored flag and the widget's enabled state are set together so isComponentEnabled
        // reports what the widget shows.
        setEnabled(componentEnabled);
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
    public boolean isComponentVisible() {
        return componentVisible;
    }

    @Override
    public void setComponentVisible(boolean componentVisible) {
        this.componentVisible = componentVisible;
        setVisible(componentVisible);
    }

    @Override
    public String getIconString() {
        return this.icon;
    }

    @Override
    public void setIconString(String value) {
        // Only stored; the icon is not applied to the widget here.
        this.icon = value;
    }

    @Override
    public String getComponentCaption() {
        return componentCaption;
    }

    @Override
    public void setComponentCaption(String componentCaption) {
        this.componentCaption = componentCaption;
        // The widget gets the shortened caption while the field keeps the full one, so
        // getComponentCaption returns the text as it was given.
        setCaption(ModelHelper.shortCaption(componentCaption));
    }
}
