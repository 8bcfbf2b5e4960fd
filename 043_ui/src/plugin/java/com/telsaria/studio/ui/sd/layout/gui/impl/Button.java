package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.ActionOwner;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasCaption;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasIcon;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Design-time button whose shown caption comes from captionEx, else from its action, else is
 * empty.
 */
@VaadinComponent(com.vaadin.ui.Button.class)
@DisplayName("button")
public class Button extends com.vaadin.ui.Button implements GuiComponent, GuiComponent.ActionOwner, GuiComponent.HasCaption,
        GuiComponent.HasIcon {

    private String id;

    private String action;

    private String captionEx;

    private String icon;

    private String invoke;

    private InheritanceState inheritanceState;

    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();

    private UUID internalId;

    private boolean componentEnabled = true;

    private boolean componentVisible = true;

    private String componentStyleName;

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
    public void setInternalId(UUID internalId) {
        this.internalId = internalId;
    }

    @Override
    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    @Override
    public void setComponentEnabled(boolean isComponentEnabled) {
        this.componentEnabled = isComponentEnabled;
        // Keeps the stored flag and the live Vaadin enabled state in step.
        setEnabled(isComponentEnabled);
    }

    @Override
    public boolean isComponentVisible() {
        return componentVisible;
    }

    @Override
    public void setComponentVisible(boolean isComponentVisible) {
        this.componentVisible = isComponentVisible;
        // Keeps the stored flag and the live Vaadin visibility in step.
        setVisible(isComponentVisible);
    }

    @Override
    public String getAction() {
        return action;
    }

    @Override
    public void setAction(String action) {
        this.action = action;

        // With an empty captionEx the shown caption is derived from the action, so it must be
        // rebuilt after the action changes.
        updateCaption(captionEx);
    }

    @Override
    public String getComponentCaption() {
        return captionEx;
    }

    @Override
    public void setComponentCaption(String caption) {
        this.captionEx = caption;

        // Stores the raw caption first, so a later setAction can rebuild from it.
        updateCaption(caption);
    }

    private void updateCaption(String caption) {
        // Null and empty both count as missing. An explicit caption wins and is shown shortened.
        if (!Strings.isNullOrEmpty(caption)) {
            setCaption(ModelHelper.shortCaption(caption));
        } else if (!Strings.isNullOrEmpty(action)) {
            // Shows the part after the first dot, e.g. "table.create" gives "create". With no dot,
            // indexOf is -1 and substring(0) gives the whole action.
            int idx = action.indexOf('.');
            setCaption(action.substring(idx + 1));
        } else {
            setCaption("");
        }
    }

    @Override
    public String getIconString() {
        return icon;
    }

    @Override
    public void setIconString(String icon) {
        // Stored only; the icon is never applied to the Vaadin button here.
        this.icon = icon;
    }

    public String getInvoke() {
        return invoke;
    }

    public void setInvoke(String invoke) {
        this.invoke = invoke;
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

    private String shortcut;

    public String getShortcut() {
        return shortcut;
    }

    public void setShortcut(String shortcut) {
        this.shortcut = shortcut;
    }

    private String css;
    private Alignment alignment = Alignment.TOP_LEFT;
    private float boxExpandRatio;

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
        ComponentHelper.setComponentAlignment(this, alignment);
    }

    @Override
    public float getBoxExpandRatio() {
        return boxExpandRatio;
    }

    @Override
    public void setBoxExpandRatio(float boxExpandRatio) {
        this.boxExpandRatio = boxExpandRatio;
        // Applied only when the parent is an ordered layout, as the plug-in's DateField does.
        if (getParent() instanceof AbstractOrderedLayout) {
            ((AbstractOrderedLayout) getParent()).setExpandRatio(this, boxExpandRatio);
        }
    }

    @Override
    public String getClassQualifiedName() {
        return "com.telsaria.cuba.gui.components.Button";
    }
}
