/*
 * A vertical layout that stands in for a popup view in the designer, built around a link-styled
 * button that shows the minimized value. After that button it accepts at most one content
 * component, which is hidden when added so that only the button shows. Every add path runs
 * updatePopupContent first, which enforces the child limit and hides content, and then places
 * content after the button. Setters store each value; enabled, visible, caption, expand ratio and
 * alignment are also pushed onto the widget or its parent.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.vaadin.ui.Alignment;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.components.InternalButton;
import com.telsaria.studio.ui.sd.layout.gui.Container;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasCaption;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasDescription;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasIcon;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.layouts.EditableVerticalLayout;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Component;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Popup view
 */

@VaadinComponent(VerticalLayout.class)
@DisplayName("popupView")
public class PopupView extends EditableVerticalLayout
        implements Container, GuiComponent, HasCaption, HasDescription, HasIcon {
    /**
     * getAlign returns TOP_LEFT until setAlign replaces it.
     */
    private Alignment alignment = Alignment.TOP_LEFT;

    private String id;
    private InheritanceState inheritanceState;
    /**
     * Starts empty rather than null, and the getter returns this same map, so callers that change
     * it change this component's state.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private String componentStyleName;
    private String icon;
    private String componentCaption;
    private String minimizedValue;
    /**
     * Only stored for the getter; no behaviour in this class depends on it.
     */
    private boolean hideOnMouseOut;
    /**
     * Created with the field, so it already exists when the constructor adds it. The add methods
     * compare against it by identity to keep content placed after it.
     */
    private InternalButton minimizedBtn = new InternalButton();

    private String css;
    private float boxExpandRatio;

    /**
     * The button goes through the overridden addComponent. The child count is 0 at that point, so
     * the limit check passes, and the button is exempt from hiding.
     */
    public PopupView() {
        minimizedBtn.setStyleName("link");
        addComponent(minimizedBtn);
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
    public void setComponentEnabled(boolean componentEnabled) {
        this.componentEnabled = componentEnabled;
        // The flag is kept in its own field and also applied to the Vaadin enabled state, so the
        // getter reflects the last call.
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

    @Override
    public String getComponentStyleName() {
        return componentStyleName;
    }

    @Override
    public void setComponentStyleName(String componentStyleName) {
        this.componentStyleName = componentStyleName;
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

    @Override
    public void setComponentCaption(String componentCaption) {
        this.componentCaption = componentCaption;
        // The raw text stays in componentCaption for the getter, while the visible caption is the
        // localized form resolved by ModelHelper against this component's data.
        this.setCaption(ModelHelper.captionLocalized(componentCaption, this.getData()));
    }

    public String getMinimizedValue() {
        return minimizedValue;
    }

    public void setMinimizedValue(String minimizedValue) {
        this.minimizedValue = minimizedValue;
        // The button caption shows the raw text, with no localization.
        minimizedBtn.setCaption(minimizedValue);
    }

    public boolean isHideOnMouseOut() {
        return hideOnMouseOut;
    }

    public void setHideOnMouseOut(boolean hideOnMouseOut) {
        this.hideOnMouseOut = hideOnMouseOut;
    }

    @Override
    public void addComponent(Component c) {
        // The limit check throws before super.addComponent runs, so a rejected add leaves the
        // children unchanged.
        updatePopupContent(c);
        super.addComponent(c);
    }

    @Override
    public void addComponent(Component c, int index) {
        updatePopupContent(c);
        // Content is never placed before the button. With the button at index 0, addComponent(c,
        // 0) becomes index max(0, 1) = 1. If the button is absent, indexOf gives -1, the bound is
        // 0 and the index is unchanged.
        super.addComponent(c, c == minimizedBtn ? index : Math.max(index, components.indexOf(minimizedBtn) + 1));
    }

    @Override
    public void addComponentAsFirst(Component c) {
        updatePopupContent(c);
        // For content, "first" means directly after the button rather than index 0.
        if (c != minimizedBtn)
            super.addComponent(c, components.indexOf(minimizedBtn) + 1);
        else
            super.addComponentAsFirst(c);
    }

    private void updatePopupContent(Component c) {
        // The limit counts children before the add, so with the button and one content present
        // (count 2), any further add throws, including re-adding the button.
        if (getComponentCount() >= 2) {
            throw new UnsupportedOperationException("Popup view can contain only one component");
        }
        if (c != minimizedBtn) {
            // Hides only the Vaadin visibility of the child; the child's own stored visibility is
            // untouched.
            c.setVisible(false);
        }
    }

    @Override
    public Collection<GuiComponent> getOwnComponents() {
        // A new list of direct children that implement GuiComponent, in layout order; other
        // children are skipped.
        List<GuiComponent> items = new ArrayList<>();
        for (Component component : components) {
            if (component instanceof GuiComponent) {
                items.add((GuiComponent) component);
            }
        }
        return items;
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

    @Override
    public void setBoxExpandRatio(float boxExpandRatio) {
        this.boxExpandRatio = boxExpandRatio;
        // The ratio is applied only when the parent is an ordered layout; otherwise it is only
        // stored, and this class does not reapply it later.
        if (getParent() instanceof AbstractOrderedLayout) {
            AbstractOrderedLayout layout = (AbstractOrderedLayout) getParent();
            layout.setExpandRatio(this, boxExpandRatio);
        }
    }

    @Override
    public Alignment getAlign() {
        return alignment;
    }

    @Override
    public void setAlign(Alignment alignment) {
        this.alignment = alignment;
        // The field and the placement in the parent are updated together, so getAlign matches what
        // was last applied.
        ComponentHelper.setComponentAlignment(this, alignment);
    }

    @Override
    public String getClassQualifiedName() {
        // A fixed name that does not depend on any instance state.
        return "com.telsaria.cuba.gui.components.PopupView";
    }
}
