/*
 * Models the designer's vertical split panel: it keeps the designer-facing strings (id, style
 * name, caption, icon, split positions) and inheritance data in fields, and pushes the enabled,
 * visible and split-position values into the Vaadin split panel it extends. Position strings go
 * through ComponentProperty.getProcessedAttrValue and SplitSizeWithUnit.parseStringSize, and a
 * fixed percentage is used whenever parsing yields null. The reverse flag is shared by the
 * position setters, so setReversePosition reapplies the stored position for the new direction to
 * take effect.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.FixedInitialHeight;
import com.telsaria.studio.ui.sd.layout.gui.FixedInitialWidth;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.Split;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.layouts.EditableVerticalSplitPanel;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.vaadin.server.SizeWithUnit;
import com.vaadin.server.Sizeable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@VaadinComponent(com.vaadin.ui.VerticalSplitPanel.class)
@DisplayName("split")
public class VerticalSplitPanel extends EditableVerticalSplitPanel implements Split, FixedInitialHeight, FixedInitialWidth, GuiComponent.HasSettings {
    private String id;
    private InheritanceState inheritanceState;
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    /**
     * Designer-side copies of the enabled and visible flags: the setters write them to the Vaadin
     * component as well, but the getters return these fields rather than Vaadin's own state.
     */
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private String componentStyleName;
    //split params
    private String pos;
    /**
     * Raw strings as last passed to the min and max setters, kept so the getters return exactly
     * what was set rather than the parsed size.
     */
    private String maxPos;
    private String minPos;
    private boolean reversePos = false;
    private String icon;
    private String componentCaption;

    private boolean settingsEnabled = true;


    /**
     * Starts the divider at "50" through the same parsing path as any later value, so
     * getComponentSplitPosition returns "50" on a fresh panel; reversePos is still false at this
     * point.
     */
    public VerticalSplitPanel() {
        setComponentSplitPosition("50");
    }

    @Override
    public String getComponentStyleName() {
        return componentStyleName;
    }

    @Override
    public void setComponentStyleName(String name) {
        this.componentStyleName = name;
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
    public void setInternalId(UUID id) {
        this.internalId = id;
    }

    @Override
    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    @Override
    public void setComponentEnabled(boolean enabled) {
        componentEnabled = enabled;
        setEnabled(componentEnabled);
    }

    @Override
    public boolean isComponentVisible() {
        return componentVisible;
    }

    @Override
    public void setComponentVisible(boolean visible) {
        componentVisible = visible;
        setVisible(componentVisible);
    }

    /**
     * Returns at most two entries, first component before second; a slot that is empty or holds a
     * plain Vaadin component fails the instanceof check and is left out.
     */
    @Override
    public Collection<GuiComponent> getOwnComponents() {
        List<GuiComponent> list = new ArrayList<>();
        if (getFirstComponent() instanceof  GuiComponent) {
            list.add((GuiComponent) getFirstComponent());
        }
        if (getSecondComponent() instanceof  GuiComponent) {
            list.add((GuiComponent) getSecondComponent());
        }
        return list;
    }

    /**
     * Gives a newly placed panel a fixed 100 px height; setFixedInitialWidth below gives it 200
     * px.
     */
    @Override
    public void setFixedInitialHeight() {
        setHeight(100.0f, com.vaadin.server.Sizeable.Unit.PIXELS);
    }

    @Override
    public void setFixedInitialWidth() {
        setWidth(200.0f, com.vaadin.server.Sizeable.Unit.PIXELS);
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

    /**
     * Always sets the position in percent and leaves the stored pos string untouched, so
     * getComponentSplitPosition keeps returning the last string set.
     */
    public void setSplitPosition(float pos) {
        super.setSplitPosition(pos, com.vaadin.server.Sizeable.Unit.PERCENTAGE);
    }

    @Override
    public String getComponentSplitPosition() {
        return pos;
    }

    @Override
    public void setComponentSplitPosition(String position) {
        // Passes "50" as the second argument to getProcessedAttrValue, and the boolean passed to
        // parseStringSize here differs from the one the min and max setters pass.
        String processedPos = ComponentProperty.getProcessedAttrValue(position, "50");
        SizeWithUnit sizeWithUnit = SplitSizeWithUnit.parseStringSize(processedPos, true);
        // When the string cannot be parsed, the divider goes to 50 percent, still honouring the
        // current reverse flag.
        if (sizeWithUnit == null) {
            super.setSplitPosition(50.0f, Unit.PERCENTAGE, isReversePosition());
        } else {
            super.setSplitPosition(sizeWithUnit.getSize(), sizeWithUnit.getUnit(), isReversePosition());
        }
        // Stores the original argument rather than processedPos, so setReversePosition later
        // reparses the same input.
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
        // An unparseable maximum falls back to 100 percent, the whole height.
        if (sizeWithUnit == null) {
            super.setMaxSplitPosition(100.0f, Unit.PERCENTAGE);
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
        // An unparseable minimum falls back to 0 percent.
        if (sizeWithUnit == null) {
            super.setMinSplitPosition(0.0f, Unit.PERCENTAGE);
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
        // The flag must be assigned before the position is reapplied, because
        // setComponentSplitPosition reads isReversePosition() when it calls the Vaadin setter.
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
}
