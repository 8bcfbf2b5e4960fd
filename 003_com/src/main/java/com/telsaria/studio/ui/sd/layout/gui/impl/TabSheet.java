/*
 * Backs a tab sheet in the layout designer by extending the editable tab sheet and holding the
 * designer's model properties (id, internal UUID, inheritance state, caption, icon, style name,
 * display flags) alongside the widget. Only the enabled and visible setters also act on the
 * widget; the other setters just store their value. When a tab is added with the exact caption
 * "Tab", it gets an id that no other component in the enclosing layout uses. The taken ids come
 * from the Identifiable components that ModelHelper visits under the layout returned by
 * findLayout, and the candidates tried are "tab", "tab_1", "tab_2" and so on.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.ModelHelper.ComponentVisitor;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasCaptionAndDescription64;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasIcon64;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasTabIndex;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.Initializable;
import com.telsaria.studio.ui.sd.layout.gui.SelectiveContainer;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.layouts.EditableTabSheet;
import com.vaadin.server.Resource;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

@VaadinComponent(com.vaadin.ui.TabSheet.class)
@DisplayName("tabSheet")
public class TabSheet extends EditableTabSheet implements GuiComponent,
        HasCaptionAndDescription64, HasIcon64, HasTabIndex,
        Initializable, SelectiveContainer {

    private String id;
    private InheritanceState inheritanceState;
    /**
     * Starts as an empty map rather than null. The getter returns this same map, not a copy, so
     * callers' changes land here, and the setter replaces it outright.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private UUID internalId;
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private String componentStyleName;
    private String icon;
    private String componentCaption;
    private boolean tabCaptionsAsHtml;
    private boolean tabsVisible = true;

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
    public void setComponentEnabled(boolean enabled) {
        this.componentEnabled = enabled;
        // Mirrors the stored flag onto the Vaadin component so the model value and the widget's
        // enabled state always match; setComponentVisible does the same for visibility.
        setEnabled(componentEnabled);
    }

    @Override
    public boolean isComponentVisible() {
        return componentVisible;
    }

    @Override
    public void setComponentVisible(boolean visible) {
        this.componentVisible = visible;
        setVisible(componentVisible);
    }

    @Override
    public boolean canContain(Component component) {
        // Only the designer's own Tab type is accepted as a child; every other component type is
        // refused, and null fails the instanceof check.
        return component instanceof com.telsaria.studio.ui.sd.layout.gui.impl.Tab;
    }

    @Override
    public InheritanceState getInheritanceState() {
        return inheritanceState;
    }

    @Override
    public void setInheritanceState(InheritanceState state) {
        this.inheritanceState = state;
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
    public void initialize() {
        // A newly initialized tab sheet spans the full width of its parent.
        setWidth(100, Sizeable.Unit.PERCENTAGE);
    }

    @Override
    public com.vaadin.ui.TabSheet.Tab addTab(Component c, String caption, Resource icon, int position) {
        // a newly added tab with the default caption gets a unique id
        if (c instanceof com.telsaria.studio.ui.sd.layout.gui.impl.Tab && Objects.equals("Tab", caption)) {
            // The caption match above is exact and case-sensitive, so a tab added as "tab" or "Tab
            // 2" keeps whatever id it has, even none.
            com.telsaria.studio.ui.sd.layout.gui.impl.Tab tab = (com.telsaria.studio.ui.sd.layout.gui.impl.Tab) c;
            // Null, empty or whitespace-only ids are replaced; any other id is kept as given, even
            // if another component already uses it.
            if (StringUtils.isBlank(tab.getComponentId())) {
                tab.setComponentId(getUniqueId());
            }
            // Copies the caption into the tab's model caption so the model and the tab bar agree.
            tab.setComponentCaption(caption);
        }
        // Id and caption are set before the superclass adds the tab, so the component already
        // carries them when it joins the sheet.
        return super.addTab(c, caption, icon, position);
    }

    /**
     * Tries "tab", then "tab_1", "tab_2" and so on until a candidate is absent from the layout.
     * The id list is gathered once, before the loop. Example: with "tab" and "tab_1" taken, "tab"
     * is found and becomes "tab_1" (number goes to 2), that is found too and becomes "tab_2",
     * which is free and is returned.
     */
    private String getUniqueId() {
        String id = "tab";
        int number = 1;
        List<String> ids = getIds();
        while (ids.contains(id)) {
            id = "tab" + "_" + number++;
        }
        return id;
    }

    /**
     * Collects the non-blank ids of the Identifiable components that ModelHelper visits under the
     * layout containing this sheet. Duplicates stay in the list because the caller only tests
     * membership.
     */
    private List<String> getIds() {
        List<String> list = new ArrayList<>();
        ModelHelper.acceptChildrenRecursively(ModelHelper.findLayout(this),
                new ComponentVisitor() {
                    @Override
                    public void visit(Component component) {
                        if (component instanceof Identifiable) {
                            String id =  ((Identifiable)component).getComponentId();
                            if (StringUtils.isNotBlank(id)) {
                                list.add(id);
                            }
                        }
                    }
                });
        return list;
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

    /**
     * Held as model state only; nothing in this class applies it to the tab captions.
     */
    public boolean isTabCaptionsAsHtml() {
        return tabCaptionsAsHtml;
    }

    public void setTabCaptionsAsHtml(boolean tabCaptionsAsHtml) {
        this.tabCaptionsAsHtml = tabCaptionsAsHtml;
    }

    public boolean isTabsVisible() {
        return tabsVisible;
    }

    public void setTabsVisible(boolean tabsVisible) {
        this.tabsVisible = tabsVisible;
    }
}
