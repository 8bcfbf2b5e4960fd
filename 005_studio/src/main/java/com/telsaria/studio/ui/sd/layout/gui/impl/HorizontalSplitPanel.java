/*
 * A two-pane horizontal split for the layout designer. It keeps designer properties in fields and
 * turns split-position strings into real split settings on the EditableHorizontalSplitPanel base.
 * The position, maximum and minimum each go through ComponentProperty.getProcessedAttrValue and
 * then SplitSizeWithUnit.parseStringSize. When parsing returns null they fall back to fixed
 * percentages, and each keeps its raw string for its getter. The reverse flag affects the
 * position: changing it re-applies the stored position string. getOwnComponents reports the two
 * panes when they are GuiComponents, and the dock flag and dock mode are plain stored values.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.FixedInitialHeight;
import com.telsaria.studio.ui.sd.layout.gui.FixedInitialWidth;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.Split;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.layouts.EditableHorizontalSplitPanel;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.vaadin.server.SizeWithUnit;
import com.vaadin.server.Sizeable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@VaadinComponent(com.vaadin.ui.HorizontalSplitPanel.class)
@DisplayName("split")
public class HorizontalSplitPanel extends EditableHorizontalSplitPanel implements Split,
        FixedInitialHeight, FixedInitialWidth, GuiComponent.HasSettings {

    private String id;
    private InheritanceState inheritanceState;
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private String componentStyleName;
    /**
     * These hold the raw strings last given to the position setters, not the processed or parsed
     * form; the getters return them unchanged.
     */
    private String pos;
    private String maxPos;
    private String minPos;
    /**
     * setComponentSplitPosition reads this flag, so it must already hold the new value when the
     * position is re-applied, as setReversePosition arranges.
     */
    private boolean reversePos= false;
    private String icon;
    private String componentCaption;
    private boolean settingsEnabled = true;
    private boolean dockable = false;
    /**
     * Stored as the enum's string value with LEFT as the default; setDockMode accepts any string
     * without checking it against DockMode.
     */
    private String dockMode = DockMode.LEFT.getValue();

    public HorizontalSplitPanel() {
        // Runs the full parse path so the base panel starts at the "50" split and pos holds "50".
        // Field initializers have already run, so reversePos is false here.
        setComponentSplitPosition("50");
    }

    @Override
    public String getComponentStyleName() {
        return componentStyleName;
    }

    @Override
    public void setComponentStyleName(String name) {
        componentStyleName = name;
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
    public Collection<GuiComponent> getOwnComponents() {
        // Builds a new list on each call, with at most two entries in the order first pane, second
        // pane. A pane that is null or not a GuiComponent fails instanceof and is skipped, so an
        // empty split gives an empty list.
        List<GuiComponent> list = new ArrayList<>();
        if (getFirstComponent() instanceof GuiComponent)
            list.add((GuiComponent) getFirstComponent());
        if (getSecondComponent() instanceof GuiComponent)
            list.add((GuiComponent) getSecondComponent());
        return list;
    }

    @Override
    public void setFixedInitialHeight() {
        // Starting size is 200 by 50 pixels, lower than the scroll box's 100.
        setHeight(50, Sizeable.Unit.PIXELS);
    }

    @Override
    public void setFixedInitialWidth() {
        setWidth(200, Sizeable.Unit.PIXELS);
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
    public String getComponentSplitPosition() {
        return pos;
    }

    @Override
    public void setComponentSplitPosition(String position) {
        // "50" is the default handed to getProcessedAttrValue. The result is parsed with true as
        // the second argument, while the max and min setters pass false.
        String processedPos = ComponentProperty.getProcessedAttrValue(position, "50");
        SizeWithUnit sizeWithUnit = SplitSizeWithUnit.parseStringSize(processedPos, true);

        // If the string cannot be parsed, the split falls back to 50 percent, still honouring the
        // current reverse flag.
        if (sizeWithUnit == null) {
            super.setSplitPosition(50, Sizeable.Unit.PERCENTAGE, isReversePosition());
        } else {
            super.setSplitPosition(sizeWithUnit.getSize(), sizeWithUnit.getUnit(), isReversePosition());
        }

        // The original argument is kept rather than processedPos, so setReversePosition can replay
        // it through the same processing and parsing.
        this.pos = position;
    }

    @Override
    public String getComponentMaxSplitPosition() {
        return maxPos;
    }

    @Override
    public void setComponentMaxSplitPosition(String pos) {
        String processedPos = ComponentProperty.getProcessedAttrValue(pos, "50");
        SizeWithUnit sizeWithUnit = SplitSizeWithUnit.parseStringSize(processedPos, false);

        // If parsing fails, the maximum is set to 100 percent, the full extent of the panel.
        if (sizeWithUnit == null) {
            super.setMaxSplitPosition(100, Sizeable.Unit.PERCENTAGE);
        } else {
            super.setMaxSplitPosition(sizeWithUnit.getSize(), sizeWithUnit.getUnit());
        }

        this.maxPos = pos;
    }

    @Override
    public String getComponentMinSplitPosition() {
        return minPos;
    }

    @Override
    public void setComponentMinSplitPosition(String pos) {
        String processedPos = ComponentProperty.getProcessedAttrValue(pos, "50");
        SizeWithUnit sizeWithUnit = SplitSizeWithUnit.parseStringSize(processedPos, false);

        // If parsing fails, the minimum is set to 0 percent, so the divider can reach the starting
        // edge.
        if (sizeWithUnit == null) {
            super.setMinSplitPosition(0, Sizeable.Unit.PERCENTAGE);
        } else {
            super.setMinSplitPosition(sizeWithUnit.getSize(), sizeWithUnit.getUnit());
        }

        this.minPos = pos;
    }

    @Override
    public boolean isReversePosition() {
        return reversePos;
    }

    @Override
    public void setReversePosition(boolean reversePosition) {
        // Order matters: the flag changes first, then the stored position string is parsed again
        // so the base panel picks up the new direction. For example, with pos "30" and reversal
        // switched on, the same "30" is reapplied, now measured from the reversed side.
        this.reversePos = reversePosition;
        setComponentSplitPosition(getComponentSplitPosition());
    }

    @Override
    public String getComponentCaption() {
        return componentCaption;
    }

    @Override
    public void setComponentCaption(String caption) {
        componentCaption = caption;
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
    public boolean isSettingsEnabled() {
        return settingsEnabled;
    }

    @Override
    public void setSettingsEnabled(boolean settingsEnabled) {
        this.settingsEnabled = settingsEnabled;
    }

    public boolean isDockable() {
        return dockable;
    }

    public void setDockable(boolean dockable) {
        this.dockable = dockable;
    }

    public String getDockMode() {
        return dockMode;
    }

    public void setDockMode(String dockMode) {
        this.dockMode = dockMode;
    }

    /**
     * Each constant's value equals its name, and toString returns that same text, which is the
     * form dockMode stores.
     */
    public enum DockMode {
        LEFT("LEFT"),
        RIGHT("RIGHT");

        private String value;

        DockMode(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return value;
        }
    }
}
