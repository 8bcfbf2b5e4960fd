/*
 * Server side of a layout designer canvas that tracks one active component and lets the client
 * edit it. paintContent sends the active component's size, alignment bitmask and expand flags as
 * attributes and rebuilds the info bar actions in shared state. changeVariables reads the client's
 * replies and turns them into clipboard actions, deletion or property changes on the designer.
 * Every property change goes through setComponentProperty, which runs the designer call inside an
 * IntelliJ read action. Selection arrives through the registered RPC object, which sets the active
 * component and then calls fireSelect; select, delete and selected-component listeners live in
 * lists created on first add.
 */
package com.telsaria.studio.ui.sd.layout;

import com.google.common.collect.ImmutableSet;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.ui.client.layouteditor.LayoutEditorState;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.InternalPart;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridRow;
import com.telsaria.studio.ui.sd.layout.gui.impl.Layout;
import com.telsaria.studio.ui.sd.layout.gui.impl.Tab;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioComponent;
import com.telsaria.studio.ui.sd.layout.model.ComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.InfoBarObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.intellij.openapi.application.ApplicationManager;
import com.vaadin.server.PaintException;
import com.vaadin.server.PaintTarget;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractSplitPanel;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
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
import java.util.Objects;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;

import static com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties.ALIGNMENT;
import static com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties.HEIGHT;
import static com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties.STUDIO_COMPONENT_INFO_BAR_ALIGN;
import static com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties.WIDTH;
import static com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue.SIZE_100;

public class LayoutEditor extends LayoutEditorComponent implements LayoutDesigner.VisibilityChangeListener, LegacyComponent {


    /**
     * Built once when the class loads, keeping only the InfoBarObjectComponentProperty entries in
     * the order getProperties returns them; paintContent and the RPC object both look actions up
     * here.
     */
    static final List<InfoBarObjectComponentProperty> INFO_BAR_ACTIONS = StreamEx.of(ComponentProperties.getProperties())
            .select(InfoBarObjectComponentProperty.class)
            .toList();
    /**
     * The same -1 that Vaadin uses for an undefined width or height.
     */
    public static final float SIZE_UNDEFINED = -1.0f;
    /**
     * Short keys shared with the client: paintContent writes the size, alignment and expand keys
     * as attributes, and changeVariables reads them back.
     */
    public static final String VAR_WIDTH = "w";
    public static final String VAR_WIDTH_UNITS = "wu";
    public static final String VAR_HEIGHT = "h";
    public static final String VAR_HEIGHT_UNITS = "hu";
    public static final String VAR_ALIGN = "al";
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
     * For these action keys only their presence is checked; their values are never read.
     */
    public static final String VAR_DELETE = "del";
    public static final String VAR_COPY = "copy";
    public static final String VAR_PASTE = "paste";
    public static final String VAR_CUT = "cut";
    public static final String ATTR_MOVABLE = "mv";
    public static final String DISABLE_INFOBAR = "di";

    public static final String CLASSNAME = "v-editorcanvas";

    /**
     * Copied into the shared state on every paint, so a change reaches the client only with the
     * next paint.
     */
    private HasComponents root;
    /**
     * Package-private so the RPC object can reach the project, screen, code navigator and property
     * setter.
     */
    LayoutDesigner designer;

    /**
     * Null until the first addListener of the matching type; every fire and remove method checks
     * for null first.
     */
    private List<ComponentSelectListener> selectListeners;

    private List<ComponentDeleteListener> deleteListeners;

    private List<SelectedComponentEventListener> selectedComponentEventListeners;

    private boolean showProperties;

    /**
     * Registers itself with the designer so that hiding the designer clears the selection, and
     * installs the RPC object that handles selection and info bar clicks from the client.
     */
    public LayoutEditor(LayoutDesigner designer) {
        this.designer = designer;
        this.designer.addListener(this);
        registerRpc(new LayoutEditorServerRpcImpl(LayoutEditor.this));
    }

    /**
     * The no-argument form also marks the component dirty, so each write through it, such as the
     * info bar rebuild, causes a resend.
     */
    @Override
    protected LayoutEditorState getState() {
        return (LayoutEditorState) super.getState();
    }

    /**
     * With false the state is read without scheduling a repaint.
     */
    @Override
    protected LayoutEditorState getState(boolean markAsDirty) {
        return (LayoutEditorState) super.getState(markAsDirty);
    }

    /**
     * Compares by reference, so passing the same root again leaves the component clean.
     */
    public void setRoot(HasComponents root) {
        if (this.root != root) {
            this.root = root;
            markAsDirty();
        }
    }

    public HasComponents getRoot() {
        return root;
    }

    /**
     * Reads through getState(false) so a plain query does not trigger a repaint.
     */
    public Component getActiveComponent() {
        return (Component) getState(false).activeComponent;
    }

    /**
     * Tabs are switched first so the component is visible when selected. A new component is
     * written through getState(), which marks the state dirty; reselecting the same one still
     * calls markAsDirty so the client is repainted anyway. Passing null clears the selection and
     * skips the tab walk.
     */
    public void setActiveComponent(Component activeComponent) {
        openTabContainingActiveComponent(activeComponent);
        if (getActiveComponent() != activeComponent) {
            getState().activeComponent = activeComponent;
        } else {
            markAsDirty();
        }
    }

    /**
     * Walks up from the component to the nearest Tab, stopping at a designer Layout or the top. If
     * that Tab sits in a TabSheet and is not selected, it is selected and setActiveComponent runs
     * again so the selection is written after the switch. The method then recurses with the Tab
     * itself, which opens outer tabs too: a button in tab B of a sheet placed in tab A of another
     * sheet first selects B, then walks from B up to A and selects A. A Layout as the component,
     * or met on the way, ends the walk.
     */
    private void openTabContainingActiveComponent(Component activeComponent) {
        if (activeComponent != null && !(activeComponent instanceof Layout)) {
            HasComponents parent = activeComponent.getParent();
            while (parent != null && !(parent instanceof Layout) && !(parent instanceof Tab)) {
                parent = parent.getParent();
            }
            if (parent instanceof Tab && parent.getParent() instanceof TabSheet) {
                Tab tab = (Tab) parent;
                TabSheet tabsheet = (TabSheet) parent.getParent();
                if (!Objects.equals(tabsheet.getSelectedTab(), tab)) {
                    tabsheet.setSelectedTab(tab);
                    setActiveComponent(activeComponent);
                }
                openTabContainingActiveComponent(tab);
            }
        }
    }

    /**
     * Legacy paint hook. The root and info bar actions go into shared state; the active
     * component's width and height go out as attributes, each with its unit symbol such as "%" or
     * "px". Nothing about a component is sent when none is active.
     */
    @Override
    public void paintContent(PaintTarget target) throws PaintException {
        getState().root = root;
        Component activeComponent = getActiveComponent();
        if (activeComponent != null) {
            initInfoBarComponents(activeComponent);

            target.addAttribute(VAR_WIDTH, activeComponent.getWidth());
            target.addAttribute(VAR_WIDTH_UNITS, activeComponent.getWidthUnits().getSymbol());

            target.addAttribute(VAR_HEIGHT, activeComponent.getHeight());
            target.addAttribute(VAR_HEIGHT_UNITS, activeComponent.getHeightUnits().getSymbol());

            HasComponents parent = activeComponent.getParent();

            // Alignment is sent only for parents that align children; in a GridLayout the
            // component's area is checked for null first. If the parent rejects the component with
            // IllegalArgumentException, TOP_LEFT is sent instead.
            if (parent instanceof AlignmentHandler) {
                if (!(parent instanceof GridLayout) || ((GridLayout) parent).getComponentArea(activeComponent) != null) {
                    AlignmentHandler alignmentHandler = (AlignmentHandler) parent;

                    Alignment alignment;
                    try {
                        alignment = alignmentHandler.getComponentAlignment(activeComponent);
                    } catch (IllegalArgumentException e) {
                        alignment = Alignment.TOP_LEFT;
                    }

                    target.addAttribute(VAR_ALIGN, alignment.getBitMask());
                }
            }

            // The expand flags tell the client whether each axis is already stretched. In a
            // HorizontalLayout the horizontal flag needs width 100% and an expand ratio of exactly
            // 1, while the vertical flag needs only height 100%; width 100% with ratio 0 sends
            // false. The VerticalLayout branch swaps the axes.
            if (parent instanceof HorizontalLayout) {
                HorizontalLayout hl = (HorizontalLayout) parent;
                boolean expandRatio = hl.getExpandRatio(activeComponent) == 1;

                boolean h100percent = activeComponent.getHeight() == 100 && activeComponent.getHeightUnits() == Sizeable.Unit.PERCENTAGE;
                boolean w100precent = activeComponent.getWidth() == 100 && activeComponent.getWidthUnits() == Sizeable.Unit.PERCENTAGE;
                target.addAttribute(VAR_EXPAND_VERT, h100percent);
                target.addAttribute(VAR_EXPAND_HORIZ, w100precent && expandRatio);
            } else if (parent instanceof VerticalLayout) {
                boolean expandRatio = ((VerticalLayout) parent).getExpandRatio(activeComponent) == 1;

                boolean h100percent = activeComponent.getHeight() == 100 && activeComponent.getHeightUnits() == Sizeable.Unit.PERCENTAGE;
                boolean w100precent = activeComponent.getWidth() == 100 && activeComponent.getWidthUnits() == Sizeable.Unit.PERCENTAGE;
                target.addAttribute(VAR_EXPAND_HORIZ, w100precent);
                target.addAttribute(VAR_EXPAND_VERT, h100percent && expandRatio);
            } else if (parent instanceof GridLayout && !(activeComponent instanceof GridRow)) {
                boolean rowIsExpandRatio = rowIsExpanded((GridLayout) parent, activeComponent);
                boolean columnIsExpandRatio = columnIsExpanded((GridLayout) parent, activeComponent);

                boolean h100percent = activeComponent.getHeight() == 100 && activeComponent.getHeightUnits() == Sizeable.Unit.PERCENTAGE;
                boolean w100precent = activeComponent.getWidth() == 100 && activeComponent.getWidthUnits() == Sizeable.Unit.PERCENTAGE;
                target.addAttribute(VAR_EXPAND_HORIZ, w100precent && columnIsExpandRatio);
                target.addAttribute(VAR_EXPAND_VERT, h100percent && rowIsExpandRatio);
            } else if (parent instanceof Panel || parent instanceof AbstractSplitPanel || parent instanceof TabSheet) {
                boolean h100percent = activeComponent.getHeight() == 100 && activeComponent.getHeightUnits() == Sizeable.Unit.PERCENTAGE;
                boolean w100precent = activeComponent.getWidth() == 100 && activeComponent.getWidthUnits() == Sizeable.Unit.PERCENTAGE;
                target.addAttribute(VAR_EXPAND_HORIZ, w100precent);
                target.addAttribute(VAR_EXPAND_VERT, h100percent);
            }
            // The flag is only ever written as true; for every other component the attribute is
            // left out.
            if (activeComponent instanceof InternalPart || activeComponent instanceof Layout || activeComponent.getParent() instanceof Panel) {
                target.addAttribute(DISABLE_INFOBAR, true);
            }
        }
    }

    /**
     * Rebuilt from scratch on each paint so the list follows the current component and project; an
     * action appears only when its property reports itself enabled, in the order of
     * INFO_BAR_ACTIONS.
     */
    private void initInfoBarComponents(Component activeComponent) {
        getState().infoBarActions.clear();
        for (InfoBarObjectComponentProperty property: INFO_BAR_ACTIONS) {
            if (property.isEnabledInfoBarAction(activeComponent, designer.getProject())) {
                LayoutEditorState.ActionInfo actionInfo = new LayoutEditorState.ActionInfo();
                actionInfo.id = property.getInfoBarId();
                actionInfo.icon = property.getInfoBarIcon();
                actionInfo.description = property.getInfoBarDescription();
                getState().infoBarActions.add(actionInfo);
            }
        }
    }

    /**
     * Copies just the active component, as a one-element set; does nothing with no selection.
     */
    private void fireCopy() {
        Component activeComponent = getActiveComponent();
        if (activeComponent != null) {
            designer.copyComponentsToClipboard(ImmutableSet.of(activeComponent));
        }
    }

    /**
     * The active component is passed as the paste target, so the designer decides where the pasted
     * components land.
     */
    private void firePaste() {
        Component activeComponent = getActiveComponent();
        if (activeComponent != null) {
            designer.pasteComponentsFromClipboard(activeComponent);
        }
    }

    /**
     * Cut is a copy followed by fireDelete; the removal itself is left to the delete listeners, so
     * with none registered the component is only copied.
     */
    private void fireCut() {
        Component activeComponent = getActiveComponent();
        if (activeComponent != null) {
            designer.copyComponentsToClipboard(ImmutableSet.of(activeComponent));
            fireDelete();
        }
    }

    /**
     * Applies values sent back by the client to the active component; does nothing when no
     * component is active.
     */
    @Override
    public void changeVariables(Object source, Map<String, Object> variables) {
        Component activeComponent = getActiveComponent();

        if (activeComponent != null) {
            // A component whose parent is a CustomComponent other than the RootComponent is edited
            // through that wrapper: the rest of the method works on the parent, while the active
            // component in state is left unchanged. markAsDirty makes the client repaint.
            Component newActiveComponent = (Component) getState().activeComponent;

            if (newActiveComponent.getParent() instanceof CustomComponent
                    && !(newActiveComponent.getParent() instanceof RootComponent)) {
                newActiveComponent = newActiveComponent.getParent();

                activeComponent = newActiveComponent;
                markAsDirty();
            }
        }

        if (activeComponent != null) {
            // The four actions exclude each other and win in this order: delete, copy, paste, cut.
            // The first key found runs its action and returns, so size, alignment and expand
            // values sent with it are ignored.
            if (variables.containsKey(VAR_DELETE)) {
                fireDelete();
                return;
            }
            if (variables.containsKey(VAR_COPY)) {
                fireCopy();
                return;
            }
            if (variables.containsKey(VAR_PASTE)) {
                firePaste();
                return;
            }

            if (variables.containsKey(VAR_CUT)) {
                fireCut();
                return;
            }

            HasComponents parentOfActiveComponent = activeComponent.getParent();

            // Expand keys act as toggles: only their presence is checked, and the handlers flip
            // the current state.
            if (variables.containsKey(VAR_EXPAND_VERT)) {
                handleExpandVert(activeComponent, parentOfActiveComponent);
            }

            if (variables.containsKey(VAR_EXPAND_HORIZ)) {
                handleExpandHoriz(activeComponent, parentOfActiveComponent);
            }

            // A change is stored only when the new bitmask differs from the current one.
            // StudioComponent instances keep it under their own property as an Integer; every
            // other component stores it under ALIGNMENT as a decimal string, so bitmask 5 becomes
            // "5".
            if (parentOfActiveComponent instanceof AlignmentHandler && variables.containsKey(VAR_ALIGN)) {
                int newAlign = (Integer) variables.get(VAR_ALIGN);
                if (newAlign != ((AlignmentHandler) parentOfActiveComponent).getComponentAlignment(activeComponent).getBitMask()) {
                    ComponentProperty property;
                    Object value;
                    if (activeComponent instanceof StudioComponent) {
                        property = STUDIO_COMPONENT_INFO_BAR_ALIGN;
                        value = newAlign;
                    } else {
                        property = ALIGNMENT;
                        value = String.valueOf(newAlign);
                    }
                    setComponentProperty(activeComponent, property, value);
                }
            }

            // Width and unit arrive together and the unit is looked up from its symbol. The live
            // component is resized before the designer records the property. Nothing happens when
            // both value and unit equal the current ones.
            if (variables.containsKey(VAR_WIDTH)) {
                float newWidth = (Float) variables.get(VAR_WIDTH);
                Sizeable.Unit newWidthUnits = Sizeable.Unit.getUnitFromSymbol((String) variables.get(VAR_WIDTH_UNITS));

                if (newWidth != activeComponent.getWidth() || newWidthUnits != activeComponent.getWidthUnits()) {

                    ComponentProperty property = WIDTH;
                    SizeValue sizeValue = new SizeValue(newWidth, newWidthUnits);
                    activeComponent.setWidth(sizeValue.getSize(), sizeValue.getSizeUnits());
                    setComponentProperty(activeComponent, property, sizeValue);
                }
            }

            // Same steps as for width, applied to height.
            if (variables.containsKey(VAR_HEIGHT)) {
                float newHeight = (Float) variables.get(VAR_HEIGHT);
                Sizeable.Unit newHeightUnits = Sizeable.Unit.getUnitFromSymbol((String) variables.get(VAR_HEIGHT_UNITS));

                if (newHeight != activeComponent.getHeight() || newHeightUnits != activeComponent.getHeightUnits()) {
                    ComponentProperty property = HEIGHT;
                    SizeValue value = new SizeValue(newHeight, newHeightUnits);
                    activeComponent.setHeight(value.getSize(), value.getSizeUnits());
                    setComponentProperty(activeComponent, property, value);
                }
            }
        }
    }

    /**
     * Toggles the width between SIZE_100 and undefined, with rules that depend on the parent.
     * Turning 100% on inside a layout or a single grid column needs a parent with a defined width
     * (getWidth of 0 or more); otherwise a notification names the parent and nothing changes.
     * Parents of other types get only the repaint request.
     */
    protected void handleExpandHoriz(Component activeComponent, Component parent) {
        markAsDirty();
        SizeValue sizeValue = new SizeValue(activeComponent.getWidth(), activeComponent.getWidthUnits());
        if (parent instanceof VerticalLayout) {
            if (SIZE_100.equals(sizeValue)) {
                setComponentProperty(activeComponent, WIDTH, SizeValue.SIZE_UNDEFINED);
            } else {
                if (parent.getWidth() >= 0) {
                    setComponentProperty(activeComponent, WIDTH, SIZE_100);
                } else {
                    CubaNotificationsManager.showNotification("Can not set width 100% because parent component('" + getComponentName(parent) + "') with undefined width");
                }
            }
        } else if (parent instanceof HorizontalLayout) {
            // Clearing 100% here also drops an expand ratio of exactly 1 back to 0, so the
            // component stops taking spare space; other ratios, such as 0.5, are kept.
            HorizontalLayout hl = (HorizontalLayout) parent;
            if (SIZE_100.equals(sizeValue)) {
                if (hl.getExpandRatio(activeComponent) == 1) {
                    hl.setExpandRatio(activeComponent, 0f);
                }
                setComponentProperty(activeComponent, WIDTH, SizeValue.SIZE_UNDEFINED);
            } else {
                if (parent.getWidth() >= 0) {
                    setComponentProperty(activeComponent, WIDTH, SIZE_100);
                } else {
                    CubaNotificationsManager.showNotification("Can not set width 100% because parent component('" + getComponentName(parent) + "') with undefined width");
                }
            }
        } else if (parent instanceof GridLayout) {
            GridLayout gl = (GridLayout) parent;
            GridLayout.Area area = gl.getComponentArea(activeComponent);
            // A component spanning several columns toggles freely: no parent width check and no
            // column ratio change.
            if (area.getColumn1() != area.getColumn2()) {
                if (SIZE_100.equals(sizeValue)) {
                    setComponentProperty(activeComponent, WIDTH, SizeValue.SIZE_UNDEFINED);
                } else {
                    setComponentProperty(activeComponent, WIDTH, SIZE_100);
                }
            } else {
                // For a single column, clearing 100% resets the column ratio from 1 to 0 only when
                // no cell in that column still holds a 100% wide component, so other stretched
                // components keep their column. Setting 100% raises the ratio to 1 only from 0; a
                // ratio such as 2 is left as is.
                if (SIZE_100.equals(sizeValue)) {
                    setComponentProperty(activeComponent, WIDTH, SizeValue.SIZE_UNDEFINED);
                    int column = area.getColumn1();
                    if (gl.getColumnExpandRatio(column) == 1f && !columnHasFullWidthComponents(gl, column)) {
                        gl.setColumnExpandRatio(column, 0);
                    }
                } else {
                    if (parent.getWidth() >= 0) {
                        setComponentProperty(activeComponent, WIDTH, SIZE_100);
                        int column = area.getColumn1();
                        if (gl.getColumnExpandRatio(column) == 0f) {
                            gl.setColumnExpandRatio(column, 1f);
                        }

                    } else {
                        CubaNotificationsManager.showNotification("Can not set width 100% because parent component('" + getComponentName(parent) + "') with undefined width");
                    }
                }
            }
        } else if (parent instanceof Panel) {
            // Panels, split panels and tab sheets get a plain toggle with no parent size check.
            if (SIZE_100.equals(sizeValue)) {
                setComponentProperty(activeComponent, WIDTH, SizeValue.SIZE_UNDEFINED);
            } else {
                setComponentProperty(activeComponent, WIDTH, SIZE_100);
            }
        } else if (parent instanceof AbstractSplitPanel) {
            if (SIZE_100.equals(sizeValue)) {
                setComponentProperty(activeComponent, WIDTH, SizeValue.SIZE_UNDEFINED);
            } else {
                setComponentProperty(activeComponent, WIDTH, SIZE_100);
            }
        } else if (parent instanceof TabSheet) {
            if (SIZE_100.equals(sizeValue)) {
                setComponentProperty(activeComponent, WIDTH, SizeValue.SIZE_UNDEFINED);
            } else {
                setComponentProperty(activeComponent, WIDTH, SIZE_100);
            }
        }
    }

    /**
     * Height counterpart of handleExpandHoriz. Vertical and horizontal layouts share one branch
     * here and neither touches expand ratios; grid rows follow the same reset and raise rules that
     * grid columns follow for width.
     */
    protected void handleExpandVert(Component activeComponent, Component parent) {
        markAsDirty();
        SizeValue sizeValue = new SizeValue(activeComponent.getHeight(), activeComponent.getHeightUnits());
        if (parent instanceof VerticalLayout || parent instanceof HorizontalLayout) {
            if (SIZE_100.equals(sizeValue)) {
                setComponentProperty(activeComponent, HEIGHT, SizeValue.SIZE_UNDEFINED);
            } else {
                if (parent.getHeight() >= 0) {
                    setComponentProperty(activeComponent, HEIGHT, SIZE_100);
                } else {
                    CubaNotificationsManager.showNotification("Can not set height 100% because parent component('" + getComponentName(parent) + "') with undefined height");
                }
            }
        } else if (parent instanceof GridLayout) {
            GridLayout gl = (GridLayout) parent;
            GridLayout.Area area = gl.getComponentArea(activeComponent);
            // A component spanning several rows toggles freely, with no row ratio change.
            if (area.getRow1() != area.getRow2()) {
                if (SIZE_100.equals(sizeValue)) {
                    setComponentProperty(activeComponent, HEIGHT, SizeValue.SIZE_UNDEFINED);
                } else {
                    setComponentProperty(activeComponent, HEIGHT, SIZE_100);
                }

            } else {
                if (SIZE_100.equals(sizeValue)) {
                    setComponentProperty(activeComponent, HEIGHT, SizeValue.SIZE_UNDEFINED);
                    int row = area.getRow1();
                    if (gl.getRowExpandRatio(row) == 1f && !rowHasFullHeightComponents(gl, row)) {
                        gl.setRowExpandRatio(row, 0);
                    }
                } else {
                    if (parent.getHeight() >= 0) {
                        setComponentProperty(activeComponent, HEIGHT, SIZE_100);

                        int row = area.getRow1();
                        if (gl.getRowExpandRatio(row) == 0f) {
                            gl.setRowExpandRatio(row, 1f);
                        }
                    } else {
                        CubaNotificationsManager.showNotification("Can not set height 100% because parent component('" + getComponentName(parent) + "') with undefined height");
                    }
                }
            }
        } else if (parent instanceof Panel) {
            if (SIZE_100.equals(sizeValue)) {
                setComponentProperty(activeComponent, HEIGHT, SizeValue.SIZE_UNDEFINED);
            } else {
                setComponentProperty(activeComponent, HEIGHT, SIZE_100);
            }
        } else if (parent instanceof AbstractSplitPanel) {
            if (SIZE_100.equals(sizeValue)) {
                setComponentProperty(activeComponent, HEIGHT, SizeValue.SIZE_UNDEFINED);
            } else {
                setComponentProperty(activeComponent, HEIGHT, SIZE_100);
            }
        } else if (parent instanceof TabSheet) {
            if (SIZE_100.equals(sizeValue)) {
                setComponentProperty(activeComponent, HEIGHT, SizeValue.SIZE_UNDEFINED);
            } else {
                setComponentProperty(activeComponent, HEIGHT, SIZE_100);
            }
        }
    }

    /**
     * Used in notifications: the component's own id when it has a non-blank one, otherwise the
     * mapper's simple type name.
     */
    private String getComponentName(Component component) {
        if (component instanceof Identifiable && StringUtils.isNotBlank(((Identifiable) component).getComponentId())) {
            return ((Identifiable) component).getComponentId();
        }

        return ComponentModelMapper.getComponentSimpleName(component);
    }

    /**
     * True when any cell of the row holds a component at exactly 100% height; pixel heights and
     * other percentages do not count.
     */
    private boolean rowHasFullHeightComponents(GridLayout gl, int row) {
        for (int i = 0; i < gl.getColumns(); i++) {
            Component component = gl.getComponent(i, row);
            if (component != null && component.getHeight() == 100 && component.getHeightUnits() == Sizeable.Unit.PERCENTAGE) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only for a single-row component whose row ratio is exactly 1; a ratio of 2, or a
     * component spanning rows 1 to 2, gives false.
     */
    private boolean rowIsExpanded(GridLayout gridLayout, Component component) {
        GridLayout.Area area = gridLayout.getComponentArea(component);
        if (area.getRow1() != area.getRow2()) {
            return false;
        }
        return gridLayout.getRowExpandRatio(area.getRow1()) == 1;
    }

    /**
     * Column counterpart of rowIsExpanded.
     */
    private boolean columnIsExpanded(GridLayout gridLayout, Component component) {
        GridLayout.Area area = gridLayout.getComponentArea(component);
        if (area.getColumn1() != area.getColumn2()) {
            return false;
        }
        return gridLayout.getColumnExpandRatio(area.getColumn1()) == 1;
    }

    /**
     * Column counterpart of rowHasFullHeightComponents, checking width instead of height.
     */
    private boolean columnHasFullWidthComponents(GridLayout gridLayout, int column) {
        for (int j = 0; j < gridLayout.getRows(); j++) {
            Component component = gridLayout.getComponent(column, j);
            if (component != null && component.getWidth() == 100 && component.getWidthUnits() == Sizeable.Unit.PERCENTAGE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Duplicates are not filtered, so a listener added twice is notified twice; each
     * removeListener call drops one occurrence.
     */
    public void addListener(ComponentSelectListener listener) {
        if (selectListeners == null) {
            selectListeners = new LinkedList<>();
        }
        selectListeners.add(listener);
    }

    public void removeListener(ComponentSelectListener listener) {
        if (listener != null && selectListeners != null) {
            selectListeners.remove(listener);
        }
    }

    /**
     * Passes the active component as it stands when called, which the RPC object sets just before.
     * Iterates the live list, unlike processSelectedComponentEvent, which works on a copy.
     */
    final void fireSelect() {
        if (selectListeners != null) {
            Component component = getActiveComponent();
            for (final ComponentSelectListener listener : selectListeners) {
                listener.componentSelect(component);
            }
        }
    }

    /**
     * Hiding the designer clears the selection; showing it again does not restore one.
     */
    @Override
    public void visibilityChanged(boolean visible) {
        if (!visible) {
            setActiveComponent(null);
        }
    }

    /**
     * Delete listeners follow the same list rules as select listeners.
     */
    public void addListener(ComponentDeleteListener listener) {
        if (deleteListeners == null) {
            deleteListeners = new LinkedList<>();
        }
        deleteListeners.add(listener);
    }

    public void removeListener(ComponentDeleteListener listener) {
        if (listener != null && deleteListeners != null) {
            deleteListeners.remove(listener);
        }
    }

    /**
     * The listeners do the removal; this method only reports the active component. Called for both
     * delete and cut.
     */
    private void fireDelete() {
        if (deleteListeners != null) {
            Component component = getActiveComponent();
            for (final ComponentDeleteListener listener : deleteListeners) {
                listener.componentDelete(component);
            }
        }
    }

    /**
     * The one route from this class to the designer for property changes; runReadAction runs the
     * call on the current thread and holds the IntelliJ read lock until it returns.
     */
    private void setComponentProperty(Component component, ComponentProperty property, Object value) {
        ApplicationManager.getApplication().runReadAction(() -> designer.setComponentProperty(component, property, value));
    }

    /**
     * The list is created on first use, like the select listeners'.
     */
    public void addListener(SelectedComponentEventListener listener) {
        if (selectedComponentEventListeners == null) {
            selectedComponentEventListeners = new LinkedList<>();
        }
        selectedComponentEventListeners.add(listener);
    }

    public void removeListener(SelectedComponentEventListener listener) {
        if (listener != null && selectedComponentEventListeners != null) {
            selectedComponentEventListeners.remove(listener);
        }
    }

    /**
     * Hands the event to every selected-component listener.
     */
    public void processSelectedComponentEvent(SelectedComponentEvent event) {
        if (selectedComponentEventListeners != null) {
            // Iterates a copy, so a listener may add or remove listeners during dispatch without
            // breaking the loop.
            for (SelectedComponentEventListener listener : new LinkedList<>(selectedComponentEventListeners)) {
                listener.componentSelected(event);
            }
        }
    }

    /**
     * Selects the given component itself in place of the one the event names: the first of the
     * components becomes the active component.
     */
    public void setSelectedComponentEvent(SelectedComponentEvent event, Object[] components) {
        // An empty array clears the selection; a first element that is not a Component fails the
        // cast.
        setActiveComponent(components.length > 0 ? (Component) components[0] : null);
    }

    /**
     * Told which component became active after a selection from the client.
     */
    public interface ComponentSelectListener {
        void componentSelect(Component component);
    }

    /**
     * Package-private; registered through addListener and called by processSelectedComponentEvent.
     */
    interface SelectedComponentEventListener {
        void componentSelected(SelectedComponentEvent event);
    }

    /**
     * A component selected in the editor, with the data source it was selected from, and the event
     * this one was made from, if any.
     */
    static class SelectedComponentEvent {
        private final Component selectedComponent;
        private final Object dataSource;
        /**
         * The only field set after construction; CustomDesignSelectedComponentEvent fills it, and
         * for other events it stays null unless set.
         */
        private SelectedComponentEvent sourceComponentSelectedEvent;

        SelectedComponentEvent(Component selectedComponent, Object dataSource) {
            this.selectedComponent = selectedComponent;
            this.dataSource = dataSource;
        }

        public Component getSelectedComponent() {
            return selectedComponent;
        }

        public Object getDataSource() {
            return dataSource;
        }

        public SelectedComponentEvent getSourceComponentSelectedEvent() {
            return sourceComponentSelectedEvent;
        }

        public void setSourceComponentSelectedEvent(SelectedComponentEvent sourceComponentSelectedEvent) {
            this.sourceComponentSelectedEvent = sourceComponentSelectedEvent;
        }
    }

    /**
     * The selection of a custom-designed layout, made from the event that selected it.
     */
    static class CustomDesignSelectedComponentEvent extends SelectedComponentEvent {
        /**
         * The source is stored after the super call, since the base constructor takes no source
         * event.
         */
        CustomDesignSelectedComponentEvent(SelectedComponentEvent sourceEvent, Component selectedComponent,
                                           Object dataSource) {
            super(selectedComponent, dataSource);
            setSourceComponentSelectedEvent(sourceEvent);
        }
    }

    /**
     * Told which component to remove, by fireDelete for both delete and cut.
     */
    public interface ComponentDeleteListener {
        void componentDelete(Component component);
    }
}
