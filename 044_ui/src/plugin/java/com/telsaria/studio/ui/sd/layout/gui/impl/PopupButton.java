/*
 * A layout-designer component for a popup button: a Vaadin Button with a down-angle icon whose
 * child components live in an InternalPopup created in the constructor. All ComponentContainer
 * calls and attach/detach listener registrations are forwarded to that popup, while iteration
 * yields only the popup itself, so a tree walk goes button, popup, then children. canContain lets
 * children in only while both the actions list and the popup are empty. Menu width, open
 * direction, auto-close and the click flags are only stored; caption, enabled, visible, expand
 * ratio and alignment are also applied to the Vaadin component.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.vaadin.ui.Alignment;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.backend.model.Action;
import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.ActionsHolder;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasCaption;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasDescription;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasIcon;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasModule;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasTabIndex;
import com.telsaria.studio.ui.sd.layout.gui.HeightNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.SelectiveContainer;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.model.prop.ActionsConverter;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ActionsValue;
import com.intellij.openapi.module.Module;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.SizeWithUnit;
import com.vaadin.server.Sizeable.Unit;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.HasComponents.ComponentAttachListener;
import com.vaadin.ui.HasComponents.ComponentDetachListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

/**
 * Extends Button directly, so the button itself is rendered, and implements ComponentContainer so
 * children dropped on it are routed into the popup.
 */
@DisplayName("popupButton")
@VaadinComponent(Button.class)
public class PopupButton extends Button
        implements GuiComponent, ActionsHolder, HasCaption, HasDescription, HasIcon, HasModule, HasTabIndex, HeightNotSupported, SelectiveContainer, ComponentContainer {
    private Alignment alignment = Alignment.TOP_LEFT;

    public static final String BOTTOM_LEFT = "BOTTOM_LEFT";
    public static final String BOTTOM_CENTER = "BOTTOM_CENTER";
    public static final String BOTTOM_RIGHT = "BOTTOM_RIGHT";

    private String id;
    private List<Action> actions = new ArrayList<>();
    /**
     * Created once in the constructor and never replaced, so every delegating method below works
     * on the same popup.
     */
    private InternalPopup popup;
    private String icon;
    private InheritanceState inheritanceState;
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private String componentStyleName;
    private String componentCaption;
    private String popupOpenDirection;
    private boolean autoClose = true;
    /**
     * -1 marks an undefined width; it is also the value the string setter falls back to when
     * parsing fails.
     */
    private float menuWidth = -1F;
    private Unit menuWidthUnits = Unit.PIXELS;
    private Module module;

    private String css;
    private float boxExpandRatio;

    public PopupButton() {
        popup = new InternalPopup(this);
        // Makes the button the popup's parent so the popup sits in the component hierarchy under
        // this button.
        popup.setParent(this);
        setIcon(FontAwesome.ANGLE_DOWN);
        addStyleName("icon-align-right");
    }

    @Override
    public List<Action> getActions() {
        return actions;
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

    public ActionsValue getActionsValue() {
        return ActionsConverter.toActionsValue(actions);
    }

    public void setActionsValue(ActionsValue value) {
        // Writes into the actions list with the help of the module; the button draws nothing per
        // action, so no rebuild follows.
        ActionsConverter.toActions(value, actions, module);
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
    public void setComponentCaption(String componentCaption) {
        this.componentCaption = componentCaption;
        // The raw caption is kept for the getter, while the button shows the localized text
        // resolved from its data.
        setCaption(ModelHelper.captionLocalized(componentCaption, getData()));
    }

    public String getPopupOpenDirection() {
        return popupOpenDirection;
    }

    public void setPopupOpenDirection(String popupOpenDirection) {
        this.popupOpenDirection = popupOpenDirection;
    }

    public boolean isAutoClose() {
        return autoClose;
    }

    public void setAutoClose(boolean autoClose) {
        this.autoClose = autoClose;
    }

    public float getMenuWidth() {
        return menuWidth;
    }

    /**
     * Parses sizes such as "200px" into 200 PIXELS or "50%" into 50 PERCENTAGE. When
     * parseStringSize yields null, the width resets to -1 pixels.
     */
    public void setMenuWidth(String width) {
        SizeWithUnit unit = SizeWithUnit.parseStringSize(width);
        if (unit != null) {
            setMenuWidth(unit.getSize(), unit.getUnit());
        } else {
            setMenuWidth(-1, Unit.PIXELS);
        }
    }

    public void setMenuWidth(float menuWidth, Unit menuWidthUnits) {
        this.menuWidth = menuWidth;
        this.menuWidthUnits = menuWidthUnits;
    }

    public Unit getMenuWidthUnits() {
        return menuWidthUnits;
    }

    /**
     * The candidate component is not inspected. With one action, or with one child already in the
     * popup, the result is false.
     */
    @Override
    public boolean canContain(Component component) {
        return actions.isEmpty() && popup.getComponentCount() == 0;
    }

    @Override
    public void addComponent(Component component) {
        // Children go into the popup, not the button, so getPopupComponent and getComponentCount
        // see them.
        popup.addComponent(component);
    }

    public void addComponents(Component... components) {
        popup.addComponents(components);
    }

    @Override
    public void removeComponent(Component component) {
        popup.removeComponent(component);
    }

    public void removeAllComponents() {
        popup.removeAllComponents();
    }

    @Override
    public void replaceComponent(Component oldComponent, Component newComponent) {
        popup.replaceComponent(oldComponent, newComponent);
    }

    public Iterator<Component> getComponentIterator() {
        // Yields only the popup, never its children, so traversal reaches the content through the
        // popup.
        return Collections.<Component>singletonList(popup).iterator();
    }

    @Override
    public int getComponentCount() {
        // Counts the popup's children rather than the single popup returned by the iterators.
        return popup.getComponentCount();
    }

    @NotNull
    @Override
    public Iterator<Component> iterator() {
        return Collections.<Component>singletonList(popup).iterator();
    }

    public void moveComponentsFrom(ComponentContainer componentContainer) {
        popup.moveComponentsFrom(componentContainer);
    }

    /**
     * The older addListener/removeListener overloads register on the same popup as the
     * add/removeComponent…Listener methods, so a listener added through one can be removed through
     * the other.
     */
    public void addListener(ComponentAttachListener componentAttachListener) {
        popup.addComponentAttachListener(componentAttachListener);
    }

    public void removeListener(ComponentAttachListener componentAttachListener) {
        popup.removeComponentAttachListener(componentAttachListener);
    }

    public void addListener(ComponentDetachListener componentDetachListener) {
        popup.addComponentDetachListener(componentDetachListener);
    }

    public void removeListener(ComponentDetachListener componentDetachListener) {
        popup.removeComponentDetachListener(componentDetachListener);
    }

    public void addComponentAttachListener(ComponentAttachListener componentAttachListener) {
        popup.addComponentAttachListener(componentAttachListener);
    }

    public void removeComponentAttachListener(ComponentAttachListener componentAttachListener) {
        popup.removeComponentAttachListener(componentAttachListener);
    }

    public void addComponentDetachListener(ComponentDetachListener componentDetachListener) {
        popup.addComponentDetachListener(componentDetachListener);
    }

    public void removeComponentDetachListener(ComponentDetachListener componentDetachListener) {
        popup.removeComponentDetachListener(componentDetachListener);
    }

    public InternalPopup getPopup() {
        return popup;
    }

    /**
     * Returns the first popup child, or null while the popup is empty; any further children are
     * ignored.
     */
    public Component getPopupComponent() {
        if (popup.getComponentCount() > 0) {
            return popup.getComponent(0);
        }

        return null;
    }

    @Override
    public Module getModule() {
        return module;
    }

    @Override
    public void setModule(Module module) {
        this.module = module;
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
        // Only ordered layouts have expand ratios; under any other parent the value is just
        // stored.
        if (getParent() instanceof AbstractOrderedLayout) {
            ((AbstractOrderedLayout) getParent()).setExpandRatio(this, boxExpandRatio);
        }
    }

    /**
     * Both flags start true and are only stored; nothing in this class reads them.
     */
    private boolean buttonClickTogglesPopupVisibility = true;
    private boolean closePopupOnOutsideClick = true;

    public boolean isButtonClickTogglesPopupVisibility() {
        return buttonClickTogglesPopupVisibility;
    }

    public void setButtonClickTogglesPopupVisibility(boolean buttonClickTogglesPopupVisibility) {
        this.buttonClickTogglesPopupVisibility = buttonClickTogglesPopupVisibility;
    }

    public boolean isClosePopupOnOutsideClick() {
        return closePopupOnOutsideClick;
    }

    public void setClosePopupOnOutsideClick(boolean closePopupOnOutsideClick) {
        this.closePopupOnOutsideClick = closePopupOnOutsideClick;
    }

    @Override
    public Alignment getAlign() {
        return alignment;
    }

    @Override
    public void setAlign(Alignment alignment) {
        this.alignment = alignment;
        // Stored here and applied to the parent's slot for this button through ComponentHelper.
        ComponentHelper.setComponentAlignment(this, alignment);
    }

    @Override
    public String getClassQualifiedName() {
        // Fixed name of the runtime component class this designer element maps to.
        return "com.telsaria.cuba.gui.components.PopupButton";
    }
}
