/*
 * Models a tab sheet in the layout designer as a live Vaadin tab sheet that also keeps each
 * designer property in its own field. Getters return those fields, and some setters also push the
 * value onto the rendered component: enabled, visible, description, alignment and expand ratio.
 * The other setters only store the value. Tabs pass through addTab: a model Tab with a default
 * caption such as "Tab" or "Tab2" and no id gets one from getUniqueId. getUniqueId tests
 * candidates against getIds, which gathers ids from the whole root window and from this sheet's
 * own tabs.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasCaptionAndDescription64;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasIcon64;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasTabIndex;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.Initializable;
import com.telsaria.studio.ui.sd.layout.gui.SelectiveContainer;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.gui.WidthNotSupported;
import com.telsaria.studio.ui.sd.layout.layouts.EditableTabSheet;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.vaadin.server.Resource;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

@VaadinComponent(com.vaadin.ui.TabSheet.class)
@DisplayName("tabSheet")
public class TabSheet extends EditableTabSheet implements GuiComponent, HasCaptionAndDescription64, HasIcon64, HasTabIndex, Initializable, SelectiveContainer, WidthNotSupported {

    /**
     * The pattern must match the whole caption, "Tab" plus at most one digit, so "Tab" and "Tab7"
     * match while "Tab12", "tab1" and "My Tab" do not.
     */
    private static final Pattern CAPTION_PATTERN = Pattern.compile("Tab\\d?");

    private String id;
    private InheritanceState inheritanceState;
    /**
     * Starts empty rather than null; the setter swaps in the caller's map and the getter hands out
     * that same instance, so edits made through it land here.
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
    private String css;
    private Alignment alignment = Alignment.TOP_LEFT;
    private String description;
    private int tabIndex;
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
        // The field keeps the designer value and setEnabled applies it to the Vaadin component, so
        // the design view shows the state.
        setEnabled(componentEnabled);
    }

    @Override
    public boolean isComponentVisible() {
        return componentVisible;
    }

    @Override
    public void setComponentVisible(boolean componentVisible) {
        this.componentVisible = componentVisible;
        // Same pairing as setComponentEnabled: the field serves the model and setVisible serves
        // the rendered component.
        setVisible(componentVisible);
    }

    @Override
    public boolean canContain(Component component) {
        // Only model Tab instances are accepted; the full name keeps it apart from Vaadin's
        // TabSheet.Tab, the type addTab returns.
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
    public void initialize(@Nullable Project project) {
        // Ignores the project and stretches the sheet to 100 percent of its parent's width on
        // every call.
        setWidth(100f, Unit.PERCENTAGE);
    }

    // Tabs added with a default caption such as "Tab1" get a unique id if they have none
    @Override
    public com.vaadin.ui.TabSheet.Tab addTab(Component c, String caption, Resource icon, int position) {
        if (c instanceof com.telsaria.studio.ui.sd.layout.gui.impl.Tab) {
            // The emptiness check comes first because Pattern.matcher throws on a null caption; a
            // null or empty caption skips all of this and goes straight to super.addTab.
            if (StringUtil.isNotEmpty(caption)) {
                if (CAPTION_PATTERN.matcher(caption).matches()) {
                    // Only reached for a model Tab whose caption is a default one; any other
                    // component or caption is passed on unchanged.
                    com.telsaria.studio.ui.sd.layout.gui.impl.Tab tab = (com.telsaria.studio.ui.sd.layout.gui.impl.Tab) c;
                    // An id the tab already has is kept; only a null, empty or whitespace-only id
                    // is replaced.
                    if (StringUtils.isBlank(tab.getComponentId())) {
                        String uniqueId = getUniqueId();
                        tab.setComponentId(uniqueId);
                    }
                    // The caption is written into the tab's model even when its id was kept, and
                    // before super.addTab runs.
                    tab.setComponentCaption(caption);
                }
            }
        }
        return super.addTab(c, caption, icon, position);
    }

    /**
     * Tries "tab" first, then "tab_1", "tab_2" and so on until a candidate is absent from getIds.
     * Example: with "tab" and "tab_1" taken, the loop moves to "tab_1" (idCount becomes 2), finds
     * it taken and returns "tab_2". The list is gathered once per call, so two calls with no tab
     * added in between return the same id.
     */
    private String getUniqueId() {
        String uniqueId = "tab";
        int idCount = 1;
        List<String> windowIds = getIds();
        while (windowIds.contains(uniqueId)) {
            uniqueId = "tab_" + idCount++;
        }
        return uniqueId;
    }

    // Ids of all components in the root window plus ids of this sheet's tabs
    private List<String> getIds() {
        List<String> ids = new ArrayList<>();

        // Walks every descendant of the layout of the window that ModelHelper.findRootWindowNN
        // gives for this sheet; only Identifiable children with a non-blank id are collected.
        ModelHelper.acceptChildrenRecursively(ModelHelper.findRootWindowNN(this).getLayout(), child -> {

            if (child instanceof Identifiable) {
                String componentId = ((Identifiable) child).getComponentId();
                if (StringUtils.isNotBlank(componentId)) {
                    ids.add(componentId);
                }
            }
        });

        // This sheet's children are scanned directly as well; a tab found both ways appears twice,
        // which does not change the contains check in getUniqueId.
        for (com.vaadin.ui.Component tab : this) {
            if (tab instanceof com.telsaria.studio.ui.sd.layout.gui.impl.Tab) {
                if (StringUtil.isNotEmpty(((com.telsaria.studio.ui.sd.layout.gui.impl.Tab) tab).getComponentId())) {
                    ids.add(((com.telsaria.studio.ui.sd.layout.gui.impl.Tab) tab).getComponentId());
                }
            }
        }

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

    /**
     * Only stored in the field; unlike setComponentEnabled, nothing is applied to the Vaadin
     * component.
     */
    public void setTabCaptionsAsHtml(boolean tabCaptionsAsHtml) {
        this.tabCaptionsAsHtml = tabCaptionsAsHtml;
    }

    public boolean isTabsVisible() {
        return tabsVisible;
    }

    public void setTabsVisible(boolean tabsVisible) {
        this.tabsVisible = tabsVisible;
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
        // Stores the alignment, then hands it to ComponentHelper so the rendered component follows
        // it.
        ComponentHelper.setComponentAlignment(this, alignment);
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        // Vaadin gets the text for display, while getDescription reads the field, so the value
        // read back is exactly the one passed here.
        super.setDescription(description);
        this.description = description;
    }

    @Override
    public int getTabIndex() {
        return tabIndex;
    }

    @Override
    public void setTabIndex(int tabIndex) {
        this.tabIndex = tabIndex;
    }

    @Override
    public float getBoxExpandRatio() {
        return boxExpandRatio;
    }

    @Override
    public void setBoxExpandRatio(float boxExpandRatio) {
        this.boxExpandRatio = boxExpandRatio;

        // The ratio is always stored but applied only when the parent is an AbstractOrderedLayout;
        // with no parent or another kind of container it just waits in the field.
        if (getParent() instanceof AbstractOrderedLayout) {
            ((AbstractOrderedLayout) getParent()).setExpandRatio(this, boxExpandRatio);
        }
    }

    @Override
    public String getClassQualifiedName() {
        return "com.telsaria.cuba.gui.components.TabSheet";
    }
}
