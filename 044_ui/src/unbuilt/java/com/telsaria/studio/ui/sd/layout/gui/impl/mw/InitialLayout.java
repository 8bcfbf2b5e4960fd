/*
 * A vertical layout acting as a GuiComponent container that supports vertical expansion and
 * spacing and declares width and height unsupported. It records editor properties in fields,
 * keeping enabled and visible in step with the widget. It reports only its GuiComponent children
 * to callers walking the component tree.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.mw;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.gui.Container;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.HeightNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.gui.WidthNotSupported;
import com.telsaria.studio.ui.sd.layout.layouts.EditableVerticalLayout;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Component;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

@DisplayName("initialLayout")
@VaadinComponent(VerticalLayout.class)
public class InitialLayout extends EditableVerticalLayout implements Container.ExpandingVertically, Container.Spacing,
        GuiComponent, HeightNotSupported, WidthNotSupported {

    private String id;
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private InheritanceState inheritanceState;
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    private String componentStyleName;
    private String css;
    /**
     * Holds the expand setting as given; nothing in this class applies it to the layout.
     */
    private String expand;
    private float boxExpandRatio;

    @Override
    public String getComponentStyleName() {
        return componentStyleName;
    }

    @Override
    public void setComponentStyleName(String styleName) {
        this.componentStyleName = styleName;
    }

    @Override
    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    /**
     * Updates the field and the Vaadin enabled state together.
     */
    @Override
    public void setComponentEnabled(boolean enabled) {
        this.componentEnabled = enabled;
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
    public void setInternalId(UUID uuid) {
        this.internalId = uuid;
    }

    @Override
    public InheritanceState getInheritanceState() {
        return inheritanceState;
    }

    @Override
    public void setInheritanceState(InheritanceState state) {
        this.inheritanceState = state;
    }

    /**
     * Hands out the stored map itself, so edits by callers change this layout's inheritance data.
     */
    @Override
    public Map<String, InheritanceState> getInheritanceMap() {
        return inheritanceMap;
    }

    @Override
    public void setInheritanceMap(Map<String, InheritanceState> map) {
        this.inheritanceMap = map;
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

    /**
     * Builds a fresh list from the inherited components list, keeping child order and skipping any
     * child that is not a GuiComponent. Example: children [Button, plain Label, FtsField] give
     * [Button, FtsField] when only the plain Label lacks the interface. An empty layout yields an
     * empty list, and changing the returned list does not alter the layout.
     */
    @Override
    public Collection<GuiComponent> getOwnComponents() {
        List<GuiComponent> list = new ArrayList<>();
        for (Component c : components) {
            if (c instanceof GuiComponent) {
                list.add((GuiComponent) c);
            }
        }
        return list;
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

    /**
     * The ratio is stored regardless, but the parent is told only if it is an
     * AbstractOrderedLayout at this moment.
     */
    @Override
    public void setBoxExpandRatio(float ratio) {
        this.boxExpandRatio = ratio;
        if (getParent() instanceof AbstractOrderedLayout) {
            AbstractOrderedLayout parent = (AbstractOrderedLayout) getParent();
            parent.setExpandRatio(this, ratio);
        }
    }

    /**
     * Constant namespace and prefix "main", never null.
     */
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
}
