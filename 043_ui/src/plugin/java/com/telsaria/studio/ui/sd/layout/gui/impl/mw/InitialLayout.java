/*
 * Vertical layout for the main window that records margin, spacing and expand settings in fields
 * while passing margin and spacing to Vaadin. It shares the model fields and setters of the other
 * components. getOwnComponents walks the child list inherited from the Vaadin ordered layout and
 * keeps only the children that take part in the model. It reports a generic vertical box class
 * name rather than one specific to the main window, and it implements the height and width not
 * supported interfaces.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.mw;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.gui.Container.ExpandingVertically;
import com.telsaria.studio.ui.sd.layout.gui.Container.Spacing;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.HeightNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.gui.WidthNotSupported;
import com.telsaria.studio.ui.sd.layout.layouts.EditableVerticalLayout;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

@VaadinComponent(com.vaadin.ui.VerticalLayout.class)
@DisplayName("initialLayout")
public class InitialLayout extends EditableVerticalLayout implements ExpandingVertically,
                                                                     Spacing,
                                                                     GuiComponent,
                                                                     HeightNotSupported,
                                                                     WidthNotSupported {

    private String id;
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private InheritanceState inheritanceState;
    /**
     * Created empty per instance; the setter can replace it with a shared or null map.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;

    private String componentStyleName;
    private String css;
    private Alignment alignment = Alignment.TOP_LEFT;

    /**
     * Starts with every side off; getMargin reads this field, not the widget.
     */
    private MarginInfo marginInfo = new MarginInfo(false);

    /**
     * Starts false regardless of any spacing the superclass may apply; only setSpacing changes it.
     */
    private boolean spacing;

    /**
     * Stored text only; nothing here turns it into an expand ratio for a child.
     */
    private String expand;
    private float boxExpandRatio;

    @Override
    public String getComponentStyleName() {
        return componentStyleName;
    }

    @Override
    public void setComponentStyleName(String componentStyleName) {
        this.componentStyleName = componentStyleName;
    }

    @Override
    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    @Override
    public void setComponentEnabled(boolean enabled) {
        this.componentEnabled = enabled;
        // Disabling the layout through Vaadin also affects how its children are shown, while the
        // model flag records the value.
        setEnabled(enabled);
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
    public boolean isComponentVisible() {
        return componentVisible;
    }

    @Override
    public void setComponentVisible(boolean visible) {
        this.componentVisible = visible;
        setVisible(visible);
    }

    @Override
    public Collection<GuiComponent> getOwnComponents() {
        List<GuiComponent> components = new ArrayList<>();
        // The components field comes from Vaadin's ordered layout and holds the children in
        // display order, so the result keeps that order.
        for (Component component : this.components) {
            // Plain Vaadin children are skipped. Example: children label, plain Button, FtsField
            // give a list of two, label then FtsField; with no children the list is empty.
            if (component instanceof GuiComponent) {
                components.add((GuiComponent) component);
            }
        }
        return components;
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
        // Applied through ComponentHelper on every call, even before the layout has a parent.
        ComponentHelper.setComponentAlignment(this, alignment);
    }

    @Override
    public MarginInfo getMargin() {
        // Returns the last MarginInfo passed to setMargin, or the all-off default.
        return marginInfo;
    }

    @Override
    public void setMargin(MarginInfo marginInfo) {
        // Vaadin is updated first; if it rejects the value, the stored margin stays as it was.
        super.setMargin(marginInfo);

        this.marginInfo = marginInfo;
    }

    @Override
    public boolean isSpacing() {
        return spacing;
    }

    @Override
    public void setSpacing(boolean spacing) {
        // The widget gets the spacing before the field records it, the same order as setMargin.
        super.setSpacing(spacing);
        this.spacing = spacing;
    }

    @Override
    public String getExpand() {
        return expand;
    }

    @Override
    public void setExpand(String expand) {
        this.expand = expand;
    }

    @Override
    public float getBoxExpandRatio() {
        return boxExpandRatio;
    }

    @Override
    public void setBoxExpandRatio(float boxExpandRatio) {
        this.boxExpandRatio = boxExpandRatio;
        // Sets this layout's share in its own parent's free space, not the ratios of its children.
        if (getParent() instanceof AbstractOrderedLayout) {
            ((AbstractOrderedLayout) getParent()).setExpandRatio(this, boxExpandRatio);
        }
    }

    @Nullable
    @Override
    public String getXmlns() {
        return "http://schemas.telsaria.com/cuba/mainwindow.xsd";
    }

    @Nullable
    @Override
    public String getXmlnsPrefix() {
        return "main";
    }

    @Override
    public String getClassQualifiedName() {
        // Reports the generic vertical box class rather than a class from the main window package.
        return "com.telsaria.cuba.gui.components.VBoxLayout";
    }
}
