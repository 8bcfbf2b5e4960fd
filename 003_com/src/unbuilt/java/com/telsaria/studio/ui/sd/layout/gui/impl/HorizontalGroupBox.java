/*
 * Provides the horizontal form of the group-box element, with the same model properties as the
 * vertical one but without the settings flag or initialize. It stores id, internal UUID, style
 * name, caption, icon, collapse and panel flags and inheritance data. The enabled and visible
 * setters also apply to the Vaadin layout. The id and caption setters both write the Vaadin
 * caption: the id fills it only while it is empty, and the caption setter overwrites it with a
 * localized form.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.Container.ExpandingHorizontally;
import com.telsaria.studio.ui.sd.layout.gui.Container.Spacing;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GroupBoxLayout;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasCaption;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasDescription;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasIcon64;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.layouts.EditableHorizontalLayout;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@VaadinComponent(HorizontalLayout.class)
@DisplayName("groupBox")
public class HorizontalGroupBox extends EditableHorizontalLayout implements ExpandingHorizontally, Spacing, GroupBoxLayout, GuiComponent, HasCaption, HasDescription, HasIcon64 {

    private String id;
    private boolean collapsable;
    /**
     * Collapse flags are stored and returned only; no code in this class reads them to collapse
     * the layout.
     */
    private boolean collapsed;
    private InheritanceState inheritanceState;
    /**
     * Non-null from the start; setInheritanceMap may replace it with any map, and the getter
     * returns that same live object.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();

    private UUID internalId;
    private boolean componentEnabled = true;
    private boolean componentVisible = true;

    private String componentStyleName;
    private String componentCaption;

    private boolean showAsPanel;
    private String iconString;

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
        // The model id is stored first, then used as a fallback caption below.
        this.id = id;
        // The id becomes the visible caption only while the caption is null or empty. Example:
        // with no caption, setComponentId("address") shows "address"; if a caption was already
        // set, the id does not replace it.
        if (Strings.isNullOrEmpty(this.getCaption())) {
            this.setCaption(id);
        }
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
    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    @Override
    public void setComponentEnabled(boolean componentEnabled) {
        this.componentEnabled = componentEnabled;
        // Keeps the Vaadin enabled state equal to the model flag; the getter reads the field.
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

    @Override
    public Collection<GuiComponent> getOwnComponents() {
        List<GuiComponent> ownComponents = new ArrayList<>();
        // Collects, in child order, only the children that implement GuiComponent into a new list
        // each call.
        for (Component component : this.components) {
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
    public String getComponentCaption() {
        return componentCaption;
    }

    @Override
    public void setComponentCaption(String caption) {
        this.componentCaption = caption;
        // Overwrites any caption the id fallback put there with the localized caption from
        // ModelHelper.captionLocalized and this component's data; if that result is null or empty,
        // a later setComponentId puts the id back as the caption.
        this.setCaption(ModelHelper.captionLocalized(caption, getData()));
    }

    @Override
    public boolean isShowAsPanel() {
        return showAsPanel;
    }

    @Override
    public void setShowAsPanel(boolean value) {
        showAsPanel = value;
    }

    @Override
    public String getIconString() {
        return iconString;
    }

    @Override
    public void setIconString(String iconString) {
        this.iconString = iconString;
    }
}
