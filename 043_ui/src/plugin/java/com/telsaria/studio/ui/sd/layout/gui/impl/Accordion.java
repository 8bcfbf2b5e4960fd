/*
 * Accordion component for the screen layout designer, built on EditableAccordion, that keeps each
 * designer property (id, caption, icon, css, inheritance data and so on) in its own field. Only
 * some setters pass their value on to the live Vaadin component: enabled, visible, description,
 * alignment and expand ratio. The rest are only recorded. Adding a Tab whose caption has the
 * default form gives that tab an id that no other component in the root window's layout uses yet.
 * The tab also gets its caption copied into its component caption.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.FixedInitialHeight;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasCaptionAndDescription64;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasIcon64;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasTabIndex;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.Initializable;
import com.telsaria.studio.ui.sd.layout.gui.SelectiveContainer;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.gui.WidthNotSupported;
import com.telsaria.studio.ui.sd.layout.layouts.EditableAccordion;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.vaadin.server.Resource;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.TabSheet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

@VaadinComponent(com.vaadin.ui.Accordion.class)
@DisplayName("accordion")
public class Accordion extends EditableAccordion implements FixedInitialHeight, GuiComponent, HasCaptionAndDescription64,
        HasIcon64, HasTabIndex, Initializable, SelectiveContainer, WidthNotSupported {

    /**
     * Matches "Tab" followed by at most one digit. "Tab" and "Tab3" match, but "Tab12" and "MyTab"
     * do not. addTab uses it to spot tabs that still carry a default caption.
     */
    private static final Pattern CAPTION_PATTERN = Pattern.compile("Tab\\d?");

    private String componentStyleName;

    private String id;

    private InheritanceState inheritanceState;

    /**
     * Starts as an empty map, so getInheritanceMap returns a non-null map until setInheritanceMap
     * stores a different reference.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();

    private UUID internalId;

    private boolean componentEnabled = true;

    private boolean componentVisible = true;

    private String icon;

    private String componentCaption;

    private boolean tabCaptionsAsHtml;

    private String css;

    /**
     * TOP_LEFT is only the recorded default. Nothing is applied to the layout until setAlign runs.
     */
    private Alignment alignment = Alignment.TOP_LEFT;

    private String description;

    /**
     * Kept here and pushed to the parent layout only at the moment setBoxExpandRatio is called.
     */
    private float boxExpandRatio;

    private int tabIndex;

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
    public void setInternalId(UUID uuid) {
        internalId = uuid;
    }

    @Override
    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    /**
     * Stores the designer flag and also applies it to the Vaadin component, so the two enabled
     * states stay in step.
     */
    @Override
    public void setComponentEnabled(boolean componentEnabled) {
        this.componentEnabled = componentEnabled;
        this.setEnabled(componentEnabled);
    }

    @Override
    public boolean isComponentVisible() {
        return componentVisible;
    }

    /**
     * Same pairing as setComponentEnabled: the designer flag and Vaadin visibility change
     * together.
     */
    @Override
    public void setComponentVisible(boolean componentVisible) {
        this.componentVisible = componentVisible;
        this.setVisible(componentVisible);
    }

    /**
     * Accepts only the Tab class from this package as a child. Any other component is refused.
     */
    @Override
    public boolean canContain(Component c) {
        return c instanceof com.telsaria.studio.ui.sd.layout.gui.impl.Tab;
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
     * The project argument is not used and may be null. Initialization just stretches the
     * accordion to the full width of its container.
     */
    @Override
    public void initialize(@Nullable Project project) {
        setWidth(100.0f, Unit.PERCENTAGE);
    }

    /**
     * Gives a newly placed accordion a fixed height of 100 pixels.
     */
    @Override
    public void setFixedInitialHeight() {
        setHeight(100.0f, Sizeable.Unit.PIXELS);
    }

    /**
     * Special handling applies only when all three conditions hold: the component is a Tab, the
     * caption is non-empty, and the caption matches CAPTION_PATTERN. Then a blank id is replaced
     * by a generated one, and the caption is stored as the tab's component caption. For example, a
     * Tab added with caption "Tab2" and no id gets id "tab" if that id is free, plus component
     * caption "Tab2". A tab captioned "Details" goes to super untouched.
     */
    @Override
    public TabSheet.Tab addTab(Component c, String caption, Resource icon, int position) {
        if (c instanceof com.telsaria.studio.ui.sd.layout.gui.impl.Tab && StringUtil.isNotEmpty(caption)
                && CAPTION_PATTERN.matcher(caption).matches()) {
            com.telsaria.studio.ui.sd.layout.gui.impl.Tab tab = (com.telsaria.studio.ui.sd.layout.gui.impl.Tab) c;
            if (StringUtils.isBlank(tab.getComponentId())) {
                tab.setComponentId(getUniqueId());
            }

            tab.setComponentCaption(caption);
        }

    return super.addTab(c, caption, icon, position);
  }

    /**
     * Tries "tab" first, then "tab_1", "tab_2" and so on, returning the first one not in use. If
     * "tab" and "tab_1" are taken, it returns "tab_2". The list of ids is built once per call, so
     * two tabs added without any id in between would see the same result.
     */
    private String getUniqueId() {
        String tabId = "tab";
        int counter = 1;
        List<String> ids = getIds();
        while (ids.contains(tabId)) {
            tabId = "tab_" + counter++;
        }
        return tabId;
    }

    /**
     * Gathers every non-blank id in the root window's layout. It also adds the ids of this
     * accordion's own Tab children, so those count as taken even if the tree walk does not reach
     * them. An id can appear twice, which does not affect the contains check in getUniqueId.
     */
    private List<String>  getIds() {
        List<String> ids = new ArrayList<>();
        // Walks every descendant of the root window's layout, so this accordion must already sit
        // inside a window for the lookup to find one.
        ModelHelper.acceptChildrenRecursively(ModelHelper.findRootWindowNN(this).getLayout(), guiComponent -> {
            if (guiComponent instanceof Identifiable) {
                String id = ((Identifiable) guiComponent).getComponentId();
                if (StringUtils.isNotBlank(id)) {
                    ids.add(id);
                }
            }
        });

        for (Component component : this) {
            if (component instanceof com.telsaria.studio.ui.sd.layout.gui.impl.Tab
                    && StringUtil.isNotEmpty(((com.telsaria.studio.ui.sd.layout.gui.impl.Tab) component).getComponentId())) {
                ids.add(((com.telsaria.studio.ui.sd.layout.gui.impl.Tab) component).getComponentId());
            }
        }

        return ids;
    }

    @Override
    public String getComponentCaption() {
        return componentCaption;
    }

    /**
     * Only stores the caption. Unlike the Tab captions set in addTab, nothing is passed on to
     * Vaadin here.
     */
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

    /**
     * Sets the Vaadin description and keeps a copy, so getDescription returns exactly what was
     * last passed in.
     */
    @Override
    public void setDescription(String description) {
        super.setDescription(description);

        this.description = description;
    }

    @Override
    public float getBoxExpandRatio() {
        return boxExpandRatio;
    }

    /**
     * The ratio is applied only if the current parent is an ordered layout. If the accordion is
     * moved into such a layout afterwards, this method has to be called again for the stored value
     * to take effect.
     */
    @Override
    public void setBoxExpandRatio(float expandRatio) {
        this.boxExpandRatio = expandRatio;

        if (getParent() instanceof AbstractOrderedLayout) {
            ((AbstractOrderedLayout) getParent()).setExpandRatio(this, expandRatio);
        }
    }

    @Override
    public int getTabIndex() {
        return tabIndex;
    }

    @Override
    public void setTabIndex(int tabIndex) {
      this.tabIndex = tabIndex;
    }

  /**
   * Returns a fixed class name string, which differs from this class's own name.
   */
  @Override
  public String getClassQualifiedName() {
    return "com.telsaria.cuba.gui.components.Accordion";
  }
}
