/*
 * A horizontal split panel used as a designer component, storing split settings as strings and
 * applying their parsed form to the Vaadin panel. Position, maximum and minimum are each parsed
 * with SplitSizeWithUnit.parseStringSize; when that yields null the panel falls back to 50%, 100%
 * or 0% respectively, while the field still keeps the string as given. The reverse flag is read
 * whenever the position is applied, so changing it re-applies the stored position.
 * getOwnComponents exposes the panel's children that are GuiComponents, and initialize applies a
 * fixed default size.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.FixedUndefinedHeight;
import com.telsaria.studio.ui.sd.layout.gui.FixedUndefinedWidth;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.Split;
import com.telsaria.studio.ui.sd.layout.gui.Split.SplitSizeWithUnit;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.layouts.EditableHorizontalSplitPanel;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.vaadin.server.SizeWithUnit;
import com.vaadin.server.Sizeable.Unit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@VaadinComponent(com.vaadin.ui.HorizontalSplitPanel.class)
@DisplayName("split")
public class HorizontalSplitPanel extends EditableHorizontalSplitPanel implements FixedUndefinedHeight, FixedUndefinedWidth, Split {

    private String id;
    private InheritanceState inheritanceState;
    /**
     * Starts empty rather than null; setInheritanceMap replaces the reference.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private String componentStyleName;
    /**
     * Raw strings as given, returned by the getters even when the panel fell back to a default.
     */
    private String pos;
    private String maxPos;
    private String minPos;
    /**
     * Read by every position update, so it must hold its final value before
     * setComponentSplitPosition runs.
     */
    private boolean reversePos = false;

    public HorizontalSplitPanel() {
        super();

        // Routed through the model setter so the pos field and the panel agree from the start;
        // reversePos is already false here because field initializers run before the constructor
        // body.
        setComponentSplitPosition("50");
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
        List<GuiComponent> list = new ArrayList<>();
        if (getFirstComponent() instanceof GuiComponent) {
            list.add((GuiComponent) getFirstComponent());
        }
        if (getSecondComponent() instanceof GuiComponent) {
            list.add((GuiComponent) getSecondComponent());
        }

        return list;
    }

    @Override
    public void initialize() {
        // Unlike the size/unit pair form, this passes the whole default string, such as "200px",
        // for the panel to parse.
        setWidth(getUndefinedWidth().getStringValue());
        setHeight(getUndefinedHeight().getStringValue());
    }

    @Override
    public SizeValue getUndefinedHeight() {
        // A new SizeValue on each call, so callers cannot alter the default.
        return new SizeValue("50px");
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

    @Override
    public String getComponentSplitPosition() {
        return pos;
    }

    @Override
    public void setComponentSplitPosition(String pos) {
        SizeWithUnit sz = SplitSizeWithUnit.parseStringSize(pos, true);
        if (sz == null) {
            // With no parsed size the position falls back to 50 percent, still honouring the
            // current reverse flag.
            super.setSplitPosition(50, Unit.PERCENTAGE, isReversePosition());
        } else {
            super.setSplitPosition(sz.getSize(), sz.getUnit(), isReversePosition());
        }
        // Stored after the panel is updated, and stored as given even when the fallback was used.
        this.pos = pos;
    }

    @Override
    public String getComponentMaxSplitPosition() {
        return maxPos;
    }

    @Override
    public void setComponentMaxSplitPosition(String maxPos) {
        SizeWithUnit sz = SplitSizeWithUnit.parseStringSize(maxPos, false);
        if (sz == null) {
            // No parsed size means no upper bound beyond the full width, 100 percent.
            super.setMaxSplitPosition(100, Unit.PERCENTAGE);
        } else {
            super.setMaxSplitPosition(sz.getSize(), sz.getUnit());
        }
        this.maxPos = maxPos;
    }

    @Override
    public String getComponentMinSplitPosition() {
        return minPos;
    }

    @Override
    public void setComponentMinSplitPosition(String minPos) {
        SizeWithUnit sz = SplitSizeWithUnit.parseStringSize(minPos, false);
        if (sz == null) {
            // No parsed size means no lower bound, 0 percent.
            super.setMinSplitPosition(0, Unit.PERCENTAGE);
        } else {
            super.setMinSplitPosition(sz.getSize(), sz.getUnit());
        }
        this.minPos = minPos;
    }

    @Override
    public boolean isReversePosition() {
        return reversePos;
    }

    @Override
    public void setReversePosition(boolean reversePos) {
        // Must be assigned before the re-apply, because setComponentSplitPosition reads
        // isReversePosition when it sets the panel.
        this.reversePos = reversePos;
        // re-apply the current position so the reverse flag takes effect
        setComponentSplitPosition(getComponentSplitPosition());
    }
}
