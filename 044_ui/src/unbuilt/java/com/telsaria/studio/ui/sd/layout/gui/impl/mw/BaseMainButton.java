/*
 * Adapts a Vaadin button into a GuiComponent implementing the caption, description and icon
 * sub-interfaces. Editor-side properties sit in plain fields beside the widget's own state. Most
 * setters only record a value for later reading; the enabled, visible and box expand ratio setters
 * also push the value into the live widget or its parent layout.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.mw;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Button;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public class BaseMainButton extends Button implements GuiComponent, GuiComponent.HasCaption, GuiComponent.HasDescription, GuiComponent.HasIcon {
    private String id;
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private InheritanceState inheritanceState;
    /**
     * Starts as an empty HashMap, so getInheritanceMap never returns null unless setInheritanceMap
     * is passed null.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    private String componentStyleName;
    private String icon;
    private String componentCaption;
    private String css;
    private float boxExpandRatio;

    @Override
    public String getComponentStyleName() {
        return componentStyleName;
    }

    @Override
    public void setComponentStyleName(String styleName) {
        this.componentStyleName = styleName;
    }

    @Override
    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    /**
     * Keeps the recorded flag and Vaadin's enabled state in step; calling setEnabled directly
     * would bypass the field and leave isComponentEnabled stale.
     */
    @Override
    public void setComponentEnabled(boolean enabled) {
        this.componentEnabled = enabled;
        setEnabled(enabled);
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
    public InheritanceState getInheritanceState() {
        return inheritanceState;
    }

    @Override
    public void setInheritanceState(InheritanceState state) {
        this.inheritanceState = state;
    }

    /**
     * Returns the live map, not a copy, so entries a caller adds or removes change this button's
     * state directly.
     */
    @Override
    public Map<String, InheritanceState> getInheritanceMap() {
        return inheritanceMap;
    }

    @Override
    public void setInheritanceMap(Map<String, InheritanceState> map) {
        this.inheritanceMap = map;
    }

    @Override
    public boolean isComponentVisible() {
        return componentVisible;
    }

    @Override
    public void setComponentVisible(boolean visible) {
        this.componentVisible = visible;
        setVisible(visible);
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
    public String getComponentCaption() {
        return componentCaption;
    }

    /**
     * Only records the caption; the widget's own Vaadin caption is not touched here, so getCaption
     * and getComponentCaption can differ.
     */
    @Override
    public void setComponentCaption(String caption) {
        this.componentCaption = caption;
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
    public float getBoxExpandRatio() {
        return boxExpandRatio;
    }

    /**
     * The ratio is always stored, but it reaches a layout only if the button already sits in an
     * AbstractOrderedLayout; set before attaching, it stays in the field alone. Example: ratio 1
     * beside a sibling at 0 gives this button all the spare space.
     */
    @Override
    public void setBoxExpandRatio(float ratio) {
        this.boxExpandRatio = ratio;
        if (getParent() instanceof AbstractOrderedLayout) {
            AbstractOrderedLayout parent = (AbstractOrderedLayout) getParent();
            parent.setExpandRatio(this, ratio);
        }
    }

    /**
     * Returns a fixed namespace string paired with the fixed prefix "main"; neither getter returns
     * null despite the Nullable annotation.
     */
    @Nullable
    @Override
    public String getXmlns() {
        return "http://schemas.telsaria.com/cuba/mainwindow.xsd";
    }

    @Nullable
    @Override
    public String getXmlnsPrefix() {
        return "main";
    }
}
