/*
 * A grid-based form layout for the designer, built on CubaFieldGroupLayout, which stores designer
 * settings and applies a few of them to the live layout. Caption position switches inline captions
 * on or off, and the children's caption alignment is written into shared state with a LEFT
 * fallback. A list of FormColumn objects is kept alongside the grid; adding one back-links it,
 * grows the grid's column count and fires an attach event. Child placement reuses
 * LayoutPlaceHolder cells: addComponent fills the first placeholder it finds, compress moves
 * components up into empty or placeholder cells and shrinks the rows, and addComponentWithSpan
 * looks for a free cell before placing a spanning component.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.client.fieldgrouplayout.CaptionAlignment;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.components.CubaFieldGroupLayout;
import com.telsaria.studio.ui.sd.layout.components.LayoutPlaceHolder;
import com.telsaria.studio.ui.sd.layout.gui.DataAware;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.HasChildrenCaptionWidth;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.vaadin.server.SizeWithUnit;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.GridLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@DisplayName("form")
@VaadinComponent(FormLayout.class)
public class Form extends CubaFieldGroupLayout implements DataAware, GuiComponent, GuiComponent.Editable,
        GuiComponent.HasCaption, GuiComponent.HasContextHelp, GuiComponent.HasCss, GuiComponent.HasDescription,
        GuiComponent.HasIcon64, HasChildrenCaptionWidth {

    /**
     * Values for captionPosition and childrenCaptionAlignment, both of which start as LEFT.
     */
    public static final String CAPTION_LEFT = "LEFT";
    public static final String CAPTION_RIGHT = "RIGHT";
    public static final String CAPTION_TOP = "TOP";

    private String captionPosition = CAPTION_LEFT;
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
     * A width of -1 means no caption width is set. The String setter falls back to -1 in pixels
     * when parsing gives no size.
     */
    private float childrenCaptionWidth = -1;
    private Sizeable.Unit childrenCaptionWidthUnits = Sizeable.Unit.PIXELS;
    private InheritanceState inheritanceState;
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private String contextHelpText;
    private boolean contextHelpTextHtmlEnabled;
    private String css;
    private Alignment alignment = Alignment.TOP_LEFT;
    private String description;
    private float boxExpandRatio;

    /**
     * Order in this list is column order. It is kept apart from the grid, whose column count only
     * grows as columns are added.
     */
    private List<FormColumn> formColumns = new ArrayList<>();

    public String getCaptionPosition() {
        return captionPosition;
    }

    public void setCaptionPosition(String captionPosition) {
        // Only TOP turns inline captions off. LEFT, RIGHT, null or any other string keep captions
        // inline, so setCaptionPosition("TOP") calls setUseInlineCaption(false).
        setUseInlineCaption(!CAPTION_TOP.equals(captionPosition));
        this.captionPosition = captionPosition;
    }

    public String getChildrenCaptionAlignment() {
        return childrenCaptionAlignment;
    }

    public void setChildrenCaptionAlignment(String childrenCaptionAlignment) {
        this.childrenCaptionAlignment = childrenCaptionAlignment;
        CaptionAlignment alignment = CaptionAlignment.fromValue(childrenCaptionAlignment);
        // When fromValue yields null, the client state gets LEFT, while the getter still returns
        // the raw string that was passed in.
        getState().childrenCaptionAlignment = alignment != null ? alignment : CaptionAlignment.LEFT;
    }

    @Override
    public String getComponentCaption() {
        return componentCaption;
    }

    @Override
    public void setComponentCaption(String componentCaption) {
        // Only stored here; unlike FormField, no caption localization runs on the form's own
        // caption.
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
    public void setIconString(String iconString) {
        this.icon = iconString;
    }

    @Override
    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    @Override
    public void setComponentEnabled(boolean componentEnabled) {
        // Enabled, visible and editable are stored only and are not pushed onto the Vaadin layout.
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
    public void setComponentId(String s) {
        this.id = s;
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
    public boolean isComponentVisible() {
        return componentVisible;
    }

    @Override
    public void setComponentVisible(boolean visible) {
        this.componentVisible = visible;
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
    public void setInheritanceMap(Map<String, InheritanceState> map) {
        this.inheritanceMap = map;
    }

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
        // The layout is iterable over its children, and each child's caption is localized again
        // because it may depend on the form's data container. Every child must be an
        // AbstractComponent or the cast fails.
        for (Component component : this) {
            ModelHelper.setCaptionLocalized((AbstractComponent) component);
        }
    }

    @Override
    public float getChildrenCaptionWidth() {
        return childrenCaptionWidth;
    }

    @Override
    public void setChildrenCaptionWidth(String value) {
        // A string such as "120px" becomes a width of 120 in pixels. A null result resets the
        // width to the -1 default.
        SizeWithUnit size = SizeWithUnit.parseStringSize(value);
        if (size != null)
            setChildrenCaptionWidth(size.getSize(), size.getUnit());
        else
            setChildrenCaptionWidth(-1f, Sizeable.Unit.PIXELS);
    }

    @Override
    public void setChildrenCaptionWidth(float childrenCaptionWidth, Sizeable.Unit childrenCaptionWidthUnits) {
        // Both values are only stored; other code reads them through getChildrenCaptionWidth and
        // getChildrenCaptionUnits.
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
    public void setContextHelpText(String s) {
        this.contextHelpText = s;
    }

    @Override
    public boolean isContextHelpTextHtmlEnabled() {
        return contextHelpTextHtmlEnabled;
    }

    @Override
    public void setContextHelpTextHtmlEnabled(boolean b) {
        this.contextHelpTextHtmlEnabled = b;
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
        this.alignment = align;
        // Stored for getAlign, and ComponentHelper applies it to the rendered form.
        ComponentHelper.setComponentAlignment(this, align);
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        super.setDescription(description);
        this.description = description;
    }

    @Override
    public float getBoxExpandRatio() {
        return boxExpandRatio;
    }

    @Override
    public void setBoxExpandRatio(float expandRatio) {
        this.boxExpandRatio = expandRatio;
        // Only an ordered parent layout takes the ratio; otherwise it is just stored.
        if (getParent() instanceof AbstractOrderedLayout)
            ((AbstractOrderedLayout) getParent()).setExpandRatio(this, expandRatio);
    }

    public List<FormColumn> getFormColumns() {
        return formColumns;
    }

    /**
     * Appends the column, links it back to this form, and grows the grid so each listed column has
     * a grid column, never shrinking it. For example, a 1-column grid gets setColumns(2) when the
     * list reaches 2 entries. The attach event fires last, after the column is fully linked.
     */
    public void addColumn(FormColumn column) {
        formColumns.add(column);
        column.setForm(this);
        if (getColumns() < formColumns.size())
            setColumns(formColumns.size());
        fireComponentAttachEvent(column);
    }

    /**
     * Inserts at index i, and List.add throws if i is below 0 or above the list size. Existing
     * grid cells are not shifted; only the column count grows.
     */
    public void addColumn(int i, FormColumn column) {
        formColumns.add(i, column);
        column.setForm(this);
        if (getColumns() < formColumns.size())
            setColumns(formColumns.size());
        fireComponentAttachEvent(column);
    }

    public void removeColumn(FormColumn column) {
        // The detach event fires before removal, and fires even if the column is not in the list.
        // The grid's column count is left as it is.
        fireComponentDetachEvent(column);
        formColumns.remove(column);
    }

    @Override
    public void addComponent(Component c) {
        for (int i = 0; i < getColumns(); i++) {
            for (int j = 0; j < getRows(); j++) {
                if (getComponent(i, j) instanceof LayoutPlaceHolder) {
                    super.replaceComponent(getComponent(i, j), c);
                    ModelHelper.setCaptionLocalized((AbstractComponent) c);
                    return;
                }
            }
        }
        // With no placeholder left, GridLayout places the component at its cursor and adds rows as
        // needed. The caption is localized here too, just as on the placeholder path.
        super.addComponent(c);
        ModelHelper.setCaptionLocalized((AbstractComponent) c);
    }

    /**
     * Compacts each column, then counts the cells in it that are neither null nor placeholders.
     * Rows are set to the largest count, and never below 1. Example: column 0 holds A, a
     * placeholder and B, and column 1 holds C. compress(0) moves B up to row 1, the counts are 2
     * and 1, so rows becomes 2.
     */
    public void compress() {
        int maxRows = 0;
        for (int i = 0; i < getColumns(); i++) {
            compress(i);
            int rows = 0;
            for (int j = 0; j < getRows(); j++) {
                Component c = getComponent(i, j);
                if (!(c instanceof LayoutPlaceHolder) && c != null)
                    rows++;
            }
            maxRows = Math.max(maxRows, rows);
        }
        setRows(Math.max(maxRows, 1));
    }

    /**
     * Each hole, whether an empty cell or a placeholder, is filled from the next real component
     * below it, and the loop then moves on to the next row. Example: P, null, X, Y becomes X,
     * null, null, Y, then X, Y, null, null. The method returns true if any component moved.
     */
    public boolean compress(int column) {
        boolean changed = false;
        for (int row = 0; row < getRows(); row++) {
            Component c = getComponent(column, row);
            if ((c instanceof LayoutPlaceHolder || c == null)) {
                for (int row1 = row + 1; row1 < getRows(); row1++) {
                    Component c1 = getComponent(column, row1);
                    if (c1 == null || c1 instanceof LayoutPlaceHolder)
                        continue;
                    try {
                        // The component and the hole's placeholder are both removed before adding,
                        // because GridLayout rejects a component over an occupied cell.
                        removeComponent(c1);
                        if (c != null)
                            removeComponent(c);
                        addComponent(c1, column, row);
                        changed = true;
                        break;
                    } catch (GridLayout.OverlapsException e) {
                        // An overlap, such as from a component spanning rows, ends the search for
                        // this hole only; later rows are still tried.
                        break;
                    }
                }
            }
        }
        return changed;
    }

    public void addComponentWithSpan(Component component, int col, int row, int colSpan, int rowSpan) {
        // Walks down column col from row until it reaches an empty or placeholder cell, then right
        // along that row until the next free cell. Example: with 2 rows and (0,0) taken, a start
        // at (0,0) lands on (0,1).
        int nr = row;
        int nc = col;
        for (; nr < getRows(); nr++) {
            Component c = getComponent(nc, nr);
            if ((c == null || c instanceof LayoutPlaceHolder))
                break;
        }
        for (; nc < getColumns(); nc++) {
            Component c = getComponent(nc, nr);
            if ((c == null || c instanceof LayoutPlaceHolder))
                break;
        }
        int col2 = nc + (colSpan - 1);
        // Both corners are inclusive, so a span of 2 columns from column 0 ends at column 1.
        int row2 = nr + (rowSpan - 1);
        // Only rows grow to fit the span. The end column col2 must already lie within
        // getColumns(), or GridLayout rejects the area.
        if (row2 >= getRows())
            setRows(row2 + 1);
        addComponent(component, nc, nr, col2, row2);
    }

    @Override
    public String getClassQualifiedName() {
        // A fixed qualified name reported through the GuiComponent contract.
        return "com.telsaria.cuba.gui.components.Form";
    }
}
