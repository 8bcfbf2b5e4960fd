/*
 * Models a popup button for the layout designer by extending the add-on PopupButton and keeping
 * each design property in a plain field. Menu entries come from the actions list, whose ids are
 * shown in a ListSelect that is set as the button's content. Child components are not held by this
 * class; every container method forwards to an InternalPopup built around this button. Enabled,
 * visible and caption setters also push the value into Vaadin state, while the popup-specific
 * settings (direction, auto-close, menu width) are only stored.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.common.model.Action;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.HeightNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.SelectiveContainer;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.model.prop.ActionsConverter;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ActionsValue;
import com.vaadin.server.SizeWithUnit;
import com.vaadin.server.Sizeable;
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

@VaadinComponent(com.vaadin.ui.Button.class)
@DisplayName("popupButton")
public class PopupButton extends org.vaadin.hene.popupbutton.PopupButton
        implements GuiComponent, GuiComponent.HasCaption, GuiComponent.HasDescription,
        GuiComponent.HasIcon, GuiComponent.ActionsHolder, HeightNotSupported, GuiComponent.HasTabIndex, SelectiveContainer, ComponentContainer {

    /**
     * Allowed values for popupOpenDirection; the setter below does not check its argument against
     * them.
     */
    public static final String BOTTOM_LEFT = "BOTTOM_LEFT";
    public static final String BOTTOM_CENTER = "BOTTOM_CENTER";
    public static final String BOTTOM_RIGHT = "BOTTOM_RIGHT";

    private String id;
    /**
     * Owned list that setActionsValue fills in place through ActionsConverter; getActions returns
     * this same instance, so callers that change it also change what canContain sees.
     */
    private List<Action> actions = new ArrayList<>();
    private ListSelect listSelect;
    private InternalPopup popup;
    private String icon;
    private InheritanceState inheritanceState;
    /**
     * Replaced wholesale by setInheritanceMap rather than merged.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    /**
     * Kept apart from Vaadin's own enabled flag so the designed value can be read back; the setter
     * writes both.
     */
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private String componentStyleName;
    private String componentCaption;

    private String popupOpenDirection;

    private boolean autoClose = true;

    @Override
    public String getComponentStyleName() {
        return componentStyleName;
    }

    @Override
    public void setComponentStyleName(String componentStyleName) {
        this.componentStyleName = componentStyleName;
    }

    /**
     * -1 with pixels is the value setMenuWidth(String) falls back to when the text cannot be
     * parsed into a size.
     */
    private float menuWidth = -1;
    private Sizeable.Unit menuWidthUnits = Unit.PIXELS;

    /**
     * The ListSelect rejects a null selection and starts at 2 rows until setActionsValue resizes
     * it to the action count.
     */
    public PopupButton() {
        listSelect = new ListSelect();
        listSelect.setNullSelectionAllowed(false);
        listSelect.setRows(2);
        setContent(listSelect);

        // The popup receives this button and is created after the content is set; every
        // child-component call below goes to it.
        popup = new InternalPopup(this);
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
        // Applies the flag to the rendered Vaadin component as well.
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
     * Converts the value into the shared actions list first, then rebuilds the ListSelect from it
     * so the two never differ; for example 3 actions give 3 items keyed by action id and 3 visible
     * rows, and an empty value gives no items and 0 rows.
     */
    public void setActionsValue(ActionsValue value) {
        ActionsConverter.toActions(value, actions);
        listSelect.removeAllItems();
        for (Action action : actions) {
            listSelect.addItem(action.getId());
        }
        listSelect.setRows(actions.size());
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
        // The displayed caption is the localized form of the raw text, looked up with this
        // component's data; the getter still returns the raw text.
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
     * Parses text such as "200px" into 200 pixels or "50%" into 50 percent; when the parser
     * returns null the width is reset to -1 pixels.
     */
    public void setMenuWidth(String menuWidth) {
        SizeWithUnit size = SizeWithUnit.parseStringSize(menuWidth);
        if (size != null) {
            setMenuWidth(size.getSize(), size.getUnit());
        } else {
            setMenuWidth(-1, Unit.PIXELS);
        }
    }

    public void setMenuWidth(float menuWidth, Sizeable.Unit menuWidthUnits) {
        this.menuWidth = menuWidth;
        this.menuWidthUnits = menuWidthUnits;
    }

    public Sizeable.Unit getMenuWidthUnits() {
        return menuWidthUnits;
    }

    /**
     * Ignores the argument: a child is allowed only while there are no actions and the popup is
     * still empty, so actions and popup content exclude each other and at most one child is
     * accepted this way.
     */
    @Override
    public boolean canContain(Component component) {
        return actions.isEmpty() && popup.getComponentCount() == 0;
    }

    @Override
    public void addComponent(Component c) {
        popup.addComponent(c);
    }

    public void addComponents(Component... components) {
        popup.addComponents(components);
    }

    @Override
    public void removeComponent(Component c) {
        popup.removeComponent(c);
    }

    @Override
    public void removeAllComponents() {
        popup.removeAllComponents();
    }

    @Override
    public void replaceComponent(Component oldComponent, Component newComponent) {
        popup.replaceComponent(oldComponent, newComponent);
    }

    /**
     * Iterates the popup's children, not the ListSelect content.
     */
    public Iterator<Component> getComponentIterator() {
        return popup.iterator();
    }

    public Iterator<Component> iterator() {
        return popup.iterator();
    }

    @Override
    public int getComponentCount() {
        return popup.getComponentCount();
    }

    public void moveComponentsFrom(ComponentContainer source) {
        popup.moveComponentsFrom(source);
    }

    /**
     * Older-style overloads that register on the popup exactly like addComponentAttachListener and
     * its counterparts below.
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
     * Returns the popup's first child, or null while it is empty.
     */
    public Component getPopupComponent() {
        if (popup.getComponentCount() > 0)
            return popup.getComponent(0);
        return null;
    }
}
