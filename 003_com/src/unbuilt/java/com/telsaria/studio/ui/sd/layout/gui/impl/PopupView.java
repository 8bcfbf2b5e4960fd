/*
 * Previews a popup view as a vertical layout whose first child is a link-styled button captioned
 * with the minimized value. At most one content component follows it, and that content is hidden.
 * All three add methods pass through updatePopupContent, which caps the child count and hides the
 * content. The indexed add methods also keep content positioned after the button. getOwnComponents
 * reports the children that implement GuiComponent.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.common.model.InheritanceState;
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
public class PopupView extends EditableVerticalLayout implements Container, GuiComponent, HasCaption, HasDescription, HasIcon {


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
     * Created with the instance, so it already exists when the constructor adds it through the
     * overridden addComponent.
     */
    private InternalButton minimizedBtn = new InternalButton();

    public PopupView() {
        minimizedBtn.setStyleName("link");
        // Goes through the overridden addComponent; with no children yet, the count check passes
        // and the button stays visible.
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
        // The raw caption is stored, while the localized form from ModelHelper is what gets
        // displayed.
        setCaption(ModelHelper.captionLocalized(componentCaption, getData()));
    }

    public String getMinimizedValue() {
        return minimizedValue;
    }

    public void setMinimizedValue(String minimizedValue) {
        this.minimizedValue = minimizedValue;
        // The button caption mirrors the stored value, so the preview shows the minimized text.
        minimizedBtn.setCaption(minimizedValue);
    }

    public boolean isHideOnMouseOut() {
        return hideOnMouseOut;
    }

    public void setHideOnMouseOut(boolean hideOnMouseOut) {
        this.hideOnMouseOut = hideOnMouseOut;
    }

    @Override
    public void addComponent(Component component) {
        // The check runs before the add, so a rejected component is never attached.
        updatePopupContent(component);

        super.addComponent(component);
    }

    @Override
    public void addComponent(Component component, int index){
        updatePopupContent(component);

        // Content is never placed ahead of the button. With the button at 0, a request for index 0
        // becomes max(0, 0 + 1) = 1. If the button is missing, indexOf gives -1 and the floor
        // drops to 0.
        super.addComponent(component, component == minimizedBtn ? index : Math.max(index, components.indexOf(minimizedBtn) + 1));
    }

    @Override
    public void addComponentAsFirst(Component component){
        updatePopupContent(component);

        // For content, "first" means right after the button.
        if (component != minimizedBtn)
            super.addComponent(component, components.indexOf(minimizedBtn) + 1);
        else
            super.addComponentAsFirst(component);
    }

    /**
     * The existing count includes the button, so once the button and one content component are
     * present, a third add throws. Replacing content therefore needs a removal first. Only content
     * is hidden; the button stays visible as the minimized view.
     */
    private void updatePopupContent(Component component) {
        if (getComponentCount() >= 2) {
            throw new UnsupportedOperationException("Popup view can contain only one component");
        }

        if (component != minimizedBtn) {
            component.setVisible(false);
        }
    }

    /**
     * Builds a fresh list on every call, in layout order, skipping children that are not
     * GuiComponent.
     */
    @Override
    public Collection<GuiComponent> getOwnComponents() {
        List<GuiComponent> componentList = new ArrayList<>();

        for (Component component : components) {
            if (component instanceof GuiComponent) {
                componentList.add((GuiComponent) component);
            }
        }

        return componentList;
    }

}
