/*
 * Backs a bulk-edit table button with a Vaadin Button and keeps the component's properties in
 * plain fields. Only the enabled, visible and caption setters also push their value onto the
 * Vaadin widget. The other setters just store their value, so style name, icon, table, exclude and
 * open type have no visual effect here. The button shows "Bulk edit" until setComponentCaption
 * replaces it with a shortened form, while getComponentCaption keeps returning the full text.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@VaadinComponent(com.vaadin.ui.Button.class)
@DisplayName("bulkEditor")
public class BulkEditor extends com.vaadin.ui.Button implements TableButton {

    private String id;

    private InheritanceState inheritanceState;

    /**
     * Starts as an empty map so it can be read before any setter runs; setInheritanceMap swaps in
     * the caller's map reference rather than copying its entries.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();

    private UUID internalId;

    /**
     * Model value of the enabled state. setComponentEnabled writes this field and the widget flag
     * together, so the two match only when that setter is used.
     */
    private boolean componentEnabled = true;

    private boolean componentVisible = true;

    private String icon;

    private String forTable;

    private String exclude;

    private String openType;

    private String componentStyleName;

    private String componentCaption;

    public BulkEditor() {
        // The widget caption starts as "Bulk edit", while getComponentCaption returns null until
        // setComponentCaption is called.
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

    @Override
    public void setComponentEnabled(boolean isComponentEnabled) {
        this.componentEnabled = isComponentEnabled;
        // Also applies the flag to the Vaadin widget, so the rendered button follows the model
        // value.
        setEnabled(isComponentEnabled);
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
    public void setComponentVisible(boolean isComponentVisible) {
        this.componentVisible = isComponentVisible;
        // Mirrors the model flag onto the widget, as the enabled setter does.
        setVisible(isComponentVisible);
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

    @Override
    public void setComponentCaption(String componentCaption) {
        this.componentCaption = componentCaption;
        // The widget shows the caption shortened by ModelHelper, while the field keeps the full
        // text for getComponentCaption.
        setCaption(ModelHelper.shortCaption(componentCaption));
    }

}
