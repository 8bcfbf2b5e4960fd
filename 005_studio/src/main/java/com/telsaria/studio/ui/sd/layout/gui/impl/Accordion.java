/*
 * Acts as the designer's accordion element and accepts only Tab components as children. When a Tab
 * is added with the default caption "Tab", addTab gives it that caption and, if its id is blank, a
 * unique id. To build that id, getUniqueId walks every Identifiable component in the enclosing
 * layout, collects their ids, and picks the first free name of the form "tab" or "tab_N". The
 * other members store the designer's properties, and the enabled and visible setters also apply to
 * the Vaadin component.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.FixedInitialHeight;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.Initializable;
import com.telsaria.studio.ui.sd.layout.gui.SelectiveContainer;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.layouts.EditableAccordion;
import com.vaadin.server.Resource;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

@VaadinComponent(com.vaadin.ui.Accordion.class)
@DisplayName("accordion")
public class Accordion extends EditableAccordion
        implements GuiComponent, SelectiveContainer, Initializable, FixedInitialHeight,
        GuiComponent.HasCaptionAndDescription64, GuiComponent.HasIcon64, GuiComponent.HasTabIndex {

    private String id;
    private InheritanceState inheritanceState;
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private String componentStyleName;
    private String icon;
    private String componentCaption;
    private boolean tabCaptionsAsHtml;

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
        // Stores the flag and applies it to the Vaadin accordion as well.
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
    public boolean canContain(Component component) {
        return component instanceof com.telsaria.studio.ui.sd.layout.gui.impl.Tab;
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
     * New accordions start at full width. Height is set separately by setFixedInitialHeight to 100
     * px.
     */
    @Override
    public void initialize() {
        setWidth(100, Unit.PERCENTAGE);
    }

    @Override
    public void setFixedInitialHeight() {
        setHeight(100, Unit.PIXELS);
    }

    @Override
    public com.vaadin.ui.TabSheet.Tab addTab(Component c, String caption, Resource icon, int position) {
        // Naming applies only when the component is a Tab and the caption is exactly "Tab". Any
        // other caption or component is passed to the superclass unchanged. An id that is already
        // present is never overwritten.
        if (c instanceof com.telsaria.studio.ui.sd.layout.gui.impl.Tab && Objects.equals("Tab", caption)) {
            com.telsaria.studio.ui.sd.layout.gui.impl.Tab newTab = (com.telsaria.studio.ui.sd.layout.gui.impl.Tab) c;
            if (StringUtils.isBlank(newTab.getComponentId())) {
                newTab.setComponentId(getUniqueId());
            }

            newTab.setComponentCaption(caption);
        }

        return super.addTab(c, caption, icon, position);
    }

    /**
     * Tries "tab" first, then "tab_1", "tab_2" and so on. For example, if the layout already uses
     * "tab" and "tab_1", the result is "tab_2". The ids are collected once, before the loop runs.
     */
    private String getUniqueId() {
        String result = "tab";

        int idx = 1;

        List<String> ids = getIds();
        while (ids.contains(result)) {
            result = "tab_" + idx++;
        }

        return result;
    }

    private List<String> getIds() {
        final List<String> ids = new ArrayList<>();

        // The walk starts at the layout that ModelHelper.findLayout returns for this accordion, so
        // ids are unique across that whole layout. Blank ids are skipped.
        ModelHelper.acceptChildrenRecursively(ModelHelper.findLayout(this), new ModelHelper.ComponentVisitor() {
            @Override
            public void visit(Component child) {
                if (child instanceof Identifiable) {
                    String id = ((Identifiable) child).getComponentId();

                    if (StringUtils.isNotBlank(id)) {
                        ids.add(id);
                    }
                }
            }
        });

        return ids;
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
        return icon;
    }

    @Override
    public void setIconString(String icon) {
        this.icon = icon;
    }

    public boolean isTabCaptionsAsHtml() {
        return tabCaptionsAsHtml;
    }

    public void setTabCaptionsAsHtml(boolean tabCaptionsAsHtml) {
        this.tabCaptionsAsHtml = tabCaptionsAsHtml;
    }
}
