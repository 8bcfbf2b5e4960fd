/*
 * A popup button shown as a vertical layout. Its first child is an InternalPopupButton that fills
 * the layout and carries a down-angle icon and the localized caption. Later children may be
 * Actions, Action or any GuiComponent, and getPopupContent returns the first PopupContent among
 * them. Popup options such as open direction, auto close, menu width, toggling and outside-click
 * closing are stored values only. The enabled, visible, alignment, description and expand-ratio
 * setters also apply their value to the Vaadin layout.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.components.InternalButton;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent$ActionsHolder;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent$HasCaption;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent$HasDescription;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent$HasIcon;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent$HasModule;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent$HasTabIndex;
import com.telsaria.studio.ui.sd.layout.gui.SelectiveContainer;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Action;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Actions;
import com.telsaria.studio.ui.sd.layout.layouts.EditableVerticalLayout;
import com.intellij.openapi.module.Module;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.SizeWithUnit;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import one.util.streamex.StreamEx;

@VaadinComponent(com.vaadin.ui.Button.class)
@DisplayName("popupButton")
public class PopupButton extends EditableVerticalLayout implements GuiComponent, GuiComponent$ActionsHolder,
        GuiComponent$HasCaption, GuiComponent$HasDescription, GuiComponent$HasIcon, GuiComponent$HasModule,
        GuiComponent$HasTabIndex, SelectiveContainer, ComponentContainer {
    /**
     * Values meant for popupOpenDirection; setPopupOpenDirection stores any string without
     * checking it against these.
     */
    public static final String BOTTOM_LEFT = "BOTTOM_LEFT";
    public static final String BOTTOM_CENTER = "BOTTOM_CENTER";
    public static final String BOTTOM_RIGHT = "BOTTOM_RIGHT";

    /**
     * Final and created once in the constructor; setComponentCaption writes to this button, not to
     * the layout.
     */
    private final InternalButton internalButton;
    private String id;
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
     * Together with PIXELS, -1 is Vaadin's undefined size, the same value setMenuWidth(String)
     * falls back to.
     */
    private float menuWidth = -1;
    private Sizeable.Unit menuWidthUnits = Sizeable.Unit.PIXELS;
    private Module module;
    private String css;
    private Alignment alignment = Alignment.TOP_LEFT;
    private String description;
    private int tabIndex;
    private float boxExpandRatio;
    private boolean buttonClickTogglesPopupVisibility = true;
    private boolean closePopupOnOutsideClick = true;

    @Override
    public String getComponentStyleName() {
        return componentStyleName;
    }

    @Override
    public void setComponentStyleName(String componentStyleName) {
        this.componentStyleName = componentStyleName;
    }

    public PopupButton() {
        internalButton = new PopupButton$InternalPopupButton();
        internalButton.setIcon(FontAwesome.ANGLE_DOWN);
        internalButton.addStyleName("icon-align-right");
        // Full size lets the button fill the layout, so the layout's own width and height decide
        // the button's size.
        internalButton.setSizeFull();
        // Added first, before any child placed by the designer, so it always sits at the top of
        // the layout.
        addComponent(internalButton);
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
        // The caption goes on the inner button rather than on the layout, so it shows as the
        // button's text and not as a layout caption above it.
        internalButton.setCaption(ModelHelper.captionLocalized(componentCaption, getData()));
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
     * Parses a size string such as "200px" into 200 with PIXELS, or "50%" into 50 with PERCENTAGE.
     * When the parse returns null, the width resets to -1 pixels.
     */
    public void setMenuWidth(String width) {
        SizeWithUnit unit = SizeWithUnit.parseStringSize(width);
        if (unit != null) {
            setMenuWidth(unit.getSize(), unit.getUnit());
        } else {
            setMenuWidth(-1f, Sizeable.Unit.PIXELS);
        }
    }

    /**
     * Stores the size and unit as given, with no range check, and does not resize anything shown.
     */
    public void setMenuWidth(float menuWidth, Sizeable.Unit unit) {
        this.menuWidth = menuWidth;
        this.menuWidthUnits = unit;
    }

    public Sizeable.Unit getMenuWidthUnits() {
        return menuWidthUnits;
    }

    @Override
    public boolean canContain(Component component) {
        return component instanceof Actions
                || component instanceof Action
                || component instanceof GuiComponent;
    }

    public PopupContent getPopupContent() {
        // Walks the layout's children in order and returns the first PopupContent, or null when
        // there is none.
        return StreamEx.of(iterator())
                .select(PopupContent.class)
                .findFirst()
                .orElse(null);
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
    public Alignment getAlign() {
        return alignment;
    }

    @Override
    public void setAlign(Alignment alignment) {
        this.alignment = alignment;
        // Applied to the parent at once through ComponentHelper, in addition to being stored.
        ComponentHelper.setComponentAlignment(this, alignment);
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        // The tooltip goes on the layout through super, and the stored copy is what getDescription
        // returns.
        super.setDescription(description);
        this.description = description;
    }

    @Override
    public int getTabIndex() {
        return tabIndex;
    }

    @Override
    public void setTabIndex(int tabIndex) {
        this.tabIndex = tabIndex;
    }

    @Override
    public float getBoxExpandRatio() {
        return boxExpandRatio;
    }

    @Override
    public void setBoxExpandRatio(float boxExpandRatio) {
        this.boxExpandRatio = boxExpandRatio;
        // Reaches the layout only when the parent is an ordered layout; otherwise the value is
        // just stored.
        if (getParent() instanceof AbstractOrderedLayout) {
            ((AbstractOrderedLayout) getParent()).setExpandRatio(this, boxExpandRatio);
        }
    }

    public boolean isButtonClickTogglesPopupVisibility() {
        return buttonClickTogglesPopupVisibility;
    }

    public void setButtonClickTogglesPopupVisibility(boolean buttonClickTogglesPopupVisibility) {
        // Only stored here; nothing in this class reacts to it when the button is clicked.
        this.buttonClickTogglesPopupVisibility = buttonClickTogglesPopupVisibility;
    }

    public boolean isClosePopupOnOutsideClick() {
        return closePopupOnOutsideClick;
    }

    public void setClosePopupOnOutsideClick(boolean closePopupOnOutsideClick) {
        this.closePopupOnOutsideClick = closePopupOnOutsideClick;
    }

    @Override
    public String getClassQualifiedName() {
        // Reports the fixed class name this component stands for, not this Java class's name.
        return "com.telsaria.cuba.gui.components.PopupButton";
    }
}
