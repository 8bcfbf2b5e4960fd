/*
 * Keeps the properties of a group box element in the layout designer, on top of an editable
 * vertical layout. Most properties are plain fields that read back as set. Enabled state,
 * visibility, caption, alignment and box expand ratio are also pushed to the rendered Vaadin
 * component or to its parent. initialize gives the box full width, getOwnComponents lists the
 * children that are GuiComponents, and after a component is converted into a group box the
 * orientation attribute is cleared from its XML tag.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import org.jetbrains.annotations.Nullable;
import com.intellij.openapi.project.Project;
import com.vaadin.ui.Alignment;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.Container;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GroupBoxLayout;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.Initializable;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.layouts.EditableVerticalLayout;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@VaadinComponent(com.vaadin.ui.VerticalLayout.class)
@DisplayName("groupBox")
public class GroupBox extends EditableVerticalLayout
        implements Container.ExpandingVertically, Container.Spacing, GroupBoxLayout, GuiComponent,
        GuiComponent.HasCaption, GuiComponent.HasDescription, GuiComponent.HasIcon64, GuiComponent.HasSettings,
        Initializable {
    /**
     * Defaults to TOP_LEFT; it reaches the rendered component only through setAlign.
     */
    private Alignment alignment = Alignment.TOP_LEFT;

    private String id;
    private boolean collapsable;
    private boolean collapsed;
    private InheritanceState inheritanceState;
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private boolean settingsEnabled = true;
    private String componentStyleName;
    private String componentCaption;
    private boolean showAsPanel;
    private String icon;
    private String css;
    /**
     * Stored and returned only; this class does not turn it into expand ratios for the children.
     */
    private String expand;
    private float boxExpandRatio;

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
    public void setComponentEnabled(boolean componentEnabled) {
        this.componentEnabled = componentEnabled;
        // Keeps the model flag and the rendered enabled state in step. The getter reads the field,
        // so it returns the last value set here even if setEnabled is called directly elsewhere.
        setEnabled(componentEnabled);
    }

    @Override
    public boolean isComponentVisible() {
        return componentVisible;
    }

    @Override
    public void setComponentVisible(boolean componentVisible) {
        this.componentVisible = componentVisible;
        // Same pairing for visibility: the field answers isComponentVisible, and setVisible
        // changes what the canvas shows.
        setVisible(componentVisible);
    }

    @Override
    public boolean isSettingsEnabled() {
        return settingsEnabled;
    }

    @Override
    public void setSettingsEnabled(boolean settingsEnabled) {
        this.settingsEnabled = settingsEnabled;
    }

    @Override
    public Collection<GuiComponent> getOwnComponents() {
        // Builds a new list on each call from the inherited children collection, in layout order.
        // Children that are not GuiComponents are skipped, and editing the returned list does not
        // change the layout.
        List<GuiComponent> ownComponents = new ArrayList<>();
        for (Component component : components) {
            if (component instanceof GuiComponent) {
                ownComponents.add((GuiComponent) component);
            }
        }
        return ownComponents;
    }

    @Override
    public boolean isCollapsable() {
        return collapsable;
    }

    @Override
    public void setCollapsable(boolean collapsable) {
        this.collapsable = collapsable;
    }

    @Override
    public boolean isCollapsed() {
        return collapsed;
    }

    @Override
    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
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
    public boolean isShowAsPanel() {
        return showAsPanel;
    }

    @Override
    public void setShowAsPanel(boolean showAsPanel) {
        this.showAsPanel = showAsPanel;
    }

    @Override
    public void initialize(@Nullable Project project) {
        // Every call sets the width to 100%, overwriting any width set before; the project
        // argument is not used and may be null.
        setWidth("100%");
    }

    @Override
    public String getComponentCaption() {
        return componentCaption;
    }

    @Override
    public void setComponentCaption(String componentCaption) {
        this.componentCaption = componentCaption;
        // The raw caption stays in the field, so getComponentCaption returns it unlocalized. The
        // visible caption is the text ModelHelper.captionLocalized derives from that caption and
        // the component's data, and only this method sets it.
        setCaption(ModelHelper.captionLocalized(componentCaption, getData()));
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
    public String getExpand() {
        return expand;
    }

    @Override
    public void setExpand(String expand) {
        this.expand = expand;
    }

    @Override
    public float getBoxExpandRatio() {
        return boxExpandRatio;
    }

    @Override
    public void setBoxExpandRatio(float boxExpandRatio) {
        this.boxExpandRatio = boxExpandRatio;
        // As in Form, the ratio is applied only when the parent is an ordered layout; otherwise it
        // is just stored.
        if (getParent() instanceof AbstractOrderedLayout) {
            ((AbstractOrderedLayout) getParent()).setExpandRatio(this, boxExpandRatio);
        }
    }

    @Override
    public void updateAttributesAfterConvertComponent(XmlTag tag) {
        // Passing null for orientation drops that attribute from the converted tag, since this
        // element is always a vertical layout.
        tag.setAttribute("orientation", null);
    }

    @Override
    public Alignment getAlign() {
        return alignment;
    }

    @Override
    public void setAlign(Alignment alignment) {
        this.alignment = alignment;
        // Stores the value, then lets ComponentHelper apply it to this component.
        ComponentHelper.setComponentAlignment(this, alignment);
    }

    @Override
    public String getClassQualifiedName() {
        // Fixed class name reported for every group box.
        return "com.telsaria.cuba.gui.components.GroupBoxLayout";
    }
}
