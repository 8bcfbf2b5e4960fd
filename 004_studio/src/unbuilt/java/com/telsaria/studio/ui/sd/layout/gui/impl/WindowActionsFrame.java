/*
 * Shows a row of dialog buttons inside a vertical layout: "Ok" and "Cancel", preceded by "OK &
 * Close" when the extended flag is set. Each change to the flag rebuilds the whole row, because
 * updateButtons always discards the previous children. No click listeners are attached here. The
 * class also stores the usual ids, style name, enabled and visible flags and inheritance data.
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
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@VaadinComponent(HorizontalLayout.class)
@DisplayName("windowActions")
public class WindowActionsFrame extends VerticalLayout implements Initializable, BlackBox, GuiComponent {

    private String id;
    /**
     * Defaults to false, so the constructor's first build produces only two buttons.
     */
    private boolean extended;
    private InheritanceState inheritanceState;
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    /**
     * Applied in the constructor to the Vaadin component. This differs from componentStyleName,
     * which is only stored and returned.
     */
    private static final String CUSTOM_STYLE_NAME = "window-actions";
    private String componentStyleName;

    @Override
    public String getComponentStyleName() {
        return componentStyleName;
    }

    @Override
    public void setComponentStyleName(String customStyleName) {
        this.componentStyleName = customStyleName;
    }

    public WindowActionsFrame() {
        setSpacing(true);
        // Margin only on the top edge (top, right, bottom, left order), with spacing between
        // children.
        setMargin(new MarginInfo(true, false, false, false));

        // Builds the initial row before the style is set; extended is still false at this point.
        updateButtons();

        setStyleName(CUSTOM_STYLE_NAME);
    }

    @Override
    public void initialize() {
        // Stretches to full width; the height is not set here.
        setWidth("100%");
    }

    @Override
    public String getComponentId() {
        return id;
    }

    @Override
    public void setComponentId(String componentId) {
        this.id = componentId;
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

    public boolean isExtended() {
        return extended;
    }

    public void setExtended(boolean extended) {
        // The flag is set before the rebuild because updateButtons reads it to choose the buttons.
        this.extended = extended;

        updateButtons();
    }

    private void updateButtons() {
        // Clearing first means repeated calls replace the row instead of stacking new ones, so the
        // frame always holds exactly one child layout.
        removeAllComponents();

        HorizontalLayout buttonsPanel = new InternalHorizontalLayout();
        buttonsPanel.setSpacing(true);

        addComponent(buttonsPanel);

        // Extended gives three buttons in the order "OK & Close", "Ok", "Cancel"; otherwise only
        // "Ok" and "Cancel" appear.
        if (extended) {
            buttonsPanel.addComponent(new InternalButton("OK & Close"));
        }
        buttonsPanel.addComponent(new InternalButton("Ok"));
        buttonsPanel.addComponent(new InternalButton("Cancel"));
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
}
