/*
 * Models a popup view for the layout designer as an editable vertical layout. Its first child is a
 * link-styled InternalButton whose caption is the minimized value; at most one more child can
 * follow, and that child is hidden on the canvas. All three add methods run the shared limit check
 * first and keep any content after the button. Enabled, visible and caption setters push the value
 * into Vaadin; the other properties are only stored.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.components.InternalButton;
import com.telsaria.studio.ui.sd.layout.gui.Container;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.layouts.EditableVerticalLayout;
import com.vaadin.ui.Component;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@VaadinComponent(VerticalLayout.class)
@DisplayName("popupView")
public class PopupView extends EditableVerticalLayout implements GuiComponent, Container, GuiComponent.HasIcon,
        GuiComponent.HasCaption, GuiComponent.HasDescription {

    private String id;
    private InheritanceState inheritanceState;
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private String componentStyleName;
    private String icon;
    private String componentCaption;
    private String minimizedValue;
    private boolean hideOnMouseOut;

    /**
     * Initialized with the field so the constructor can add it; the add overrides compare against
     * this exact instance.
     */
    private InternalButton minimizedBtn = new InternalButton();

    public PopupView() {
        minimizedBtn.setStyleName("link");
        // Goes through the overridden addComponent; with no children yet the limit check passes
        // and the button stays visible.
        addComponent(minimizedBtn); // title component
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
    public void setIconString(String iconString) {
        icon = iconString;
    }

    @Override
    public String getComponentCaption() {
        return componentCaption;
    }

    @Override
    public void setComponentCaption(String componentCaption) {
        this.componentCaption = componentCaption;
        setCaption(ModelHelper.captionLocalized(componentCaption, getData()));
    }

    public String getMinimizedValue() {
        return minimizedValue;
    }

    public void setMinimizedValue(String minimizedValue) {
        this.minimizedValue = minimizedValue;
        // The stored value becomes the button caption, which is what the minimized view shows.
        minimizedBtn.setCaption(minimizedValue);
    }

    public boolean isHideOnMouseOut() {
        return hideOnMouseOut;
    }

    public void setHideOnMouseOut(boolean hideOnMouseOut) {
        this.hideOnMouseOut = hideOnMouseOut;
    }


    /**
     * Appends after the check, so the order button-then-content depends on the button having been
     * added first in the constructor.
     */
    @Override
    public void addComponent(Component c) {
        updatePopupContent(c);
        super.addComponent(c);
    }

    @Override
    public void addComponent(Component c, int index) {
        updatePopupContent(c);
        // Content can never be inserted before the button: with the button at 0, a request for
        // index 0 becomes max(0, 1) = 1, while the button itself keeps its requested index.
        super.addComponent(c, c == minimizedBtn ? index : Math.max(index, components.indexOf(minimizedBtn) + 1));
    }

    @Override
    public void addComponentAsFirst(Component c) {
        updatePopupContent(c);
        if (c != minimizedBtn)
            super.addComponent(c, components.indexOf(minimizedBtn) + 1);
        else
            super.addComponentAsFirst(c);
    }

    /**
     * Counts before the add: 0 or 1 children pass, and with the button plus one content child (2)
     * any further add throws. Content is then hidden so only the minimized button is shown.
     */
    private void updatePopupContent(Component c){
        if (getComponentCount() >= 2)
            throw new UnsupportedOperationException("Popup view can contain only one component");
        if (c != minimizedBtn){
            c.setVisible(false);
        }
    }

    @Override
    public Collection<GuiComponent> getOwnComponents() {
        List<GuiComponent> list = new ArrayList<>();
        for (Component component : components) {
            if (component instanceof GuiComponent)
                list.add((GuiComponent) component);
        }
        return list;
    }
}
