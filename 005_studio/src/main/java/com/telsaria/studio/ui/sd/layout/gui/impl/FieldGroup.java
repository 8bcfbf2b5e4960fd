/*
 * Models a field group in the layout designer as a full-width custom component showing a fixed
 * "Field group" label. The designer stores identity, inheritance state, styling, datasource,
 * caption width and the field list on it through plain setters. Only enabled, visible and caption
 * are pushed into the Vaadin preview. The whole field list is held as one FieldsValue object, and
 * no child component is created for any field, so editing fields never changes the placeholder.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.BlackBox;
import com.telsaria.studio.ui.sd.layout.gui.DataAware;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FieldsValue;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Label;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Design-time fieldGroup. Its fields are edited as one object property ("fields") in the
 * properties editor, so the preview only shows a form placeholder.
 */
@VaadinComponent(com.vaadin.ui.FormLayout.class)
@DisplayName("fieldGroup")
public class FieldGroup extends CustomComponent implements GuiComponent,
        DataAware,
        GuiComponent.Editable,
        GuiComponent.HasCaption,
        GuiComponent.HasDescription,
        GuiComponent.HasIcon,
        BlackBox {

    private String id;
    private UUID internalId;
    private InheritanceState inheritanceState;
    /**
     * Starts empty and non-null. The setter replaces the reference, and the getter hands out the
     * live map, so callers that mutate it change this component's state directly.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private String componentStyleName;
    private String componentCaption;
    private String icon;
    /**
     * Starts true and is only stored, so a read-only field group previews exactly like an editable
     * one.
     */
    private boolean editable = true;
    private String datasource;
    /**
     * Free text. No width is parsed or checked here, and the placeholder's layout ignores it.
     */
    private String fieldCaptionWidth;
    private FieldsValue fields;

    public FieldGroup() {
        setCompositionRoot(new Label("Field group"));
        // Full width makes the placeholder span its container the way a form would, instead of
        // shrinking to the label text.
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
        // Mirrored onto the Vaadin component, so disabling also greys out the placeholder label.
        setEnabled(componentEnabled);
    }

    @Override
    public boolean isComponentVisible() {
        return componentVisible;
    }

    @Override
    public void setComponentVisible(boolean componentVisible) {
        this.componentVisible = componentVisible;
        // Invisible components are not rendered by Vaadin, so the placeholder disappears from the
        // preview too.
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
    public String getComponentCaption() {
        return componentCaption;
    }

    @Override
    public void setComponentCaption(String componentCaption) {
        this.componentCaption = componentCaption;
        // The raw caption stays in the model, and the displayed one is localized using the
        // component's current data. Setting data later does not refresh it until this setter is
        // called again.
        setCaption(ModelHelper.captionLocalized(componentCaption, getData()));
    }

    @Override
    public String getIconString() {
        return icon;
    }

    @Override
    public void setIconString(String icon) {
        // Stored only. No icon is applied to the preview.
        this.icon = icon;
    }

    @Override
    public boolean isEditable() {
        return editable;
    }

    @Override
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    @Override
    public String getDatasource() {
        return datasource;
    }

    @Override
    public void setDatasource(String datasource) {
        // Plain string binding, not checked against any datasource by this class.
        this.datasource = datasource;
    }

    public String getFieldCaptionWidth() {
        return fieldCaptionWidth;
    }

    public void setFieldCaptionWidth(String fieldCaptionWidth) {
        this.fieldCaptionWidth = fieldCaptionWidth;
    }

    public FieldsValue getFields() {
        return fields;
    }

    public void setFields(FieldsValue fields) {
        // Stores the reference as given, so later changes to the same FieldsValue object are seen
        // through getFields without another set call.
        this.fields = fields;
    }

}
