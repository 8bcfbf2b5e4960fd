/*
 * Shows a fixed placeholder in the designer for content that exists only at run time, and keeps
 * the block's settings as plain values. The preview is a full-width label, and nothing stored here
 * changes its text or size. Only the enabled, visible, alignment and expand-ratio setters touch
 * the Vaadin side. Every getter returns its value exactly as it was set, with no parsing or
 * checks.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.gui.BlackBox;
import com.telsaria.studio.ui.sd.layout.gui.DataAware;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Label;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Design-time runtimeProperties frame: the dynamic attributes are known only at run time, so the
 * preview is a placeholder label. Rows, columns and field width are only kept for the XML.
 */
@VaadinComponent(com.vaadin.ui.VerticalLayout.class)
@DisplayName("runtimeProperties")
public class RuntimePropertiesFrame extends CustomComponent implements GuiComponent,
        DataAware,
        BlackBox {

    private String id;
    private UUID internalId;
    private InheritanceState inheritanceState;
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private String componentStyleName;
    private String datasource;
    /**
     * Rows, columns and field width are kept as raw text, not numbers. Any string, including an
     * empty or non-numeric one, is stored and returned unchanged and has no effect on the preview.
     */
    private String rows;
    private String cols;
    private String fieldWidth;

    public RuntimePropertiesFrame() {
        // The label is the whole content of this composite and is set once. No setter replaces it,
        // so the preview text is the same for every configuration.
        setCompositionRoot(new Label("Runtime properties"));
        // Fills the width of its container whatever value fieldWidth holds, since that value is
        // never applied.
        setWidth(100, Unit.PERCENTAGE);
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
        // Keeps the Vaadin enabled state in step with the stored flag. The style name setter, by
        // contrast, only stores its value.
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
    public String getDatasource() {
        return datasource;
    }

    @Override
    public void setDatasource(String datasource) {
        this.datasource = datasource;
    }

    public String getRows() {
        return rows;
    }

    public void setRows(String rows) {
        this.rows = rows;
    }

    public String getCols() {
        return cols;
    }

    public void setCols(String cols) {
        this.cols = cols;
    }

    public String getFieldWidth() {
        return fieldWidth;
    }

    public void setFieldWidth(String fieldWidth) {
        this.fieldWidth = fieldWidth;
    }

    private String dataContainer;

    @Override
    public String getDataContainer() {
        return dataContainer;
    }

    @Override
    public void setDataContainer(String dataContainer) {
        this.dataContainer = dataContainer;
    }

    /**
     * Two more data source names, null until set and stored exactly as given. This class never
     * looks them up.
     */
    private String runtimeDs;
    private String categoriesDs;

    public String getRuntimeDs() {
        return runtimeDs;
    }

    public void setRuntimeDs(String runtimeDs) {
        this.runtimeDs = runtimeDs;
    }

    public String getCategoriesDs() {
        return categoriesDs;
    }

    public void setCategoriesDs(String categoriesDs) {
        this.categoriesDs = categoriesDs;
    }

    private String css;
    private Alignment alignment = Alignment.TOP_LEFT;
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
    public Alignment getAlign() {
        return alignment;
    }

    @Override
    public void setAlign(Alignment alignment) {
        this.alignment = alignment;
        ComponentHelper.setComponentAlignment(this, alignment);
    }

    @Override
    public float getBoxExpandRatio() {
        return boxExpandRatio;
    }

    @Override
    public void setBoxExpandRatio(float boxExpandRatio) {
        // Assigned before the parent check, so with no ordered-layout parent yet (a null parent
        // fails instanceof) the ratio is only remembered. This class does not apply it later.
        this.boxExpandRatio = boxExpandRatio;
        // Applied only when the parent is an ordered layout, as the plug-in's DateField does.
        if (getParent() instanceof AbstractOrderedLayout) {
            ((AbstractOrderedLayout) getParent()).setExpandRatio(this, boxExpandRatio);
        }
    }

    @Override
    public String getClassQualifiedName() {
        // Fixed name, the same for every instance whatever the stored settings.
        return "com.telsaria.cuba.gui.components.RuntimePropertiesFrame";
    }
}
