/*
 * Represents a JavaScript component in the layout editor as a black box: an editable vertical
 * layout with drag and drop turned off, a margin and one centered InternalLabel. Its settings
 * (caption, icon, context help, css, JavaScript dependencies, style, inheritance state, flags) are
 * kept as plain fields. As in Image, only the box expand ratio is passed into Vaadin, by telling
 * an ordered-layout parent about it. The enabled, visible and required-indicator flags are only
 * stored.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.components.InternalLabel;
import com.telsaria.studio.ui.sd.layout.gui.BlackBox;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.layouts.EditableVerticalLayout;
import com.telsaria.studio.ui.sd.layout.model.prop.value.JsDependencies;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;

import fi.jasoft.dragdroplayouts.client.ui.LayoutDragMode;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@DisplayName("jsComponent")
public class JsComponent extends EditableVerticalLayout implements BlackBox, GuiComponent,
        GuiComponent.HasCaptionAndDescription64, GuiComponent.HasContextHelp, GuiComponent.HasIcon64 {

    private String id;
    /**
     * Both flags start true and are never applied to the Vaadin component here; only the getters
     * return them.
     */
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private InheritanceState inheritanceState;
    /**
     * An empty map by default, so the getter is non-null unless null is set; the getter shares
     * this map, so edits made through it change this component.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    private String componentStyleName;
    private String icon;
    private String componentCaption;
    private String css;
    private String contextHelpText;
    /**
     * Defaults to false; this class only stores the flag and does not render the help text itself.
     */
    private boolean contextHelpTextHtmlEnabled;
    private boolean requiredIndicatorVisible;

    private JsDependencies jsDependencies;

    private float boxExpandRatio;

    /**
     * Assigned in the constructor rather than at declaration, so it stays null until the
     * constructor body creates it.
     */
    protected InternalLabel label;

    public JsComponent() {
        // Drag mode NONE stops children from being dragged, and a null drop handler leaves nothing
        // to accept drops, so the label stays in place and the black box takes no new children by
        // dropping.
        setDragMode(LayoutDragMode.NONE);
        setDropHandler(null);

        setMargin(true);

        label = new InternalLabel("jsComponent");
        addComponent(label);
        // The alignment is set after addComponent because Vaadin accepts an alignment only for a
        // component that is already in the layout.
        setComponentAlignment(label, Alignment.MIDDLE_CENTER);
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
    public String getComponentCaption() {
        return componentCaption;
    }

    @Override
    public void setComponentCaption(String componentCaption) {
        this.componentCaption = componentCaption;
    }

    @Override
    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    @Override
    public void setComponentEnabled(boolean componentEnabled) {
        this.componentEnabled = componentEnabled;
    }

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
    public boolean isComponentVisible() {
        return componentVisible;
    }

    @Override
    public void setComponentVisible(boolean componentVisible) {
        this.componentVisible = componentVisible;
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
    public String getIconString() {
        return icon;
    }

    @Override
    public void setIconString(String icon) {
        this.icon = icon;
    }

    @Override
    public String getContextHelpText() {
        return contextHelpText;
    }

    @Override
    public void setContextHelpText(String contextHelpText) {
        this.contextHelpText = contextHelpText;
    }

    @Override
    public boolean isContextHelpTextHtmlEnabled() {
        return contextHelpTextHtmlEnabled;
    }

    @Override
    public void setContextHelpTextHtmlEnabled(boolean contextHelpTextHtmlEnabled) {
        this.contextHelpTextHtmlEnabled = contextHelpTextHtmlEnabled;
    }

    public boolean isRequiredIndicatorVisible() {
        return requiredIndicatorVisible;
    }

    public void setRequiredIndicatorVisible(boolean requiredIndicatorVisible) {
        this.requiredIndicatorVisible = requiredIndicatorVisible;
    }

    public JsDependencies getJsDependencies() {
        return jsDependencies;
    }

    public void setJsDependencies(JsDependencies jsDependencies) {
        this.jsDependencies = jsDependencies;
    }

    @Override
    public float getBoxExpandRatio() {
        return boxExpandRatio;
    }

    @Override
    public void setBoxExpandRatio(float boxExpandRatio) {
        this.boxExpandRatio = boxExpandRatio;
        // Stores the ratio first; then, only when the parent at the time of the call is an ordered
        // layout, it sets the ratio there too. With no such parent the value is only kept for the
        // getter.
        if (getParent() instanceof AbstractOrderedLayout) {
            ((AbstractOrderedLayout) getParent()).setExpandRatio(this, boxExpandRatio);
        }
    }
}
