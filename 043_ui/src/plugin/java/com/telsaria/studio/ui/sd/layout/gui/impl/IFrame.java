/*
 * Stands in for an embedded frame in the screen designer. It is a vertical layout with a margin
 * that shows a centered placeholder label, which reads "frame" until an id is set. It holds
 * designer properties such as screen, src, caption, icon, data source aliases and inheritance
 * data, mostly as plain fields. Enabled, visible, description, alignment and expand ratio are also
 * sent to the Vaadin component. initialize stretches it to full width.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.components.InternalLabel;
import com.telsaria.studio.ui.sd.layout.gui.BlackBox;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasCaptionAndDescription64;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasIcon64;
import com.telsaria.studio.ui.sd.layout.gui.HasDsAlias;
import com.telsaria.studio.ui.sd.layout.gui.Initializable;
import com.telsaria.studio.ui.sd.layout.gui.WidthNotSupported;
import com.telsaria.studio.ui.sd.layout.layouts.EditableVerticalLayout;
import com.telsaria.studio.ui.sd.layout.model.prop.value.DsAliasesValue;
import com.intellij.openapi.project.Project;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

@DisplayName("iframe")
public class IFrame extends EditableVerticalLayout implements BlackBox, GuiComponent,
        HasCaptionAndDescription64, HasIcon64, HasDsAlias, Initializable, WidthNotSupported {

    private InheritanceState inheritanceState;
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    /**
     * Kept protected, together with screen, src and label, so subclasses can read or replace them
     * directly.
     */
    protected String id;
    protected String screen;
    protected String src;
    /**
     * The placeholder shown inside the frame. setComponentId keeps its text in sync with the id.
     */
    protected InternalLabel label;
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private String componentStyleName;
    private String icon;
    private String componentCaption;
    private String css;
    private Alignment alignment = Alignment.TOP_LEFT;
    private String description;
    private DsAliasesValue dsAliases;
    /**
     * Defaults to 0 until setBoxExpandRatio is called.
     */
    private float boxExpandRatio;

    @Override
    public String getComponentStyleName() {
        return this.componentStyleName;
    }

    @Override
    public void setComponentStyleName(String componentStyleName) {
        this.componentStyleName = componentStyleName;
    }

    public IFrame() {
        // The margin and the centered label give the frame a visible box in the designer even
        // though it has no real content.
        setMargin(true);
        label = new InternalLabel("frame");
        addComponent(label);
        // The label must be added before its alignment can be set on this layout.
        setComponentAlignment(label, Alignment.MIDDLE_CENTER);
    }

    @Override
    public void initialize(@Nullable Project project) {
        // Width is set on initialization, including when the project is null.
        setWidth("100%");
    }

    @Override
    public String getComponentId() {
        return this.id;
    }

    @Override
    public void setComponentId(String id) {
        this.id = id;
        // A null or empty id shows "frame" again. For example, setting "main" then "" shows
        // "main", then "frame", while the id field holds "".
        label.setValue(Strings.isNullOrEmpty(id) ? "frame" : id);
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
        // The field records the designer value, and setEnabled applies it to the Vaadin component.
        setEnabled(componentEnabled);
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


    public String getScreen() {
        return screen;
    }

    public void setScreen(String screen) {
        // Screen and src are only stored. Nothing here loads or displays them.
        this.screen = screen;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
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
    public void setInheritanceMap(Map<String, InheritanceState> map) {
        this.inheritanceMap = map;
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
    public String getIconString() {
        return this.icon;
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
        // The field keeps the chosen value, and placing the component is delegated to
        // ComponentHelper.
        ComponentHelper.setComponentAlignment(this, alignment);
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        // Shown by Vaadin and also stored, because getDescription returns the field.
        super.setDescription(description);
        this.description = description;
    }

    @Override
    public DsAliasesValue getDsAliases() {
        return dsAliases;
    }

    @Override
    public void setDsAliases(DsAliasesValue value) {
        // The value object is stored by reference with no copy.
        this.dsAliases = value;
    }

    @Override
    public float getBoxExpandRatio() {
        return boxExpandRatio;
    }

    @Override
    public void setBoxExpandRatio(float boxExpandRatio) {
        this.boxExpandRatio = boxExpandRatio;
        // Takes effect only inside an ordered layout. Under any other parent the ratio is only
        // stored.
        if (getParent() instanceof AbstractOrderedLayout) {
            ((AbstractOrderedLayout)getParent()).setExpandRatio(this, boxExpandRatio);
        }
    }

    @Override
    public String getClassQualifiedName() {
        // The runtime component class that this placeholder stands for.
        return "com.telsaria.cuba.gui.components.Frame";
    }
}
