/*
 * Designer preview of an accordion that accepts only Tab components as children. When a Tab is
 * added with the caption "Tab", addTab gives it an id that is unique within the root window's
 * layout. It also copies the caption into the tab's own caption property before passing the tab to
 * the Vaadin accordion. The other members store designer properties, and enablement, visibility
 * and expand ratio are also pushed to the Vaadin component or its parent layout.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.FixedInitialHeight;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.Initializable;
import com.telsaria.studio.ui.sd.layout.gui.SelectiveContainer;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.layouts.EditableAccordion;
import com.vaadin.server.Resource;
import com.vaadin.ui.AbstractOrderedLayout;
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
public class Accordion extends EditableAccordion implements FixedInitialHeight, GuiComponent,
        GuiComponent.HasCaptionAndDescription64,
        GuiComponent.HasIcon64,
        GuiComponent.HasTabIndex,
        Initializable,
        SelectiveContainer {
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
        // Applies the flag to the Vaadin component as well as storing it.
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
        // Refuses any child that is not the designer's Tab component.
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

    @Override
    public void initialize() {
        // Starts at full width; the height is set separately by setFixedInitialHeight.
        setWidth(100, Unit.PERCENTAGE);
    }

    @Override
    public void setFixedInitialHeight() {
        setHeight(100, Unit.PIXELS);
    }

    @Override
    public TabSheet.Tab addTab(Component c, String caption, Resource icon, int position) {
        // Only a Tab added with the exact caption "Tab" is adjusted; other captions and other
        // components pass to the superclass unchanged.
        if (c instanceof com.telsaria.studio.ui.sd.layout.gui.impl.Tab && Objects.equals("Tab", caption)) {
            com.telsaria.studio.ui.sd.layout.gui.impl.Tab tab = (com.telsaria.studio.ui.sd.layout.gui.impl.Tab) c;
            // A non-blank id is kept, and a null, empty or whitespace-only id is replaced.
            if (StringUtils.isBlank(tab.getComponentId())) {
                tab.setComponentId(getUniqueId());
            }
            tab.setComponentCaption(caption);
        }

        return super.addTab(c, caption, icon, position);
    }

    /**
     * Tries "tab", then "tab_1", "tab_2" and so on; with "tab" and "tab_1" already taken it
     * returns "tab_2". The ids are collected once per call by walking the whole layout tree.
     */
    private String getUniqueId() {
        String base = "tab";
        int counter = 1;

        String acc = base;
        List ids = getIds();
        while (ids.contains(acc)) {
            acc = base + "_" + counter++;
        }

        return acc;
    }

    private List<String> getIds() {
        List<String> ids = new ArrayList<>();
        // Collects the ids of every GuiComponent under the root window's layout, not only this
        // accordion's children, so the new id does not clash anywhere in that layout; each id is
        // added as returned, null included.
        ModelHelper.acceptChildrenRecursively(ModelHelper.findRootWindowNN(this).getLayout(), new ChildrenVisitor<GuiComponent>() {
            @Override
            public void onVisit(GuiComponent layout) {
                ids.add(layout.getComponentId());
            }
        });
        return ids;
    }

    @Override
    public String getComponentCaption() {
        return componentCaption;
    }

    @Override
    public void setComponentCaption(String componentCaption) {
        this.componentCaption = componentCaption;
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

    private String css;
    private float boxExpandRatio;

    @Override
    public String getCss() {
        return css;
    }

    @Override
    public void setCss(String css) {
        this.css = css;
    }

    @Override
    public float getBoxExpandRatio() {
        return boxExpandRatio;
    }

    @Override
    public void setBoxExpandRatio(float boxExpandRatio) {
        this.boxExpandRatio = boxExpandRatio;
        // As in the table, the ratio reaches Vaadin only when the parent is an ordered layout.
        if (getParent() instanceof AbstractOrderedLayout) {
            ((AbstractOrderedLayout) getParent()).setExpandRatio(this, boxExpandRatio);
        }
    }
}
