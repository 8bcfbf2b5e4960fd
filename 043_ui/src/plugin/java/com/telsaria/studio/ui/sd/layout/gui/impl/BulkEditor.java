/*
 * Bulk editor component for the layout designer, drawn as a Vaadin button labelled "Bulk edit". It
 * stores the editor's settings: target table, exclusions, open type, included properties and
 * column mode. getRequiredProperties reports that the target table property must be filled in.
 * Enabled, visible, description, alignment and expand ratio are passed on to the Vaadin button or
 * its parent layout. A caption set through setComponentCaption replaces the button text with a
 * localized form.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasTabIndex;
import com.telsaria.studio.ui.sd.layout.gui.HasRequiredProperties;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@VaadinComponent(com.vaadin.ui.Button.class)
@DisplayName("bulkEditor")
public class BulkEditor extends com.vaadin.ui.Button implements HasTabIndex, HasRequiredProperties, TableButton {

    /**
     * Named values for columnsMode. setColumnsMode does not check its argument against them, so
     * any string is kept.
     */
    public static final String ONE_COLUMN = "ONE_COLUMN";
    public static final String TWO_COLUMNS = "TWO_COLUMNS";

    private String id;

    private InheritanceState inheritanceState;

    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();

    private UUID internalId;

    private boolean componentEnabled = true;

    private boolean componentVisible = true;

    private String icon;

    private String forTable;

    private String exclude;

    private String openType;

    private String componentStyleName;

    private String componentCaption;

    private String includeProperties;

    private String css;

    private Alignment alignment = Alignment.TOP_LEFT;

    private String description;

    private int tabIndex;

    private float boxExpandRatio;

    /**
     * Stays TWO_COLUMNS until setColumnsMode is called.
     */
    private String columnsMode = TWO_COLUMNS;

    /**
     * Sets only the visible button text. componentCaption stays null until setComponentCaption is
     * called, so the stored caption and the shown text can differ at first.
     */
    public BulkEditor() {
        setCaption("Bulk edit");
    }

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

    /**
     * Keeps the stored flag and the Vaadin button's enabled state equal.
     */
    @Override
    public void setComponentEnabled(boolean componentEnabled) {
        this.componentEnabled = componentEnabled;
        this.setEnabled(componentEnabled);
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

    /**
     * Keeps the stored flag and the Vaadin button's visibility equal.
     */
    @Override
    public void setComponentVisible(boolean componentVisible) {
        this.componentVisible = componentVisible;
        this.setVisible(componentVisible);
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
    public String getForTable() {
        return forTable;
    }

    @Override
    public void setForTable(String forTable) {
        this.forTable = forTable;
    }

    @Override
    public String getExclude() {
        return exclude;
    }

    @Override
    public void setExclude(String exclude) {
        this.exclude = exclude;
    }

    @Override
    public String getOpenType() {
        return openType;
    }

    @Override
    public void setOpenType(String openType) {
        this.openType = openType;
    }

    @Override
    public String getComponentCaption() {
        return componentCaption;
    }

    /**
     * Keeps the raw caption for getComponentCaption. The button shows whatever
     * ModelHelper.captionLocalized returns for that caption together with this component's Vaadin
     * data object.
     */
    @Override
    public void setComponentCaption(String caption) {
        this.componentCaption = caption;

        setCaption(ModelHelper.captionLocalized(caption, getData()));
    }

    /**
     * Names the target table as the one required property. The list comes from
     * Collections.singletonList, so callers cannot add to it.
     */
    @Override
    public java.util.List<ComponentProperty> getRequiredProperties() {
        return Collections.singletonList(GuiComponentProperties.TABLE_BUTTON_FOR_TABLE);
    }

    /**
     * Only stored. It does not affect the button.
     */
    public String getIncludeProperties() {
        return includeProperties;
    }

    public void setIncludeProperties(String includeProperties) {
        this.includeProperties = includeProperties;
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
     * Sets the Vaadin description and keeps a copy for getDescription.
     */
    @Override
    public void setDescription(String description) {
        super.setDescription(description);

        this.description = description;
    }

    @Override
    public int getTabIndex() {
        return tabIndex;
    }

    /**
     * Overrides the button's own tab index accessors without calling super. The value therefore
     * lives only in this field, and the rendered button keeps its own tab index.
     */
    @Override
    public void setTabIndex(int tabIndex) {
        this.tabIndex = tabIndex;
    }

    @Override
    public float getBoxExpandRatio() {
        return boxExpandRatio;
    }

    /**
     * Applied only when the current parent is an ordered layout. Otherwise the ratio is just
     * recorded.
     */
    @Override
    public void setBoxExpandRatio(float expandRatio) {
        this.boxExpandRatio = expandRatio;

        if (getParent() instanceof AbstractOrderedLayout) {
            ((AbstractOrderedLayout) getParent()).setExpandRatio(this, expandRatio);
        }
    }

    public String getColumnsMode() {
        return columnsMode;
    }

    /**
     * Accepts any string, including null, with no check against ONE_COLUMN or TWO_COLUMNS.
     */
    public void setColumnsMode(String columnsMode) {
        this.columnsMode = columnsMode;
    }

  /**
   * Returns a fixed class name string that is independent of this class's own name.
   */
  @Override
  public String getClassQualifiedName() {
    return "com.telsaria.cuba.gui.components.BulkEditor";
  }
}
