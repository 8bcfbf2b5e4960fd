/*
 * Vertical split panel of the layout model, marked as backed by Vaadin's VerticalSplitPanel, that
 * takes its position, minimum and maximum as strings. Each setter parses its string with
 * Split.SplitSizeWithUnit.parseStringSize and applies the result to Vaadin. When parsing returns
 * null it falls back to 50%, 100% or 0% respectively, yet the raw string is still stored and
 * returned by the getter. The reverse flag is applied by re-running the position setter with the
 * stored string. getOwnComponents exposes the two panes, and initialize gives the panel a 200px by
 * 100px size.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.FixedUndefinedHeight;
import com.telsaria.studio.ui.sd.layout.gui.FixedUndefinedWidth;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.Split;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.layouts.EditableVerticalSplitPanel;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.vaadin.server.SizeWithUnit;
import com.vaadin.server.Sizeable.Unit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@VaadinComponent(com.vaadin.ui.VerticalSplitPanel.class)
@DisplayName("split")
public class VerticalSplitPanel extends EditableVerticalSplitPanel implements Split, FixedUndefinedHeight, FixedUndefinedWidth {

    private String id;
    private InheritanceState inheritanceState;
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private String componentStyleName;

    @Override
    public String getComponentStyleName() {
        return componentStyleName;
    }

    @Override
    public void setComponentStyleName(String customStyleName) {
        this.componentStyleName = customStyleName;
    }

    /**
     * These strings hold exactly what was last passed in, even when parsing failed, so a getter
     * can return a value that differs from the position Vaadin actually uses.
     */
    private String pos, maxPos, minPos;
    /**
     * Passed as Vaadin's reverse argument, which measures the split position from the bottom pane
     * instead of the top.
     */
    private boolean reversePos = false;

    public VerticalSplitPanel() {
        // Sets the position through the same parse path as any later call, so pos holds "50" from
        // construction onward. maxPos and minPos stay null until their setters run.
        setComponentSplitPosition("50");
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

    @Override
    public Collection<GuiComponent> getOwnComponents() {
        // Checks the first pane, then the second, and skips any slot that is empty or not a
        // GuiComponent. An empty panel returns an empty list, and a full one returns at most two
        // entries.
        List<GuiComponent> components = new ArrayList<>();
        if (getFirstComponent() instanceof GuiComponent)
            components.add((GuiComponent) getFirstComponent());
        if (getSecondComponent() instanceof GuiComponent)
            components.add((GuiComponent) getSecondComponent());
        return components;
    }

    @Override
    public void initialize() {
        // Applies the undefined sizes in their string form: width "200px", then height "100px".
        setWidth(getUndefinedWidth().getStringValue());
        setHeight(getUndefinedHeight().getStringValue());
    }

    @Override
    public SizeValue getUndefinedHeight() {
        return new SizeValue("100px");
    }

    @Override
    public SizeValue getUndefinedWidth() {
        return new SizeValue("200px");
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
     * Sets a percentage on Vaadin directly, bypassing pos and the reverse flag. After this call,
     * getComponentSplitPosition still returns the previous string.
     */
    public void setSplitPosition(float position) {
        super.setSplitPosition(position, Unit.PERCENTAGE);
    }

    @Override
    public String getComponentSplitPosition() {
        return pos;
    }

    @Override
    public void setComponentSplitPosition(String pos) {
        // The true flag here, against false for min and max, is passed through to the parser. A
        // null result sends the position to 50% measured with the current reverse setting.
        SizeWithUnit splitSizeWithUnit = Split.SplitSizeWithUnit.parseStringSize(pos, true);
        if (splitSizeWithUnit == null) {
            super.setSplitPosition(50, Unit.PERCENTAGE, isReversePosition());
        } else {
            super.setSplitPosition(splitSizeWithUnit.getSize(), splitSizeWithUnit.getUnit(), isReversePosition());
        }
        // pos is stored after Vaadin is updated and whether or not parsing succeeded.
        // setReversePosition relies on this stored string to re-apply the position.
        this.pos = pos;
    }

    @Override
    public String getComponentMaxSplitPosition() {
        return maxPos;
    }

    @Override
    public void setComponentMaxSplitPosition(String maxPos) {
        SizeWithUnit splitSizeWithUnit = Split.SplitSizeWithUnit.parseStringSize(maxPos, false);
        if (splitSizeWithUnit == null) {
            // An unparseable or null maximum becomes 100%, which lets the divider reach the far
            // end.
            super.setMaxSplitPosition(100, Unit.PERCENTAGE);
        } else {
            super.setMaxSplitPosition(splitSizeWithUnit.getSize(), splitSizeWithUnit.getUnit());
        }
        this.maxPos = maxPos;
    }

    @Override
    public String getComponentMinSplitPosition() {
        return minPos;
    }

    @Override
    public void setComponentMinSplitPosition(String minPos) {
        SizeWithUnit splitSizeWithUnit = Split.SplitSizeWithUnit.parseStringSize(minPos, false);
        if (splitSizeWithUnit == null) {
            // An unparseable or null minimum becomes 0%, so the divider can reach the near end.
            super.setMinSplitPosition(0, Unit.PERCENTAGE);
        } else {
            super.setMinSplitPosition(splitSizeWithUnit.getSize(), splitSizeWithUnit.getUnit());
        }
        this.minPos = minPos;
    }

    @Override
    public boolean isReversePosition() {
        return reversePos;
    }

    @Override
    public void setReversePosition(boolean reversePos) {
        // The flag must be stored before the reapply, because setComponentSplitPosition reads
        // isReversePosition. For example, with pos "50", setting true re-applies 50 measured from
        // the bottom. If pos had failed to parse, the reapply gives 50% in the new direction.
        this.reversePos = reversePos;
        setComponentSplitPosition(getComponentSplitPosition());
    }
}
