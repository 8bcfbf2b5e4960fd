/*
 * Keeps the designer-side properties of a form element and reflects a few of them onto the
 * inherited CubaFieldGroupLayout grid. Most properties are plain fields that read back as set. The
 * caption position is stored as the layout's inline-caption flag, alignment goes through
 * ComponentHelper, and the box expand ratio is pushed to a parent ordered layout. Form columns
 * live in their own list; adding one grows the grid's column count to the list size and fires an
 * attach event. Every child gets a localized caption when it is added and again when the data
 * container changes, and compress closes gaps inside each column by moving components upward.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.components.CubaFieldGroupLayout;
import com.telsaria.studio.ui.sd.layout.gui.DataAware;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.HasChildrenCaptionWidth;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.vaadin.server.Sizeable;
import com.vaadin.server.SizeWithUnit;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Component;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.GridLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@VaadinComponent(FormLayout.class)
@DisplayName("form")
public class Form extends CubaFieldGroupLayout
        implements DataAware, GuiComponent, GuiComponent.Editable,
        GuiComponent.HasCaption, GuiComponent.HasContextHelp, GuiComponent.HasCss, GuiComponent.HasDescription,
        GuiComponent.HasIcon64, HasChildrenCaptionWidth {

    /**
     * Caption position values, compared case-sensitively: LEFT maps to inline captions and TOP to
     * captions placed above the field.
     */
    public static final String CAPTION_LEFT = "LEFT";

    public static final String CAPTION_TOP = "TOP";

    /**
     * Defaults to CAPTION_LEFT, independent of the caption position chosen through
     * setCaptionPosition.
     */
    private String childrenCaptionAlignment = CAPTION_LEFT;

    private String componentCaption;
    private boolean componentEnabled = true;
    private boolean editable = true;
    private boolean componentVisible = true;
    private String componentStyleName;
    private String icon;
    private String id;
    private UUID internalId;
    private String dataContainer;
    /**
     * The value -1 together with PIXELS means no caption width was given; the string setter falls
     * back to this pair when the text yields no size.
     */
    private float childrenCaptionWidth = -1;
    private Sizeable.Unit childrenCaptionWidthUnits = Sizeable.Unit.PIXELS;
    private InheritanceState inheritanceState;
    /**
     * Starts as an empty map, so the getter returns null only after setInheritanceMap(null). The
     * getter hands out this map itself, so callers edit it in place.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private String contextHelpText;
    private boolean contextHelpTextHtmlEnabled;
    private String css;
    private float boxExpandRatio;
    private Alignment alignment = Alignment.TOP_LEFT;

    /**
     * Column models in display order. Their count can be lower than getColumns(), because removing
     * a column never shrinks the grid.
     */
    private List<FormColumn> formColumns = new ArrayList<>();

    public String getCaptionPosition() {
        return isUseInlineCaption() ? CAPTION_LEFT : CAPTION_TOP;
    }

    /**
     * Any value other than exactly "TOP" turns inline captions on. "TOP" gives false, while null,
     * "LEFT" or "top" all give true, and getCaptionPosition then reads back LEFT.
     */
    public void setCaptionPosition(String position) {
        setUseInlineCaption(!CAPTION_TOP.equals(position));
    }

    public String getChildrenCaptionAlignment() {
        return childrenCaptionAlignment;
    }

    /**
     * The value is kept as given: CubaFieldGroupLayout is drawn by the default widgetset, which has
     * no caption alignment state to send it to.
     */
    public void setChildrenCaptionAlignment(String childrenCaptionAlignment) {
        this.childrenCaptionAlignment = childrenCaptionAlignment;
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
    public boolean isEditable() {
        return editable;
    }

    @Override
    public void setEditable(boolean editable) {
        this.editable = editable;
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
    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    @Override
    public void setComponentEnabled(boolean componentEnabled) {
        this.componentEnabled = componentEnabled;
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
    public boolean isComponentVisible() {
        return componentVisible;
    }

    @Override
    public void setComponentVisible(boolean componentVisible) {
        this.componentVisible = componentVisible;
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
     * The form is bound only through its data container: the datasource property always reads back
     * null, and setting it has no effect.
     */
    @Override
    public String getDatasource() {
        return null;
    }

    @Override
    public void setDatasource(String datasource) {
    }

    @Override
    public String getDataContainer() {
        return dataContainer;
    }

    @Override
    public void setDataContainer(String dataContainer) {
        this.dataContainer = dataContainer;
        // Changing the container re-runs caption localization on every child, so captions resolved
        // against the old container are refreshed; each child must be an AbstractComponent, or the
        // cast throws ClassCastException.
        for(Component component: this) {
            ModelHelper.setCaptionLocalized((AbstractComponent) component);
        }
    }

    @Override
    public float getChildrenCaptionWidth() {
        return childrenCaptionWidth;
    }

    public void setChildrenCaptionWidth(String width) {
        // Parses text such as "120px" into size 120 with unit PIXELS, or "30%" into 30 with
        // PERCENTAGE.
        SizeWithUnit unit = SizeWithUnit.parseStringSize(width);
        if(unit != null) {
            setChildrenCaptionWidth(unit.getSize(), unit.getUnit());
        } else {
            // A null parse result resets the pair to -1 px, the same as never having set a width.
            setChildrenCaptionWidth(-1, Sizeable.Unit.PIXELS);
        }
    }

    @Override
    public void setChildrenCaptionWidth(float childrenCaptionWidth, Sizeable.Unit childrenCaptionWidthUnits) {
        this.childrenCaptionWidth = childrenCaptionWidth;
        this.childrenCaptionWidthUnits = childrenCaptionWidthUnits;
    }

    @Override
    public Sizeable.Unit getChildrenCaptionUnits() {
        return childrenCaptionWidthUnits;
    }

    @Override
    public String getContextHelpText() {
        return contextHelpText;
    }

    @Override
    public void setContextHelpText(String contextHelpText) {
        this.contextHelpText = contextHelpText;
    }

    @Override
    public boolean isContextHelpTextHtmlEnabled() {
        return contextHelpTextHtmlEnabled;
    }

    @Override
    public void setContextHelpTextHtmlEnabled(boolean contextHelpTextHtmlEnabled) {
        this.contextHelpTextHtmlEnabled = contextHelpTextHtmlEnabled;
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
    public float getBoxExpandRatio() {
        return boxExpandRatio;
    }

    @Override
    public void setBoxExpandRatio(float boxExpandRatio) {
        this.boxExpandRatio = boxExpandRatio;

        // The ratio is always stored but applied only when the current parent is an ordered
        // layout. A form in any other container, or not yet attached, keeps the value with no
        // visible effect, and attaching it later does not re-apply the value here.
        if (getParent() instanceof AbstractOrderedLayout) {
            ((AbstractOrderedLayout) getParent()).setExpandRatio(this, boxExpandRatio);
        }
    }

    public List<FormColumn> getFormColumns() {
        return formColumns;
    }

    /**
     * Appends the column, links it back to this form, then widens the grid if the list has
     * outgrown it; for example, a 1-column grid becomes 2 columns when a second column is added.
     * The attach event fires last, so listeners see the column already in the list with its form
     * set.
     */
    public void addColumn(FormColumn column) {
        formColumns.add(column);
        column.setForm(this);
        if (getColumns() < formColumns.size()) {
            setColumns(formColumns.size());
        }
        fireComponentAttachEvent(column);
    }

    public void addColumn(int index, FormColumn column) {
        // An index outside 0..size makes ArrayList throw IndexOutOfBoundsException before anything
        // else changes; otherwise the steps match the appending overload.
        formColumns.add(index, column);
        column.setForm(this);
        if (getColumns() < formColumns.size()) {
            setColumns(formColumns.size());
        }
        fireComponentAttachEvent(column);
    }

    public void removeColumn(FormColumn column) {
        // The detach event fires while the column is still in the list. Afterwards the column is
        // dropped from the list, but the grid's column count and the column's back-reference to
        // this form stay as they were.
        fireComponentDetachEvent(column);
        formColumns.remove(column);
    }

    @Override
    public void addComponent(Component component) {
        super.addComponent(component);
        // Localizes the new child's caption after the superclass has added it, so the child must
        // be an AbstractComponent.
        ModelHelper.setCaptionLocalized((AbstractComponent) component);
    }

    /**
     * Compacts each column once, left to right; whether any column changed is not reported.
     */
    public void compress() {
        for (int col = 0; col < getColumns(); col++) {
            compress(col);
        }
    }

    /**
     * For each empty cell in column col, from top to bottom, finds the first component below it
     * and moves that component up into the cell. For example, rows [A, empty, empty, B] become [A,
     * B, empty, empty] and the method returns true. An OverlapsException, which the grid raises
     * when the target area is already taken, ends the search for that cell, and the scan goes on
     * with the next row.
     */
    public boolean compress(int col) {
        boolean hasChanges = false;
        for (int p = 0; p < getRows(); p++) {
            if (getComponent(col, p) == null) {
                for (int k = p + 1; k < getRows(); k++) {
                    Component notNullComponent = getComponent(col, k);
                    if (notNullComponent != null) {
                        try {
                            removeComponent(notNullComponent);
                            addComponent(notNullComponent, col, p);
                            hasChanges = true;
                            break;
                        } catch (GridLayout.OverlapsException e) {
                            break;
                        }
                    }

                }
            }
        }
        // True when at least one component was moved; false for a column with no gaps or with no
        // component below any gap.
        return hasChanges;
    }

    @Override
    public Alignment getAlign() {
        return alignment;
    }

    @Override
    public void setAlign(Alignment alignment) {
        this.alignment = alignment;
        // The field keeps the chosen value for the getter, and ComponentHelper applies it to the
        // rendered component.
        ComponentHelper.setComponentAlignment(this, alignment);
    }

    @Override
    public String getClassQualifiedName() {
        // A fixed class name, the same for every instance and independent of any property.
        return "com.telsaria.cuba.gui.components.Form";
    }
}
