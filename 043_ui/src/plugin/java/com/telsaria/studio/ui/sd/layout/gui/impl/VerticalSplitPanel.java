/*
 * Models a vertical split panel for a layout designer as a live Vaadin component that also carries
 * the designer's properties. Most setters only store a value, while some, such as enabled,
 * visible, description, alignment and expand ratio, also apply it to the underlying component or
 * its parent. The split position, its bounds and the reverse flag are kept as the raw strings the
 * user typed and are parsed into a size and unit before being applied. When written as a tag it is
 * marked with a vertical orientation, and that attribute is dropped again after converting to
 * another component.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.FixedInitialHeight;
import com.telsaria.studio.ui.sd.layout.gui.FixedInitialWidth;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.Split;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.layouts.EditableVerticalSplitPanel;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.intellij.openapi.project.Project;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.server.SizeWithUnit;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@VaadinComponent(com.vaadin.ui.VerticalSplitPanel.class)
@DisplayName("split")
public class VerticalSplitPanel extends EditableVerticalSplitPanel implements FixedInitialHeight, FixedInitialWidth, GuiComponent.HasSettings, Split {

    private String id;
    private InheritanceState inheritanceState;
    /**
     * Starts as an empty map, so the getter returns a usable map unless the setter is given null.
     */
    private Map<String, InheritanceState> inheritanceMap  = new HashMap<>();
    private UUID internalId;
    private boolean componentEnabled = true;
    private boolean componentVisible = true;

    private String componentStyleName;

    private String pos;
    private String maxPos;
    private String minPos;
    private boolean reversePos = false;

    private String icon;

    private String componentCaption;

    private boolean settingsEnabled = true;

    private boolean dockable = false;
    /**
     * Defaults to "TOP" and is only stored here.
     */
    private String dockMode = "TOP";


    private String css;

    private Alignment alignment = Alignment.TOP_LEFT;
    private String description;
    /**
     * Starts with every margin off; the setter only stores the value and does not apply it to the
     * component.
     */
    private MarginInfo marginInfo = new MarginInfo(false);

    private float boxExpandRatio;

    /**
     * Sets both the stored string and the live split so that the getter never starts out null;
     * reversePos is already false from its initializer when this runs.
     */
    public VerticalSplitPanel() {
        setComponentSplitPosition("50");
    }

    @Override
    public String getComponentStyleName() {
        return componentStyleName;
    }

    @Override
    public void setComponentStyleName(String styleName) {
        componentStyleName = styleName;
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
        // Pushes the flag to the Vaadin component as well, so the preview greys out along with the
        // stored property.
        this.setEnabled(componentEnabled);
    }

    @Override
    public boolean isComponentVisible() {
        return componentVisible;
    }

    @Override
    public void setComponentVisible(boolean componentVisible) {
        this.componentVisible = componentVisible;
        this.setVisible(componentVisible);
    }

    @Override
    public Collection<GuiComponent> getOwnComponents() {
        List<GuiComponent> components = new ArrayList<>();
        if (getFirstComponent() instanceof GuiComponent) {
            components.add((GuiComponent) getFirstComponent());
        }
        if (getSecondComponent() instanceof GuiComponent) {
            components.add((GuiComponent) getSecondComponent());
        }
        return components;
    }

    @Override
    public void setFixedInitialHeight() {
        // Gives a fresh panel a fixed 100 px height.
        setHeight(100, Sizeable.Unit.PIXELS);
    }

    @Override
    public void setFixedInitialWidth() {
        // Gives a fresh panel a fixed 200 px width.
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

    /**
     * Always uses percent and ignores the reverse flag; it does not update the stored string, so
     * getComponentSplitPosition still returns the earlier value.
     */
    public void setSplitPosition(float position) {
        super.setSplitPosition(position, Sizeable.Unit.PERCENTAGE);
    }

    @Override
    public String getComponentSplitPosition() {
        return pos;
    }

    @Override
    public void setComponentSplitPosition(String splitPosition) {
        // The raw string goes through the property processor with "50" as its default, then is
        // parsed into a size and unit; the second argument is true here but false for the min and
        // max bounds.
        SizeWithUnit size = Split.SplitSizeWithUnit
                .parseStringSize(ComponentProperty.getProcessedAttrValue(splitPosition, "50"), true);

        // If parsing gives nothing, the split falls back to 50 percent; otherwise, for example, a
        // value parsed as 30 percent is applied as setSplitPosition(30, PERCENTAGE, reverse).
        if (size == null) {
            super.setSplitPosition(50, Sizeable.Unit.PERCENTAGE, isReversePosition());
        } else {
            super.setSplitPosition(size.getSize(), size.getUnit(), isReversePosition());
        }
        // The unparsed string is kept even when it could not be parsed, so the property shows
        // exactly what was entered.
        pos = splitPosition;
    }

    @Override
    public String getComponentMaxSplitPosition() {
        return maxPos;
    }

    @Override
    public void setComponentMaxSplitPosition(String maxSplitPosition) {
        SizeWithUnit size = Split.SplitSizeWithUnit
                .parseStringSize(ComponentProperty.getProcessedAttrValue(maxSplitPosition, "50"), false);

        // An unparseable maximum falls back to 100 percent, which leaves no upper bound.
        if (size == null) {
            super.setMaxSplitPosition(100, Sizeable.Unit.PERCENTAGE);
        } else {
            super.setMaxSplitPosition(size.getSize(), size.getUnit());
        }
        maxPos = maxSplitPosition;

    }

    @Override
    public String getComponentMinSplitPosition() {
        return minPos;
    }

    @Override
    public void setComponentMinSplitPosition(String minSplitPosition) {
        SizeWithUnit size = Split.SplitSizeWithUnit
                .parseStringSize(ComponentProperty.getProcessedAttrValue(minSplitPosition, "50"), false);

        // An unparseable minimum falls back to 0 percent, which leaves no lower bound.
        if (size == null) {
            super.setMinSplitPosition(0, Sizeable.Unit.PERCENTAGE);
        } else {
            super.setMinSplitPosition(size.getSize(), size.getUnit());
        }
        minPos = minSplitPosition;
    }

    @Override
    public boolean isReversePosition() {
        return reversePos;
    }

    @Override
    public void setReversePosition(boolean reverse) {
        // The flag must be set before the call below, because setComponentSplitPosition reads
        // isReversePosition to decide the side the position counts from.
        reversePos = reverse;
        // Re-applies the stored position string so the new flag takes effect without changing the
        // position value.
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

    public void setDockable(boolean isDockable) {
        dockable = isDockable;
    }

    public String getDockMode() {
        return dockMode;
    }

    public void setDockMode(String mode) {
        dockMode = mode;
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
        // Besides storing the alignment, ComponentHelper applies it to this component.
        ComponentHelper.setComponentAlignment(this, alignment);
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        // The tooltip is set on the Vaadin component first, then stored for the property getter.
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
    public void setBoxExpandRatio(float ratio) {
        this.boxExpandRatio = ratio;
        // The ratio is applied only when the parent is an ordered layout; with no parent or
        // another kind of parent it is just stored.
        if (getParent() instanceof AbstractOrderedLayout) {
            ((AbstractOrderedLayout) getParent()).setExpandRatio(this, ratio);
        }
    }

    @Override
    public XmlTag createTag(Project project) {
        // Takes the default tag from Split and adds the orientation, which is the only thing that
        // marks this split as vertical.
        XmlTag tag = Split.super.createTag(project);
        tag.setAttribute("orientation", "vertical");
        return tag;
    }

    @Override
    public void updateAttributesAfterConvertComponent(XmlTag writableTag) {
        // Passing null removes the orientation attribute from the converted tag.
        writableTag.setAttribute("orientation", null);
    }

    @Override
    public String getClassQualifiedName() {
        // Reports the shared SplitPanel class name, because orientation is carried by the tag
        // attribute instead.
        return "com.telsaria.cuba.gui.components.SplitPanel";
    }
}
