/*
 * Shows a row of placeholder dialog buttons in the layout designer and keeps the designer
 * properties of a window-actions element. The constructor and setExtended both call updateButtons,
 * which throws away the current children and builds one new horizontal row, so the buttons on
 * screen follow the extended flag. The enabled and visible setters store their flags and also pass
 * them to the Vaadin component. The id, style name, caption, icon and inheritance data are only
 * stored and returned for other code to read.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.components.InternalButton;
import com.telsaria.studio.ui.sd.layout.components.InternalHorizontalLayout;
import com.telsaria.studio.ui.sd.layout.gui.BlackBox;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.Initializable;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@VaadinComponent(HorizontalLayout.class)
@DisplayName("windowActions")
public class WindowActionsFrame extends VerticalLayout implements BlackBox, GuiComponent,
        GuiComponent.HasCaptionAndDescription64, GuiComponent.HasIcon64, Initializable {
    private String id;
    private boolean extended;
    private InheritanceState inheritanceState;
    /**
     * Starts as an empty map, so getInheritanceMap returns a usable map before any setter call.
     * setInheritanceMap swaps in the given map object itself rather than copying its entries.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    /**
     * Applied with setStyleName, which replaces the layout's style names instead of adding one.
     */
    private static final String CUSTOM_STYLE_NAME = "window-actions";

    /**
     * Only stored here. It never reaches setStyleName or addStyleName, so the rendered style name
     * stays "window-actions".
     */
    private String componentStyleName;

    @Override
    public String getComponentStyleName() {
        return componentStyleName;
    }

    @Override
    public void setComponentStyleName(String componentStyleName) {
        this.componentStyleName = componentStyleName;
    }

    public WindowActionsFrame() {
        setSpacing(true);
        // Runs while extended still has its default false, so a new frame shows just Ok and
        // Cancel.
        updateButtons();
        setStyleName(CUSTOM_STYLE_NAME);
    }

    @Override
    public void initialize() {
        // The full width is not applied in the constructor. It takes effect only once initialize
        // is called on the frame.
        setWidth("100%");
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
        // Keeps the stored flag and the Vaadin enabled state in step, so the designer value and
        // the rendered look agree.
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

    public boolean isExtended() {
        return extended;
    }

    public void setExtended(boolean extended) {
        this.extended = extended;
        // Rebuilds at once so the buttons match the new flag. Passing the value the flag already
        // has still rebuilds the row.
        updateButtons();
    }

    private void updateButtons() {
        // Clearing first stops repeated calls from stacking rows, so after each call one
        // horizontal layout is the only child.
        removeAllComponents();
        HorizontalLayout layout = new InternalHorizontalLayout();
        layout.setSpacing(true);
        addComponent(layout);
        if (extended) {
            // With extended true the row reads "OK & Close", "Ok", "Cancel". With false it holds
            // only the last two.
            layout.addComponent(new InternalButton("OK & Close"));
        }
        layout.addComponent(new InternalButton("Ok"));
        layout.addComponent(new InternalButton("Cancel"));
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

    private String componentCaption;

    @Override
    public String getComponentCaption() {
        return componentCaption;
    }

    @Override
    public void setComponentCaption(String componentCaption) {
        this.componentCaption = componentCaption;
    }

    private String icon;

    @Override
    public String getIconString() {
        return icon;
    }

    @Override
    public void setIconString(String icon) {
        this.icon = icon;
    }
}
