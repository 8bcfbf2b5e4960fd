/*
 * Shows a popup button whose popup lists action ids in a ListSelect and which also acts as a
 * component container. Every child operation, including attach and detach listeners, is forwarded
 * to an InternalPopup created for this button. A button is meant to hold either actions or one
 * child component: canContain admits a child only while both the action list and the popup are
 * empty. Menu width, open direction and auto-close are only stored here; nothing in the shown code
 * applies them to the rendered button.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.common.model.ActionDescriptor;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.ActionsHolder;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasCaption;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasDescription;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasIcon;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasTabIndex;
import com.telsaria.studio.ui.sd.layout.gui.HeightNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.SelectiveContainer;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.model.prop.ActionsConverter;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ActionsValue;
import com.vaadin.server.SizeWithUnit;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.ListSelect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@VaadinComponent(Button.class)
@DisplayName("popupButton")
public class PopupButton extends org.vaadin.hene.popupbutton.PopupButton
        implements GuiComponent, ActionsHolder, HasCaption, HasDescription, HasIcon, HasTabIndex, HeightNotSupported, SelectiveContainer, ComponentContainer {

    /**
     * String constants for the open direction; setPopupOpenDirection stores any string without
     * checking it against them.
     */
    public static final String BOTTOM_LEFT = "BOTTOM_LEFT";
    public static final String BOTTOM_CENTER = "BOTTOM_CENTER";
    public static final String BOTTOM_RIGHT = "BOTTOM_RIGHT";

    private String id;
    /**
     * Replaced in place by ActionsConverter in setActionsValue; its ids are the items shown in
     * listSelect.
     */
    private List<ActionDescriptor> actions = new ArrayList<>();
    private ListSelect listSelect;
    /**
     * Receives every child component, so the button's own container methods all act on this popup.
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
     * -1 in pixels is Vaadin's way of saying no explicit size, and it is also what an unparseable
     * width string falls back to.
     */
    private float menuWidth = -1;
    private Unit menuWidthUnits = Unit.PIXELS;

    @Override
    public String getComponentStyleName() {
        return componentStyleName;
    }

    @Override
    public void setComponentStyleName(String componentStyleName) {
        this.componentStyleName = componentStyleName;
    }

    /**
     * The list select starts with two rows and no null item, so a selection can never be cleared
     * to empty. It is set as the popup content before the InternalPopup is built around this
     * button.
     */
    public PopupButton() {

        listSelect = new ListSelect();
        listSelect.setNullSelectionAllowed(false);
        listSelect.setRows(2);
        setContent(listSelect);
        popup = new InternalPopup(this);
    }

    @Override
    public List<ActionDescriptor> getActions() {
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
        // Keeps the model flag and the live enabled state in step.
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

    public ActionsValue getActionsValue() {
        return ActionsConverter.toActionsValue(actions);
    }

    /**
     * Clears and refills the items from the action ids, in list order. The row count then follows
     * the action count so every entry is visible without scrolling; three actions give three rows.
     */
    public void setActionsValue(ActionsValue value) {
        ActionsConverter.toActions(value, actions);
        listSelect.removeAllItems();
        for (ActionDescriptor action : actions) {
            listSelect.addItem(action.getId());
        }
        listSelect.setRows(actions.size());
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
        // The raw caption stays in the model, while the displayed text is localized through
        // ModelHelper with this component's data.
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
     * "200px" becomes 200 in PIXELS and "50%" becomes 50 in PERCENTAGE. When parsing yields null,
     * as it does for null input, the width resets to -1 px.
     */
    public void setMenuWidth(String width) {
        SizeWithUnit unit = SizeWithUnit.parseStringSize(width);
        if (unit != null) {
            setMenuWidth(unit.getSize(), unit.getUnit());
        }
        else {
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
     * Rules out mixing the two modes: once any action exists, or a child is already in the popup,
     * no further component is accepted.
     */
    @Override
    public boolean canContain(Component component) {
        return actions.isEmpty()
                && popup.getComponentCount() == 0;
    }

    /**
     * Children never attach to the button itself; they land in the popup.
     */
    @Override
    public void addComponent(Component component) {
        popup.addComponent(component);
    }

    public void addComponents(Component... components) {
        popup.addComponents(components);
    }

    @Override
    public void removeComponent(Component component) {
        popup.removeComponent(component);
    }

    @Override
    public void removeAllComponents() {
        popup.removeAllComponents();
    }

    @Override
    public void replaceComponent(Component component, Component newComponent) {
        popup.replaceComponent(component, newComponent);
    }

    /**
     * Iterates the popup's children, not the button's.
     */
    public Iterator<Component> getComponentIterator() {
        return popup.iterator();
    }

    public void moveComponentsFrom(ComponentContainer container) {
        popup.moveComponentsFrom(container);
    }

    /**
     * Both the older addListener overloads and the named methods below register on the popup, so
     * attach and detach events come from it.
     */
    public void addListener(HasComponents.ComponentAttachListener listener) {
        popup.addComponentAttachListener(listener);
    }

    public void removeListener(HasComponents.ComponentAttachListener listener) {
        popup.removeComponentAttachListener(listener);
    }

    public void addListener(HasComponents.ComponentDetachListener listener) {
        popup.addComponentDetachListener(listener);
    }

    public void removeListener(HasComponents.ComponentDetachListener listener) {
        popup.removeComponentDetachListener(listener);
    }

    public void addComponentAttachListener(HasComponents.ComponentAttachListener listener) {
        popup.addComponentAttachListener(listener);
    }

    public void removeComponentAttachListener(HasComponents.ComponentAttachListener listener) {
        popup.removeComponentAttachListener(listener);
    }

    public void addComponentDetachListener(HasComponents.ComponentDetachListener listener) {
        popup.addComponentDetachListener(listener);
    }

    public void removeComponentDetachListener(HasComponents.ComponentDetachListener listener) {
        popup.removeComponentDetachListener(listener);
    }

    /**
     * The first popup child stands for the popup's content; when the popup is empty the result is
     * null.
     */
    public Component getPopupComponent() {
        if (popup.getComponentCount() > 0) {
            return popup.getComponent(0);
        }
        else {
            return null;
        }
    }
}
