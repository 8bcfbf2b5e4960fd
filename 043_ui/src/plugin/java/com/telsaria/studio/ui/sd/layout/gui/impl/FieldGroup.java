/*
 * Renders an editable preview of a field group: design attributes such as id, datasource, caption,
 * style and inheritance state are kept in plain fields, and a grid of caption labels and value
 * components is rebuilt each time setFields is called. setFields counts the column models, sizes
 * the InternalGridLayout and passes each column (or the flat list of fields) to addFieldsToGrid,
 * which puts each caption/value pair in two adjacent grid columns. If no component gets placed,
 * the grid shrinks to one cell holding a placeholder label. Several setters also apply their value
 * to the underlying Vaadin component: enabled, visible, caption, description, alignment and expand
 * ratio.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.components.InternalGridLayout;
import com.telsaria.studio.ui.sd.layout.components.InternalLabel;
import com.telsaria.studio.ui.sd.layout.components.InternalTextField;
import com.telsaria.studio.ui.sd.layout.gui.BlackBox;
import com.telsaria.studio.ui.sd.layout.gui.DataAware;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.SelectiveContainer;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FieldGroupColumn;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FieldGroupField;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FieldsValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.vaadin.data.Property;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

@VaadinComponent(GridLayout.class)
@DisplayName("fieldGroup")
public class FieldGroup extends CustomComponent implements BlackBox, DataAware, GuiComponent, GuiComponent.Editable,
        GuiComponent.HasCaption, GuiComponent.HasDescription, GuiComponent.HasIcon64, SelectiveContainer {

    private String componentStyleName;
    private String id;
    private UUID internalId;
    private String datasource;
    private FieldsValue fields;
    private boolean expandable = true;
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private String border = "hidden";
    private boolean editable = true;
    /**
     * Component-wide caption label width, used only when a field's column gives no
     * fieldCaptionWidth of its own.
     */
    private String fieldCaptionWidth;
    
    @Override
    public String getComponentStyleName() { return componentStyleName; }

    @Override
    public void setComponentStyleName(String styleName) { componentStyleName = styleName; }
    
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
        // The flag is stored and also applied to the Vaadin enabled state, so the preview follows
        // it; the getter returns the stored flag.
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

    /**
     * The grid starts as a single cell holding the placeholder label, which is also what setFields
     * falls back to when nothing is placed.
     */
    public FieldGroup() {
        layout = new InternalGridLayout(1, 1);
        layout.setWidth("100%");
        layout.setSpacing(true);
        layout.setColumnExpandRatio(1, 1);
        setCompositionRoot(layout);
        emptyLabel = new InternalLabel("<empty fieldGroup>");
        layout.addComponent(emptyLabel, 0, 0);
    }

    /**
     * Stored and returned only; no code here applies it to the grid.
     */
    private String captionAlignment = "LEFT";

    @Override
    public String getComponentId() {
        return id;
    }

    @Override
    public void setComponentId(String id) {
        this.id = id;
    }

    @Override
    public String getDatasource() {
        return datasource;
    }

    @Override
    public void setDatasource(String datasource) {
        this.datasource = datasource;
    }

    /**
     * No data container is tracked: the getter always returns null and the setter ignores its
     * argument.
     */
    @Override
    public String getDataContainer() {
        return null;
    }

    @Override
    public void setDataContainer(String dataContainer) {
        //not used
    }

    public FieldsValue getFields() {
        return fields;
    }

    /**
     * Counts the direct children whose class is clazz or a subclass of it, without descending into
     * columns; for children [column, column, field] and FieldGroupColumn.class the result is 2.
     */
    private int getModelsCount(FieldsValue fields, Class clazz) {
        int count = 0;
        for (ValueModel child : fields.getChildren()) {
            if (clazz.isAssignableFrom(child.getClass()))
                count += 1;
        }
        return count;
    }

    /**
     * Counts only the direct FieldGroupColumn children, which is the same result as getModelsCount
     * with that class.
     */
    private int getFieldsCount(FieldsValue fields) {
        int count = 0;
        for (ValueModel child : fields.getChildren()) {
            if (child instanceof FieldGroupColumn)
                count += 1;
        }
        return count;
    }

    private InternalGridLayout layout;
    private com.vaadin.ui.Label emptyLabel;

    public void setFields(FieldsValue fields) {
        this.fields = fields;
        // Clears every cell, placeholder included, before the grid is resized and refilled.
        layout.removeAllComponents();
        int l = getModelsCount(fields, FieldGroupColumn.class);

        // With no column models the fields form one flat two-column grid, with one row per direct
        // FieldGroupField child.
        if (l == 0) {
            layout.setColumns(2);
            int c = getModelsCount(fields, FieldGroupField.class);
            if (c > 0) {
                layout.setRows(getModelsCount(fields, FieldGroupField.class));
                addFieldsToGrid(fields.getChildren(), 0, null);
            }
        } else {
            // Each column model takes two grid columns, caption at i*2 and value at i*2+1; for
            // columns holding 2, 5 and 0 fields the grid has 6 columns and 5 rows, and the third
            // pair of grid columns stays empty.
            layout.setColumns(l * 2);
            int i = 0;
            int r = 0;
            for (ValueModel child : fields.getChildren()) {
                if (child instanceof FieldGroupColumn) {
                    FieldGroupColumn column = (FieldGroupColumn) child;
                    List<ValueModel> fieldsList = column.getChildren();
                    if (fieldsList.size() > 0) {
                        r = Math.max(r, fieldsList.size());
                        // Rows only grow, to the longest column seen so far, and are set before
                        // addFieldsToGrid so that its row index fits; i still advances for empty
                        // columns, which keeps later columns in position.
                        layout.setRows(r);
                        addFieldsToGrid(fieldsList, i * 2, column);
                    }
                    i++;
                }
            }
        }

        // Covers an empty children list and column models that hold no fields, so the preview
        // never shows a blank grid.
        if (layout.getComponentCount() == 0) {
            layout.setColumns(1);
            layout.setRows(1);
            layout.addComponent(emptyLabel, 0, 0);
        }
    }

    /**
     * Places caption labels in grid column c and value components in c+1, one row per
     * FieldGroupField starting at row 0; non-field models are skipped without using up a row.
     */
    private void addFieldsToGrid(List<ValueModel> fields, int c, @Nullable FieldGroupColumn column) {
        int r = 0;
        for (ValueModel model : fields) {
            if (model instanceof FieldGroupField) {
                FieldGroupField field = (FieldGroupField) model;
                String captionKey = (String) field.getPropertyValue("caption");
                // The caption text comes from the caption key, the field's property id, the
                // datasource and this component.
                String caption = ModelHelper.attributeNameLocalized(captionKey, field.getPropertyId(), datasource, this);
                InternalLabel label = new InternalLabel(caption);
                label.setWidthUndefined();
                // Width precedence: the column's fieldCaptionWidth, then this component's
                // fieldCaptionWidth; with neither the label keeps the undefined width set above.
                String fieldCaptionWidth = null;
                if (column != null) {
                    fieldCaptionWidth = (String) column.getPropertyValue("fieldCaptionWidth");
                }
                if (Strings.isNullOrEmpty(fieldCaptionWidth)) {
                    fieldCaptionWidth = this.fieldCaptionWidth;
                }
                if (!Strings.isNullOrEmpty(fieldCaptionWidth)) {
                    label.setWidth(fieldCaptionWidth);
                }
                layout.addComponent(label, c, r);
                layout.setComponentAlignment(label, Alignment.MIDDLE_RIGHT);
                // Boolean.valueOf gives true only for the string "true" in any case; a missing
                // property (null) gives an ordinary text field.
                boolean isLink = Boolean.valueOf((String) field.getPropertyValue("link"));
                Component fieldComp;
                if (isLink) {
                    // Link fields are shown as a label styled "link" with undefined width instead
                    // of a text field.
                    fieldComp = new InternalLabel();
                    fieldComp.setStyleName("link");
                    fieldComp.setWidthUndefined();
                } else
                    fieldComp = new InternalTextField();

                ((Property)fieldComp).setValue(field.getPropertyId());
                // A field's own width overrides the column's width, and both pass through
                // getProcessedAttrValue with "250px" as its second argument; with neither set the
                // value component keeps its default width.
                String size = (String) field.getPropertyValue("width");
                if (!Strings.isNullOrEmpty(size)) {
                    fieldComp.setWidth(ComponentProperty.getProcessedAttrValue(size, "250px"));
                } else if (column != null) {
                    size = (String) column.getPropertyValue("width");
                    if (!Strings.isNullOrEmpty(size)) {
                        fieldComp.setWidth(ComponentProperty.getProcessedAttrValue(size, "250px"));
                    }
                }

                // Only this row counter moves inside a column, so each column's pairs start again
                // at row 0.
                layout.addComponent(fieldComp, c + 1, r);
                r++;
            }
        }
    }

    public String getBorder() {
        return border;
    }

    public void setBorder(String border) {
        this.border = border;
    }

    /**
     * Inheritance state and the per-attribute inheritance map are only stored here; the map setter
     * replaces the reference instead of copying its entries.
     */
    private InheritanceState inheritanceState;

    @Override
    public InheritanceState getInheritanceState() {
        return inheritanceState;
    }

    @Override
    public void setInheritanceState(InheritanceState inheritanceState) {
        this.inheritanceState = inheritanceState;
    }

    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();

    @Override
    public Map<String, InheritanceState> getInheritanceMap() {
        return inheritanceMap;
    }

    @Override
    public void setInheritanceMap(Map<String, InheritanceState> inheritanceMap) {
        this.inheritanceMap = inheritanceMap;
    }

    @Override
    public boolean isEditable() {
        return editable;
    }

    @Override
    public void setEditable(boolean b) {
        this.editable = b;
    }

    /**
     * Always false, so no component can be dropped into the group; its contents come only from the
     * fields model.
     */
    @Override
    public boolean canContain(Component component) {
        return false;
    }

    public String getFieldCaptionWidth() {
        return fieldCaptionWidth;
    }

    public void setFieldCaptionWidth(String fieldCaptionWidth) {
        this.fieldCaptionWidth = fieldCaptionWidth;
    }

    // attributes

    private String componentCaption;
    private String icon;
    private String css;
    private Alignment alignment = Alignment.TOP_LEFT;

    @Override
    public String getComponentCaption() {
        return componentCaption;
    }

    @Override
    public void setComponentCaption(String componentCaption) {
        this.componentCaption = componentCaption;
        // The raw caption key is stored for the getter, while the visible caption is its localized
        // text, resolved using this component's data.
        setCaption(ModelHelper.captionLocalized(componentCaption, getData()));
    }

    @Override
    public String getIconString() {
        return icon;
    }

    @Override
    public void setIconString(String icon) {
        this.icon = icon;
    }

    public String getCaptionAlignment() {
        return captionAlignment;
    }

    public void setCaptionAlignment(String captionAlignment) {
        this.captionAlignment = captionAlignment;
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
    public void setAlign(Alignment align) {
        alignment = align;
        // The value is stored and also handed to ComponentHelper to align this component within
        // its parent.
        ComponentHelper.setComponentAlignment(this, align);
    }

    private String description;

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        // Passed to Vaadin so the preview shows it, and stored so the getter returns exactly what
        // was set.
        super.setDescription(description);
        this.description = description;
    }

    private float boxExpandRatio;

    @Override
    public float getBoxExpandRatio() {
        return boxExpandRatio;
    }

    @Override
    public void setBoxExpandRatio(float boxExpandRatio) {
        this.boxExpandRatio = boxExpandRatio;
        // The ratio is applied only when the parent is an ordered layout; with any other parent,
        // or none, it is just stored.
        if (getParent() instanceof AbstractOrderedLayout) {
            ((AbstractOrderedLayout) getParent()).setExpandRatio(this, boxExpandRatio);
        }
    }

    @Override
    public String getClassQualifiedName() {
        // Returns a fixed qualified name that does not depend on this Java class's own name.
        return "com.telsaria.cuba.gui.components.FieldGroup";
    }
}
