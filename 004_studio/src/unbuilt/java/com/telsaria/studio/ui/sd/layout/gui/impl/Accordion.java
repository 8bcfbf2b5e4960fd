/*
 * Backs an accordion with an editable Vaadin accordion that accepts only Tab children. initialize
 * sets it to full width and 100 pixels high. When a Tab is added with the caption "Tab", addTab
 * gives it a unique id if it has none and copies the caption into the tab's model before the
 * superclass adds it. The ids already in use are collected by visiting every child of the
 * enclosing layout with a LayoutClickVisitor and recording the drop-target ids reported for this
 * accordion.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.Initializable;
import com.telsaria.studio.ui.sd.layout.gui.SelectiveContainer;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.layouts.EditableAccordion;
import com.vaadin.server.Resource;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Component;
import com.vaadin.ui.TabSheet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

@VaadinComponent(com.vaadin.ui.Accordion.class)
@DisplayName("accordion")
public class Accordion extends EditableAccordion implements GuiComponent, Initializable, SelectiveContainer {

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
    public void setComponentEnabled(boolean isComponentEnabled) {
        this.componentEnabled = isComponentEnabled;
        setEnabled(isComponentEnabled);
    }

    @Override
    public boolean isComponentVisible() {
        return componentVisible;
    }

    @Override
    public void setComponentVisible(boolean isComponentVisible) {
        this.componentVisible = isComponentVisible;
        setVisible(isComponentVisible);
    }

    /**
     * Only Tab components may be placed inside; any other component, and null, fail the instanceof
     * test and are refused.
     */
    @Override
    public boolean canContain(Component component) {
        return component instanceof Tab;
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
    public void initialize() {
        // Full width, but a fixed pixel height rather than a percentage.
        setWidth(100, Sizeable.Unit.PERCENTAGE);
        setHeight(100, Sizeable.Unit.PIXELS);
    }

    @Override
    public TabSheet.Tab addTab(Component component, String caption, Resource icon, int position) {
        // Only tabs added with exactly the caption "Tab" get an id and model caption here; any
        // other caption, or a non-Tab component, goes straight to the superclass.
        if (component instanceof Tab && Objects.equals("Tab", caption)) {
            Tab tab = (Tab) component;
            // Keeps an id the tab already has; an id counts as blank when it is null, empty or
            // only whitespace.
            if (StringUtils.isBlank(tab.getComponentId())) {
                tab.setComponentId(getUniqueId());
            }
            tab.setComponentCaption(caption);
        }
        return super.addTab(component, caption, icon, position);
    }

    /**
     * Tries "tab", then "tab_1", "tab_2" and so on until a candidate is not among the existing
     * ids. Example: with "tab" and "tab_1" taken, the loop checks "tab", then "tab_1", then
     * returns "tab_2".
     */
    private String getUniqueId() {
        int i = 1;
        String componentId = "tab";
        // Ids are gathered once, before the loop, so finding a free name costs a single walk of
        // the layout tree.
        List<String> ids = getIds();
        while (ids.contains(componentId)) {
            componentId = "tab_" + i++;
        }
        return componentId;
    }

    private List<String> getIds() {
        List<String> ids = new ArrayList<>();
        ModelHelper.acceptChildrenRecursively(ModelHelper.findLayout(this), new LayoutClickVisitor() {
            @Override
            protected void acceptContainer(SelectiveContainer container, ClickDescription clickDescription) {
                // Runs the base handling first, then records an id only when the container is this
                // accordion, so tabs in other containers don't block a name here.
                super.acceptContainer(container, clickDescription);
                if (container == Accordion.this) {
                    ids.add(clickDescription.getDropTargetId());
                }
            }
        });
        return ids;
    }
}
