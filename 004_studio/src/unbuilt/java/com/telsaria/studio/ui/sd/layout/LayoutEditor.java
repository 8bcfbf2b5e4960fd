/*
 * A server-side Vaadin component for the screen layout designer canvas. It keeps the designed root
 * and the selected component in shared state. On each paint it reports that component's size,
 * units, alignment, expand flags and info-bar actions to the client. Client variable changes come
 * back through changeVariables and become expand toggles, alignment or size property writes on the
 * designer, or copy, paste, cut and delete commands. Selection arrives separately through the
 * registered RPC object, which sets the active component and then calls fireSelect. Select and
 * delete listeners live in lists created on first registration.
 */
package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.ui.client.layouteditor.LayoutEditorState;
import com.telsaria.studio.ui.sd.layout.gui.ActionsNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.FixedUndefinedHeight;
import com.telsaria.studio.ui.sd.layout.gui.FixedUndefinedWidth;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.InternalPart;
import com.telsaria.studio.ui.sd.layout.gui.impl.FieldGroup;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridRow;
import com.telsaria.studio.ui.sd.layout.gui.impl.Layout;
import com.telsaria.studio.ui.sd.layout.gui.impl.RelatedEntities;
import com.telsaria.studio.ui.sd.layout.gui.impl.Table;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.vaadin.server.PaintException;
import com.vaadin.server.PaintTarget;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.AbstractSplitPanel;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Layout.AlignmentHandler;
import com.vaadin.ui.LegacyComponent;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.VerticalLayout;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Компонент редактора дизайна.
 */

public class LayoutEditor extends AbstractComponent
        implements ScreenLayoutDesigner.VisibilityChangeListener, LegacyComponent {
    /**
     * The container whose components are being designed; paintContent copies it into shared state
     * on every paint.
     */
    private HasComponents root;
    /**
     * Used to write component properties, reach the editor tools and show notifications; the
     * constructor registers this editor as its visibility listener.
     */
    private ScreenLayoutDesigner designer;
    /**
     * Pixel sizes of the selected component as the client last reported them; changeVariables
     * updates them only while a component is active, and nothing resets them when the selection
     * changes.
     */
    private int activeComponentWidth, activeComponentHeight;
    /**
     * Absolute snapping positions sent by the client; they are stored whether or not a component
     * is active.
     */
    private int absSnappingTop, absSnappingLeft;
    /**
     * Set on each selection and by info-bar actions; while false, paintContent tells the client to
     * hide the info bar.
     */
    private boolean showProperties;

    public static final String CLASSNAME = "v-editorcanvas";

    public static final float SIZE_UNDEFINED = -1;

    /**
     * Keys of client variables read in changeVariables; the two pixel-size keys are read only
     * while a component is active, and the snapping keys are read in every call.
     */
    public static final String VAR_ACTIVE_COMPONENT_WIDTH_PIXELS = "ac-w";
    public static final String VAR_ACTIVE_COMPONENT_HEIGHT_PIXELS = "ac-h";
    public static final String VAR_ABS_LEFT_SNAPPING_POS = "snap-left";
    public static final String VAR_ABS_TOP_SNAPPING_POS = "snap-top";

    public static final String ATTR_MOVABLE = "mv";
    /**
     * Determine that infobar not be shown
     */
    public static final String DISABLE_INFOBAR = "di";

    /**
     * Both listener lists stay null until the first listener of their kind is added, so every fire
     * method checks for null first.
     */
    private List<ComponentSelectListener> selectListeners;
    private List<ComponentDeleteListener> deleteListeners;

    /**
     * The RPC object is registered here so that client selections and info-bar clicks reach this
     * editor and the same designer.
     */
    public LayoutEditor(HasComponents root, ScreenLayoutDesigner designer) {
        this.root = root;
        this.designer = designer;
        designer.addListener(this);
        registerRpc(new LayoutEditorServerRpcImpl(this, designer));
    }

    /**
     * Both overrides narrow the shared state to LayoutEditorState; getState() also marks the
     * component dirty, while getState(false) only reads it.
     */
    @Override
    protected LayoutEditorState getState() {
        return (LayoutEditorState) super.getState();
    }
    @Override
    protected LayoutEditorState getState(boolean markAsDirty) {
        return (LayoutEditorState) super.getState(markAsDirty);
    }

    /**
     * Compares by reference, so passing the current root again does not trigger a repaint.
     */
    public void setRoot(ComponentContainer root) {
        if (this.root != root) {
            this.root = root;
            markAsDirty();
        }
    }

    public HasComponents getRoot() {
        return root;
    }

    /**
     * The selection is held in shared state as a connector and cast back here; it reads with
     * getState(false) so a plain read never marks the component dirty.
     */
    public Component getActiveComponent() {
        return (Component) getState(false).activeComponent;
    }

    /**
     * The current value is read without marking dirty first, so only a real change goes through
     * getState() and schedules a state update.
     */
    public void setActiveComponent(Component activeComponent) {
        if (getActiveComponent() != activeComponent) {
            getState().activeComponent = activeComponent;
        }
    }

    public int getActiveComponentWidth() {
        return activeComponentWidth;
    }

    public int getActiveComponentHeight() {
        return activeComponentHeight;
    }

    @Override
    public void paintContent(PaintTarget target) throws PaintException {
        getState().root = root;

        Component activeComponent = getActiveComponent();
        if (activeComponent != null) {

            // Runs before the attributes are written, so the info-bar list always belongs to the
            // component being painted.
            initInfoBarComponents(activeComponent);

            target.addAttribute(VAR_WIDTH, activeComponent.getWidth());
            target.addAttribute(VAR_WIDTH_UNITS, activeComponent.getWidthUnits().getSymbol());
            target.addAttribute(VAR_HEIGHT, activeComponent.getHeight());
            target.addAttribute(VAR_HEIGHT_UNITS, activeComponent.getHeightUnits().getSymbol());

            // Alignment is sent only when the parent can report it; the bitmask form is the same
            // one changeVariables compares against.
            if (activeComponent.getParent() instanceof AlignmentHandler) {
                HasComponents parent = activeComponent.getParent();
                // grid может не задавать area, тогда мы не можем определить
                // alignment компонента. Проверяем именно в этом случае и не
                // шлем подобный алигмент
                if (!(parent instanceof GridLayout)
                    || ((GridLayout)parent).getComponentArea(activeComponent) != null) {
                    target.addAttribute(VAR_ALIGN, ((AlignmentHandler) activeComponent.getParent())
                            .getComponentAlignment(activeComponent).getBitMask());
                }
            }

            // Expand flags depend on the parent type. In a HorizontalLayout, horizontal expand
            // needs width 100% and an expand ratio of exactly 1, while vertical expand needs only
            // height 100%. For example, width 100% with ratio 0.5 sends exh false.
            HasComponents parent = activeComponent.getParent();
            if (parent instanceof HorizontalLayout) {
                boolean expRatio1 = ((HorizontalLayout) parent).getExpandRatio(activeComponent) == 1.0F;
                boolean h100 = activeComponent.getHeight() == 100 && activeComponent.getHeightUnits() == Sizeable.Unit.PERCENTAGE;
                boolean w100 = activeComponent.getWidth() == 100 && activeComponent.getWidthUnits() == Sizeable.Unit.PERCENTAGE;

                target.addAttribute(VAR_EXPAND_VERT, h100);
                target.addAttribute(VAR_EXPAND_HORIZ, w100 && expRatio1);
            } else if (parent instanceof VerticalLayout) {
                boolean expRatio1 = ((VerticalLayout) parent).getExpandRatio(activeComponent) == 1.0F;
                boolean h100 = activeComponent.getHeight() == 100 && activeComponent.getHeightUnits() == Sizeable.Unit.PERCENTAGE;
                boolean w100 = activeComponent.getWidth() == 100 && activeComponent.getWidthUnits() == Sizeable.Unit.PERCENTAGE;

                target.addAttribute(VAR_EXPAND_HORIZ, w100);
                target.addAttribute(VAR_EXPAND_VERT, h100 && expRatio1);
            } else if (parent instanceof GridLayout && !(activeComponent instanceof GridRow)) {
                boolean hasFullSizeRow = rowIsExpanded((GridLayout) parent, activeComponent);
                boolean hasFullSizeColumn = columnIsExpanded((GridLayout) parent, activeComponent);

                boolean h100 = activeComponent.getHeight() == 100 && activeComponent.getHeightUnits() == Sizeable.Unit.PERCENTAGE;
                boolean w100 = activeComponent.getWidth() == 100 && activeComponent.getWidthUnits() == Sizeable.Unit.PERCENTAGE;

                target.addAttribute(VAR_EXPAND_HORIZ, w100 && hasFullSizeColumn);
                target.addAttribute(VAR_EXPAND_VERT, h100 && hasFullSizeRow);
            } else if (parent instanceof Panel
                    || parent instanceof AbstractSplitPanel
                    || parent instanceof TabSheet) {

                // For these single-content containers, the flags reflect only whether the size is
                // 100%. Parents of any other type get no expand attributes at all.
                boolean h100 = activeComponent.getHeight() == 100 && activeComponent.getHeightUnits() == Sizeable.Unit.PERCENTAGE;
                boolean w100 = activeComponent.getWidth() == 100 && activeComponent.getWidthUnits() == Sizeable.Unit.PERCENTAGE;

                target.addAttribute(VAR_EXPAND_HORIZ, w100);
                target.addAttribute(VAR_EXPAND_VERT, h100);
            }

            // The info bar is suppressed when properties are hidden, for internal parts and Layout
            // instances, and for any component whose parent is a Panel.
            if (!showProperties
                    || activeComponent instanceof InternalPart
                    || activeComponent instanceof Layout
                    || activeComponent.getParent() instanceof Panel) {
                target.addAttribute(DISABLE_INFOBAR, true);
            }
        }
    }

    /**
     * The list is cleared first so actions from the previous selection never carry over. Each
     * matching type adds one entry, so a component that matches several checks gets several
     * buttons. These ids must match the strings tested in
     * LayoutEditorServerRpcImpl.infoBarActionPerformed.
     */
    private void initInfoBarComponents(Component activeComponent) {
        getState().infoBarActions.clear();

        if (activeComponent instanceof GuiComponent.ActionsHolder
                && !(activeComponent instanceof ActionsNotSupported)) {
            LayoutEditorState.ActionInfo actionInfo = new LayoutEditorState.ActionInfo();
            actionInfo.id = "openActionEditor";
            actionInfo.icon = "img/canvas/quick-action-a.png";
            actionInfo.description = "Open action editor";
            getState().infoBarActions.add(actionInfo);
        }

        if (activeComponent instanceof Table) {
            LayoutEditorState.ActionInfo actionInfo = new LayoutEditorState.ActionInfo();
            actionInfo.id = "openTableColumnsEditor";
            actionInfo.icon = "img/canvas/quick-action-c.png";
            actionInfo.description = "Open table columns editor";
            getState().infoBarActions.add(actionInfo);
        }

        if (activeComponent instanceof FieldGroup) {
            LayoutEditorState.ActionInfo actionInfo = new LayoutEditorState.ActionInfo();
            actionInfo.id = "openFieldGroupFieldsEditor";
            actionInfo.icon = "img/canvas/quick-action-f.png";
            actionInfo.description = "Open fields editor";
            getState().infoBarActions.add(actionInfo);
        }

        if (activeComponent instanceof RelatedEntities) {
            LayoutEditorState.ActionInfo actionInfo = new LayoutEditorState.ActionInfo();
            actionInfo.id = "openPropertyEditor";
            actionInfo.icon = "img/canvas/quick-action-p.png";
            actionInfo.description = "Open property editor";
            getState().infoBarActions.add(actionInfo);
        }
    }

    /**
     * Does nothing without a selection; the clipboard itself is managed by the component hierarchy
     * from the editor tools.
     */
    private void fireCopy() {
        Component activeComponent = getActiveComponent();
        if (activeComponent != null) {
            designer.getEditorTools().getComponentHierarchy().copyComponentToClipboard(activeComponent);
        }
    }

    /**
     * The selected component is passed as the paste target; the hierarchy decides where the pasted
     * component goes relative to it.
     */
    private void firePaste() {
        Component activeComponent = getActiveComponent();
        if (activeComponent != null) {
            designer.getEditorTools().getComponentHierarchy().pasteComponentFromClipboard(activeComponent);
        }
    }

    /**
     * Copies to the clipboard before notifying delete listeners, so the clipboard is filled before
     * any listener acts on the component.
     */
    private void fireCut() {
        Component activeComponent = getActiveComponent();
        if (activeComponent != null) {
            designer.getEditorTools().getComponentHierarchy().copyComponentToClipboard(activeComponent);
            fireDelete();
        }
    }

    //------------------------------------------------------------------------
    //        Changes variables
    //------------------------------------------------------------------------
    public final static String VAR_ACTIVE_COMPONENT = "ac";
    // alignment
    public static final String VAR_ALIGN = "al";
    // size
    public static final String VAR_WIDTH = "w";
    /**
     * Paint attribute and variable keys for width and height with their unit symbols; units travel
     * as Sizeable.Unit symbols and are parsed back with getUnitFromSymbol.
     */
    public static final String VAR_WIDTH_UNITS = "wu";
    public static final String VAR_HEIGHT = "h";
    public static final String VAR_HEIGHT_UNITS = "hu";
    // expand
    public static final String VAR_EXPAND_VERT = "exv";
    public static final String VAR_EXPAND_HORIZ = "exh";
    public static final String VAR_LEFT = "l";
    public static final String VAR_LEFT_UNIT = "lu";
    public static final String VAR_RIGHT = "r";
    public static final String VAR_RIGHT_UNIT = "ru";
    public static final String VAR_TOP = "t";
    public static final String VAR_TOP_UNIT = "tu";
    public static final String VAR_BOTTOM = "b";
    public static final String VAR_BOTTOM_UNIT = "bu";

    /**
     * Command keys: changeVariables acts on the first one present, in the order delete, copy,
     * paste, cut, and then returns, so no expand, alignment or size change in the same batch is
     * applied.
     */
    public static final String VAR_DELETE = "del";
    public static final String VAR_COPY = "copy";
    public static final String VAR_PASTE = "paste";
    public static final String VAR_CUT = "cut";

    @Override
    public void changeVariables(Object source, Map variables) {

        if (variables.containsKey(VAR_ABS_LEFT_SNAPPING_POS)) {
            // размер изменяется независимо от активного компонента
            this.absSnappingLeft = Integer.parseInt(variables.get(VAR_ABS_LEFT_SNAPPING_POS).toString());
            // Only the left key is tested; the top value is parsed in the same step.
            this.absSnappingTop = Integer.parseInt(variables.get(VAR_ABS_TOP_SNAPPING_POS).toString());
        }

        Component activeComponent = getActiveComponent();
        if (activeComponent != null) {
            Component selected = (Component) getState().activeComponent;
            // When the selection sits inside a CustomComponent other than RootComponent, every
            // following edit applies to that wrapper instead. Only the local variable changes, not
            // the selection held in state; markAsDirty makes the client repaint.
            if (selected.getParent() instanceof CustomComponent && !(selected.getParent() instanceof RootComponent)) {
                selected = selected.getParent();
                activeComponent = selected;
                markAsDirty();
            }
        }

        if (activeComponent != null) {
            if(variables.containsKey(VAR_ACTIVE_COMPONENT_WIDTH_PIXELS)) {
                activeComponentWidth = Integer.parseInt(variables.get(VAR_ACTIVE_COMPONENT_WIDTH_PIXELS).toString());
            }
            if(variables.containsKey(VAR_ACTIVE_COMPONENT_HEIGHT_PIXELS)) {
                activeComponentHeight = Integer.parseInt(variables.get(VAR_ACTIVE_COMPONENT_HEIGHT_PIXELS).toString());
            }

            HasComponents parent;
            if (variables.containsKey(VAR_DELETE)) {
                fireDelete();
                return;
            } else if (variables.containsKey(VAR_COPY)) {
                fireCopy();
                return;
            } else if (variables.containsKey(VAR_PASTE)) {
                firePaste();
                return;
            } else if (variables.containsKey(VAR_CUT)) {
                fireCut();
                return;
            } else {
                parent = activeComponent.getParent();
            }

            // expand horizontally & vertically
            if (variables.containsKey(VAR_EXPAND_VERT)) {
                handleExpandVert(activeComponent, parent);
            }

            if (variables.containsKey(VAR_EXPAND_HORIZ)) {
                handleExpandHoriz(activeComponent, parent);
            }

            // alignment
            if (parent instanceof AlignmentHandler && variables.containsKey(VAR_ALIGN)) {
                // The alignment property is written as a string only when the new bitmask differs
                // from the parent's current alignment, which avoids redundant designer writes.
                int algnValue = (Integer) variables.get(VAR_ALIGN);
                if (algnValue != ((AlignmentHandler)parent).getComponentAlignment(activeComponent).getBitMask()) {
                    designer.setComponentProperty(activeComponent, GuiComponentProperties.ALIGNMENT,
                    String.valueOf(algnValue));
                }
            }

            // width
            if (variables.containsKey(VAR_WIDTH)) {
                // Both value and unit are compared. For example, 200 px sent for a component that
                // is currently 100% differs in both and is applied; 100% sent again is skipped.
                float f = (Float) variables.get(VAR_WIDTH);
                Sizeable.Unit unit = Sizeable.Unit.getUnitFromSymbol((String) variables.get(VAR_WIDTH_UNITS));
                // если размеры не изменились, то нет смысла проталкивать
                if (f != activeComponent.getWidth() || unit != activeComponent.getWidthUnits()) {
                    ComponentProperty prop;
                    prop = GuiComponentProperties.WIDTH;
                    SizeValue value = new SizeValue(f, unit);
                    // manually sync with ui
                    activeComponent.setWidth(value.getSize(), value.getSizeUnits());
                    designer.setComponentProperty(activeComponent, prop, value);
                }
            }
            // height
            if (variables.containsKey(VAR_HEIGHT)) {
                // Works the same way as width: nothing is written unless the value or the unit
                // changes.
                float f = (Float) variables.get(VAR_HEIGHT);
                Sizeable.Unit unit = Sizeable.Unit.getUnitFromSymbol((String) variables.get(VAR_HEIGHT_UNITS));
                // если размеры не изменились, то нет смысла проталкивать
                if (f != activeComponent.getHeight() || unit != activeComponent.getHeightUnits()) {
                    ComponentProperty prop;
                    prop = GuiComponentProperties.HEIGHT;
                    Object defaultValue = new SizeValue(activeComponent.getHeight(), activeComponent.getHeightUnits());
                    SizeValue value = new SizeValue(f, unit);
                    // manually sync with ui
                    activeComponent.setHeight(value.getSize(), value.getSizeUnits());
                    designer.setComponentProperty(activeComponent, prop, value);
                }
            }
        }
    }

    /**
     * Handle 100% horizontal expand (width=100%) of component
     */
    protected void handleExpandHoriz(Component component, Component parent) {
        // markAsDirty comes first so the client repaints even when only a notification is shown or
        // the parent type matches no branch. Each branch toggles: a component at 100% goes back to
        // undefined (or to its own default), otherwise it becomes 100%.
        markAsDirty();

        SizeValue curSize = new SizeValue(component.getWidth(), component.getWidthUnits());

        // Checked before the parent type: a component that provides its own undefined width gets
        // that value back, not SIZE_UNDEFINED.
        if (SizeValue.SIZE_100.equals(curSize) && component instanceof FixedUndefinedWidth) {
            // microlayout cases: set default width
            designer.setComponentProperty(component, GuiComponentProperties.WIDTH,
                    ((FixedUndefinedWidth) component).getUndefinedWidth());

        } else if (parent instanceof VerticalLayout) {

            if (SizeValue.SIZE_100.equals(curSize)) {
                // already set
                designer.setComponentProperty(component, GuiComponentProperties.WIDTH,
                        SizeValue.SIZE_UNDEFINED);
            } else {
                // Width 100% is refused when the parent width is undefined; Vaadin reports an
                // undefined size as a negative number.
                if (parent.getWidth() >= 0) {
                    // its OK
                    designer.setComponentProperty(component, GuiComponentProperties.WIDTH, SizeValue.SIZE_100);
                } else {
                    designer.getApp().showNotification("Can not set width 100% because parent component('"
                            + getComponentName(parent) + "') with undefined width");
                }
            }
        } else if (parent instanceof HorizontalLayout) {

            HorizontalLayout horizontalLayout = ((HorizontalLayout) parent);
            // Here "on" means both an expand ratio of 1 and width 100%. For example, width 100%
            // with ratio 0 counts as off, so the else branch sets ratio 1 and writes 100% again.
            if (horizontalLayout.getExpandRatio(component) == 1.0 && SizeValue.SIZE_100.equals(curSize)) {
                // already set, remove it
                horizontalLayout.setExpandRatio(component, 0);
                designer.setComponentProperty(component, GuiComponentProperties.WIDTH, SizeValue.SIZE_UNDEFINED);
            } else {
                if (parent.getWidth() >= 0) {
                    // its OK
                    horizontalLayout.setExpandRatio(component, 1);
                    designer.setComponentProperty(component, GuiComponentProperties.WIDTH, SizeValue.SIZE_100);
                } else {
                    designer.getApp().showNotification("Can not set width 100% because parent component('"
                            + getComponentName(parent) + "') with undefined width");
                }
            }
        } else if (parent instanceof GridLayout) {
            GridLayout gridLayout = ((GridLayout) parent);
            GridLayout.Area area = gridLayout.getComponentArea(component);
            // A component that spans several columns only toggles its width. The column's expand
            // ratio is managed only for single-column components.
            if (area.getColumn1() != area.getColumn2()) {
                if (SizeValue.SIZE_100.equals(curSize)) {
                    designer.setComponentProperty(component, GuiComponentProperties.WIDTH,
                            SizeValue.SIZE_UNDEFINED);
                } else {
                    // its OK
                    designer.setComponentProperty(component, GuiComponentProperties.WIDTH, SizeValue.SIZE_100);
                }
            } else {

                if (SizeValue.SIZE_100.equals(curSize)) {
                    designer.setComponentProperty(component, GuiComponentProperties.WIDTH,
                            SizeValue.SIZE_UNDEFINED);
                    int columnIndex = area.getColumn1();
                    // The column ratio is cleared only if it is exactly 1 and no component in that
                    // column still reports 100% width, so an expanded neighbour keeps its column
                    // expanded.
                    if (gridLayout.getColumnExpandRatio(columnIndex) == 1.0 &&
                            !columnHasFullWidthComponents(gridLayout, columnIndex)) {
                        // remove expand ratio
                        gridLayout.setColumnExpandRatio(columnIndex, 0);
                    }
                } else {
                    if (parent.getWidth() >= 0) {
                        // its OK
                        designer.setComponentProperty(component, GuiComponentProperties.WIDTH, SizeValue.SIZE_100);

                        int columnIndex = area.getColumn1();
                        // The ratio is raised only from 0, so a column ratio set elsewhere, such
                        // as 0.5, is kept.
                        if (gridLayout.getColumnExpandRatio(columnIndex) == 0) {
                            gridLayout.setColumnExpandRatio(columnIndex, 1);
                        }
                    } else {
                        designer.getApp().showNotification("Can not set width 100% because parent component('"
                                + getComponentName(parent) + "') with undefined width");
                    }
                }
            }
        } else if (parent instanceof Panel) {

            // Panel, split panel and tab sheet children toggle without checking the parent's size.
            if (SizeValue.SIZE_100.equals(curSize)) {
                designer.setComponentProperty(component, GuiComponentProperties.WIDTH,
                        SizeValue.SIZE_UNDEFINED);
            } else {
                // its OK
                designer.setComponentProperty(component, GuiComponentProperties.WIDTH, SizeValue.SIZE_100);
            }
        } else if (parent instanceof AbstractSplitPanel) {

            if (SizeValue.SIZE_100.equals(curSize)) {
                designer.setComponentProperty(component, GuiComponentProperties.WIDTH,
                        SizeValue.SIZE_UNDEFINED);
            } else {
                // its OK
                designer.setComponentProperty(component, GuiComponentProperties.WIDTH, SizeValue.SIZE_100);
            }
        } else if (parent instanceof TabSheet) {

            if (SizeValue.SIZE_100.equals(curSize)) {
                designer.setComponentProperty(component, GuiComponentProperties.WIDTH,
                        SizeValue.SIZE_UNDEFINED);
            } else {
                // its OK
                designer.setComponentProperty(component, GuiComponentProperties.WIDTH, SizeValue.SIZE_100);
            }
        }
    }


    /**
     * Handle 100% vertical expand (height=100%) of component
     */
    protected void handleExpandVert(Component component, Component parent) {
        // The vertical counterpart of handleExpandHoriz, with the same branch order and the same
        // toggle rule applied to height and rows.
        markAsDirty();

        SizeValue curSize = new SizeValue(component.getHeight(), component.getHeightUnits());

        if (SizeValue.SIZE_100.equals(curSize) && component instanceof FixedUndefinedHeight) {
            // microlayout cases: set default height
            designer.setComponentProperty(component, GuiComponentProperties.HEIGHT,
                    ((FixedUndefinedHeight) component).getUndefinedHeight());

        } else if (parent instanceof VerticalLayout || parent instanceof HorizontalLayout) {

            // Only VerticalLayout uses an expand ratio here. For a HorizontalLayout child, height
            // 100% alone counts as on; for example, such a child at 100% is reset to undefined.
            if (SizeValue.SIZE_100.equals(curSize) && (!(parent instanceof VerticalLayout)
                    || ((VerticalLayout) parent).getExpandRatio(component) == 1.0)) {
                // already set
                if (parent instanceof VerticalLayout) {
                    ((VerticalLayout) parent).setExpandRatio(component, 0);
                }
                designer.setComponentProperty(component, GuiComponentProperties.HEIGHT,
                        SizeValue.SIZE_UNDEFINED);
            } else {
                // Height 100% is refused under a parent with undefined height, in both ordered
                // layout types.
                if (parent.getHeight() >= 0) {
                    // its OK
                    if (parent instanceof VerticalLayout) {
                        ((VerticalLayout) parent).setExpandRatio(component, 1);
                    }
                    designer.setComponentProperty(component, GuiComponentProperties.HEIGHT, SizeValue.SIZE_100);
                } else {
                    designer.getApp().showNotification("Can not set height 100% because parent component('"
                            + getComponentName(parent) + "') with undefined height");
                }
            }
        } else if (parent instanceof GridLayout) {
            GridLayout gridLayout = ((GridLayout) parent);
            GridLayout.Area area = gridLayout.getComponentArea(component);
            // Components spanning several rows toggle height only; single-row components also
            // manage their row's expand ratio.
            if (area.getRow1() != area.getRow2()) {
                if (SizeValue.SIZE_100.equals(curSize)) {
                    designer.setComponentProperty(component, GuiComponentProperties.HEIGHT,
                            SizeValue.SIZE_UNDEFINED);
                } else {
                    // its OK
                    designer.setComponentProperty(component, GuiComponentProperties.HEIGHT, SizeValue.SIZE_100);
                }
            } else {

                if (SizeValue.SIZE_100.equals(curSize)) {
                    designer.setComponentProperty(component, GuiComponentProperties.HEIGHT,
                            SizeValue.SIZE_UNDEFINED);
                    int rowIndex = area.getRow1();
                    // The row ratio is cleared only when it is exactly 1 and no component in that
                    // row still reports 100% height.
                    if (gridLayout.getRowExpandRatio(rowIndex) == 1.0 &&
                            !rowHasFullHeightComponents(gridLayout, rowIndex)) {
                        // remove expand ratio
                        gridLayout.setRowExpandRatio(rowIndex, 0);
                    }
                } else {
                    if (parent.getHeight() >= 0) {
                        // its OK
                        designer.setComponentProperty(component, GuiComponentProperties.HEIGHT, SizeValue.SIZE_100);

                        int rowIndex = area.getRow1();
                        // As with columns, only a ratio of 0 is raised to 1; any other value is
                        // left alone.
                        if (gridLayout.getRowExpandRatio(rowIndex) == 0) {
                            gridLayout.setRowExpandRatio(rowIndex, 1);
                        }
                    } else {
                        designer.getApp().showNotification("Can not set height 100% because parent component('"
                                + getComponentName(parent) + "') with undefined height");
                    }
                }
            }
        } else if (parent instanceof Panel) {

            // These single-content containers toggle height with no parent-size check.
            if (SizeValue.SIZE_100.equals(curSize)) {
                designer.setComponentProperty(component, GuiComponentProperties.HEIGHT,
                        SizeValue.SIZE_UNDEFINED);
            } else {
                // its OK
                designer.setComponentProperty(component, GuiComponentProperties.HEIGHT, SizeValue.SIZE_100);
            }
        } else if (parent instanceof AbstractSplitPanel) {

            if (SizeValue.SIZE_100.equals(curSize)) {
                designer.setComponentProperty(component, GuiComponentProperties.HEIGHT,
                        SizeValue.SIZE_UNDEFINED);
            } else {
                // its OK
                designer.setComponentProperty(component, GuiComponentProperties.HEIGHT, SizeValue.SIZE_100);
            }
        } else if (parent instanceof TabSheet) {

            if (SizeValue.SIZE_100.equals(curSize)) {
                designer.setComponentProperty(component, GuiComponentProperties.HEIGHT,
                        SizeValue.SIZE_UNDEFINED);
            } else {
                // its OK
                designer.setComponentProperty(component, GuiComponentProperties.HEIGHT, SizeValue.SIZE_100);
            }
        }
    }

    /**
     * Builds the name used in notifications: the component id if it is set and not blank,
     * otherwise the simple name given by ComponentModelMapper.
     */
    private String getComponentName(Component component) {
        if (component instanceof Identifiable
                && StringUtils.isNotBlank(((Identifiable) component).getComponentId())) {
            return ((Identifiable) component).getComponentId();
        } else {
            return ComponentModelMapper.getComponentSimpleName(component);
        }
    }

    /**
     * Scans every column of the given row and stops at the first component that is exactly 100%
     * high in percentage units; empty cells are skipped.
     */
    private boolean rowHasFullHeightComponents(GridLayout grid, int index) {
        boolean hasFullSize = false;
        for (int i = 0; i < grid.getColumns(); i++) {
            Component componentOnGrid = grid.getComponent(i, index);
            if (componentOnGrid != null && componentOnGrid.getHeight() == 100
                    && componentOnGrid.getHeightUnits() == Sizeable.Unit.PERCENTAGE) {
                hasFullSize = true;
                break;
            }
        }
        return hasFullSize;
    }

    /**
     * Check if the row is expanded (has 100% size)
     */
    private boolean rowIsExpanded(GridLayout gridLayout, Component component) {
        GridLayout.Area area = gridLayout.getComponentArea(component);
        if (area.getRow1() != area.getRow2()) {
            return false;
        }

        return gridLayout.getRowExpandRatio(area.getRow1()) == 1.0f;
    }

    /**
     * Check if the column is expanded (has 100% size)
     */
    private boolean columnIsExpanded(GridLayout gridLayout, Component component) {
        GridLayout.Area area = gridLayout.getComponentArea(component);
        if (area.getColumn1() != area.getColumn2()) {
            return false;
        }

        return gridLayout.getColumnExpandRatio(area.getColumn1()) == 1.0f;
    }

    /**
     * Scans every row of the given column and stops at the first component that is exactly 100%
     * wide.
     */
    private boolean columnHasFullWidthComponents(GridLayout gridLayout, int index) {
        boolean hasFullSize = false;
        for (int i = 0; i < gridLayout.getRows(); i++) {
            Component componentOnGrid = gridLayout.getComponent(index, i);
            if (componentOnGrid != null && componentOnGrid.getWidth() == 100
                    && componentOnGrid.getWidthUnits() == Sizeable.Unit.PERCENTAGE) {
                hasFullSize = true;
                break;
            }
        }
        return hasFullSize;
    }

    /**
     * Adding the same listener twice stores it twice, so it is then notified twice per selection.
     */
    public void addListener(ComponentSelectListener listener) {
        if (selectListeners == null)
            selectListeners = new LinkedList<ComponentSelectListener>();

        selectListeners.add(listener);
    }

    /**
     * A null listener, or a call made before any listener was added, is ignored.
     */
    public void removeListener(ComponentSelectListener listener) {
        if (listener != null && selectListeners != null)
            selectListeners.remove(listener);
    }

    /**
     * Called by the RPC handler after the selection changes; each listener gets the current active
     * component, which may be null if the connector id did not resolve.
     */
    final void fireSelect() {
        if (selectListeners != null) {
            Component component = getActiveComponent();
            for (ComponentSelectListener listener : selectListeners) {
                listener.componentSelect(component);
            }
        }
    }

    /**
     * Resets the active component when the editor is hidden.
     */
    @Override
    public void visibilityChanged(boolean visible) {
        // Only hiding clears the selection, and no select listener is told about the reset;
        // showing the editor again does not restore it.
        if (!visible) {
            setActiveComponent(null);
        }
    }

    /**
     * Turning this on opens the properties tab; turning it off closes nothing and only disables
     * the info bar at the next paint.
     */
    public void setShowProperties(boolean showProperties) {
        this.showProperties = showProperties;
        updateVisibleProperties();
    }

    private void updateVisibleProperties() {
        if (showProperties) {
            // Editor tools may not exist yet, in which case opening the tab is skipped.
            EditorTools editorTools = designer.getEditorTools();
            if (editorTools != null) {
                editorTools.openPropertiesTab();
            }
        }
    }

    /**
     * Created on first use like the select list; duplicate registrations are kept.
     */
    public void addListener(ComponentDeleteListener listener) {
        if (deleteListeners == null)
            deleteListeners = new LinkedList<ComponentDeleteListener>();

        deleteListeners.add(listener);
    }

    /**
     * Removal itself is left to the listeners; they receive the active component, and this method
     * does not clear the selection.
     */
    private void fireDelete() {
        if (deleteListeners != null) {
            Component component = getActiveComponent();
            for (ComponentDeleteListener listener : deleteListeners) {
                listener.componentDelete(component);
            }
        }
    }
}
