/*
 * Designer model of a horizontal split panel, built on an editable Vaadin split panel. Split
 * position, minimum and maximum are kept as the raw strings the user gave. Each setter parses its
 * string and applies a fallback when the parse yields null. The reverse flag feeds into the
 * position setter, so changing it re-applies the stored position. Other properties, such as
 * caption, icon, docking, css and margin, are plain fields, while enabled, visible, description,
 * alignment and expand ratio are also sent to the Vaadin component. XML output adds
 * orientation="horizontal" on top of the Split default tag.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.FixedInitialHeight;
import com.telsaria.studio.ui.sd.layout.gui.FixedInitialWidth;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasSettings;
import com.telsaria.studio.ui.sd.layout.gui.Split;
import com.telsaria.studio.ui.sd.layout.gui.Split.SplitSizeWithUnit;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.layouts.EditableHorizontalSplitPanel;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.intellij.openapi.project.Project;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.server.SizeWithUnit;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@DisplayName("split")
@VaadinComponent(value = com.vaadin.ui.HorizontalSplitPanel.class)
public class HorizontalSplitPanel extends EditableHorizontalSplitPanel
        implements FixedInitialHeight, FixedInitialWidth, HasSettings, Split {
    private String id;
    private InheritanceState inheritanceState;
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private String componentStyleName;
    /**
     * The raw position strings exactly as given. getters return these and not the parsed sizes
     * applied to the panel.
     */
    private String pos;
    private String maxPos;
    private String minPos;
    /**
     * Read by setComponentSplitPosition. It is false by default, so positions are measured in the
     * normal direction.
     */
    private boolean reversePos = false;
    private String icon;
    private String componentCaption;
    private boolean settingsEnabled = true;
    private boolean dockable = false;
    /**
     * Holds the enum's string value, not the enum, so setDockMode accepts any string, including
     * ones outside LEFT and RIGHT.
     */
    private String dockMode = DockMode.LEFT.getValue();
    private String css;
    private Alignment alignment = Alignment.TOP_LEFT;
    private String description;
    /**
     * Margins start off on every side. setMargin only stores the object and does not apply it to
     * the panel.
     */
    private MarginInfo marginInfo = new MarginInfo(false);
    private float boxExpandRatio;

    public HorizontalSplitPanel() {
        super();
        // The default goes through the parsing setter, so pos and the live split position start
        // out set together.
        setComponentSplitPosition("50");
    }

    @Override
    public String getComponentStyleName() {
        return this.componentStyleName;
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

    /**
     * Returns a new list each call, holding at most two children in the order first, then second.
     * An empty slot or a child that is not a GuiComponent is skipped, so an empty split yields an
     * empty list.
     */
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
    public void setFixedInitialHeight() {
        setHeight(50, Unit.PIXELS);
    }

    @Override
    public void setFixedInitialWidth() {
        setWidth(200, Unit.PIXELS);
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
    public void setInheritanceMap(Map<String, InheritanceState> map) {
        this.inheritanceMap = map;
    }

    @Override
    public String getComponentSplitPosition() {
        return pos;
    }

    @Override
    public void setComponentSplitPosition(String pos) {
        // Unlike the min and max setters, this one passes true as the parser's second argument.
        SizeWithUnit sizeWithUnit =
                SplitSizeWithUnit.parseStringSize(ComponentProperty.getProcessedAttrValue(pos, "50"),
                                        true);
        // If the parse yields null, the split falls back to 50 percent but still honours the
        // reverse flag.
        if (sizeWithUnit == null) {
            super.setSplitPosition(50, Unit.PERCENTAGE, isReversePosition());
        } else {
            super.setSplitPosition(sizeWithUnit.getSize(), sizeWithUnit.getUnit(), isReversePosition());
        }

        // The original string is kept even when the fallback was used. For example, text that
        // parses to null leaves the panel at 50% while the getter still returns that text.
        this.pos = pos;
    }

    @Override
    public String getComponentMaxSplitPosition() {
        return maxPos;
    }

    @Override
    public void setComponentMaxSplitPosition(String maxPos) {
        SizeWithUnit sizeWithUnit =
            SplitSizeWithUnit.parseStringSize(ComponentProperty.getProcessedAttrValue(maxPos, "50"), false);
        if (sizeWithUnit == null) {
            // With no parsable maximum, the limit becomes 100 percent, which puts no upper bound
            // on the divider.
            super.setMaxSplitPosition(100, Unit.PERCENTAGE);
        }
        else {
            super.setMaxSplitPosition(sizeWithUnit.getSize(), sizeWithUnit.getUnit());
        }

        // The raw text is stored, not the size actually applied.
        this.maxPos = maxPos;
    }

    @Override
    public String getComponentMinSplitPosition() {
        return minPos;
    }

    @Override
    public void setComponentMinSplitPosition(String minPos) {
        SizeWithUnit sizeWithUnit =
            SplitSizeWithUnit.parseStringSize(ComponentProperty.getProcessedAttrValue(minPos, "50"), false);
        if (sizeWithUnit == null) {
            // With no parsable minimum, the limit becomes 0 percent, which puts no lower bound on
            // the divider.
            super.setMinSplitPosition(0, Unit.PERCENTAGE);
        }
        else {
            super.setMinSplitPosition(sizeWithUnit.getSize(), sizeWithUnit.getUnit());
        }

        this.minPos = minPos;
    }

    @Override
    public boolean isReversePosition() {
        return reversePos;
    }

    @Override
    public void setReversePosition(boolean reversePos) {
        // The flag must be set before re-applying, because setComponentSplitPosition reads
        // isReversePosition.
        this.reversePos = reversePos;
        // Re-applies the stored position so the Vaadin divider is placed again from the opposite
        // side.
        this.setComponentSplitPosition(getComponentSplitPosition());
    }

    @Override
    public String getComponentCaption() {
        return componentCaption;
    }

    @Override
    public void setComponentCaption(String caption) {
        this.componentCaption = caption;
    }

    @Override
    public String getIconString() {
        return this.icon;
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

    /**
     * Docking settings are plain properties with no effect on the live panel.
     */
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
        ComponentHelper.setComponentAlignment(this, alignment);
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        // Sent to Vaadin for display and also kept locally, since getDescription returns the field
        // and not the superclass value.
        super.setDescription(description);
        this.description = description;
    }

    public MarginInfo getMargin() {
        return marginInfo;
    }

    public void setMargin(MarginInfo marginInfo) {
        this.marginInfo = marginInfo;
    }

    @Override
    public float getBoxExpandRatio() {
        return boxExpandRatio;
    }

    @Override
    public void setBoxExpandRatio(float boxExpandRatio) {
        this.boxExpandRatio = boxExpandRatio;
        // The ratio takes effect only inside an ordered layout. Under any other parent it is only
        // stored.
        if (getParent() instanceof AbstractOrderedLayout) {
            ((AbstractOrderedLayout)getParent()).setExpandRatio(this, boxExpandRatio);
        }
    }

    @Override
    public XmlTag createTag(Project project) {
        // Uses the Split interface's default tag and then marks it horizontal, since one runtime
        // class covers both orientations.
        XmlTag tag =  Split.super.createTag(project);
        tag.setAttribute("orientation", "horizontal");
        return tag;
    }

    @Override
    public void updateAttributesAfterConvertComponent(XmlTag tag) {
        // Restores the orientation after a conversion so the tag still describes a horizontal
        // split.
        tag.setAttribute("orientation", "horizontal");
    }


    @Override
    public String getClassQualifiedName() {
        // Has no orientation in it, so the orientation attribute is what tells the two kinds of
        // split apart.
        return "com.telsaria.cuba.gui.components.SplitPanel";
    }

    /**
     * Each constant's value is its own name, and toString returns that value, so string use gives
     * "LEFT" or "RIGHT".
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
