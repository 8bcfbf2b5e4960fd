/*
 * Serves as the canvas of the screen layout designer. It keeps the root of the edited component
 * tree and the currently active component in the shared state. When painting, it sends the client
 * the active component's size, alignment, expand flags and info-bar quick actions. Client edits
 * arrive through changeVariables and go back through the designer's setComponentProperty, while
 * delete, copy, paste and cut go to delete listeners or the hierarchy clipboard. Selections arrive
 * through LayoutEditorServerRpcImpl, registered in the constructor, which sets the active
 * component and then calls fireSelect. Selecting a component inside a hidden tab switches the tab
 * first, and hiding the designer clears the selection.
 */
package com.telsaria.studio.ui.sd.layout;

import com.google.common.collect.ImmutableSet;
import com.telsaria.studio.ui.client.layouteditor.LayoutEditorState;
import com.telsaria.studio.ui.sd.layout.gui.ActionsNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.ActionsHolder;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.InternalPart;
import com.telsaria.studio.ui.sd.layout.gui.impl.DataGrid;
import com.telsaria.studio.ui.sd.layout.gui.impl.FieldGroup;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridRow;
import com.telsaria.studio.ui.sd.layout.gui.impl.Layout;
import com.telsaria.studio.ui.sd.layout.gui.impl.RelatedEntities;
import com.telsaria.studio.ui.sd.layout.gui.impl.Tab;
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
import com.vaadin.ui.GridLayout.Area;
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

import org.apache.commons.lang.StringUtils;

/**
 * A Vaadin component that uses legacy paintContent/changeVariables for size and command traffic
 * and shared state for the root, the selection and the info-bar actions; it also listens for the
 * designer's visibility changes.
 */
@SuppressWarnings({"serial", "unchecked", "rawtypes"})
public class LayoutEditor extends AbstractComponent implements ScreenLayoutDesigner.VisibilityChangeListener, LegacyComponent {

    public static final float SIZE_UNDEFINED = -1f;

    // Keys shared with the client: paintContent writes the size, alignment and expand keys as
    // attributes, and changeVariables reads the same keys, plus the delete, copy, paste and cut
    // commands, from the variable map.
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

    public static final String VAR_DELETE = "del";

    public static final String VAR_COPY = "copy";

    public static final String VAR_PASTE = "paste";

    public static final String VAR_CUT = "cut";

    public static final String ATTR_MOVABLE = "mv";

    // Set to true by paintContent when the info bar must be hidden for the active component.
    public static final String DISABLE_INFOBAR = "di";

    public static final String CLASSNAME = "v-editorcanvas";

    // Copied into the shared state on every paint, so setRoot only has to mark the component dirty
    // for the client to receive a new root.
    private HasComponents root;

    // Owns the edited screen: property changes go through its setComponentProperty, and it
    // supplies the editor tools, the hierarchy clipboard and the app used for warnings.
    private ScreenLayoutDesigner designer;

    // Created lazily by addListener, so null means no listener was ever added; fireSelect checks
    // for null before iterating.
    private List<ComponentSelectListener> selectListeners;

    // Created lazily like selectListeners; fireDelete checks for null.
    private List<ComponentDeleteListener> deleteListeners;

    // Whether the last selection asked for the properties panel; when false, paintContent disables
    // the info bar, and it is reset to false each time a different component becomes active.
    private boolean showProperties;

    // Registers with the designer so that hiding it clears the selection, and registers the server
    // RPC that handles client selection and info-bar actions.
    public LayoutEditor(HasComponents root, ScreenLayoutDesigner designer) {
        this.root = root;
        this.designer = designer;
        this.designer.addListener(this);
        registerRpc(new LayoutEditorServerRpcImpl(this, this.designer));
    }

    @Override
    protected LayoutEditorState getState() {
        // getState() marks the state dirty, so pure reads in this class use getState(false)
        // instead.
        return (LayoutEditorState) super.getState();
    }

    @Override
    protected LayoutEditorState getState(boolean markDirty) {
        return (LayoutEditorState) super.getState(markDirty);
    }

    // Compares by identity and marks dirty only on a real change; the new root reaches the state
    // on the next paint.
    public void setRoot(ComponentContainer root) {
        if (this.root != root) {
            this.root = root;
            markAsDirty();
        }
    }

    public HasComponents getRoot() {
        return this.root;
    }

    // Reads without marking dirty; the state holds a Connector, which is cast back to Component.
    public Component getActiveComponent() {
        return (Component) getState(false).activeComponent;
    }

    // Opens any enclosing tab first. A different component is stored and showProperties is reset,
    // which does not open the properties tab. The same component only marks dirty so the client
    // repaints. Null clears the selection.
    public void setActiveComponent(Component activeComponent) {
        openTabContainingActiveComponent(activeComponent);
        if (getActiveComponent() != activeComponent) {
            getState().activeComponent = activeComponent;
            setShowProperties(false);
        } else {
            markAsDirty();
        }
    }

    // Walks up from the component to the nearest Layout or Tab ancestor. If that ancestor is a Tab
    // whose TabSheet shows another tab, it selects the tab and syncs the hierarchy selection. It
    // then repeats from the tab so that outer tab sheets are opened as well. It stops at a Layout,
    // at the top of the tree, or when the component itself is a Layout.
    private void openTabContainingActiveComponent(Component component) {
        if (component != null && !(component instanceof Layout)) {
            HasComponents parent = component.getParent();
            while (parent != null && !(parent instanceof Layout) && !(parent instanceof Tab)) {
                parent = parent.getParent();
            }
            if (parent != null && parent instanceof Tab && parent.getParent() instanceof TabSheet) {
                Tab tab = (Tab) parent;
                TabSheet tabSheet = (TabSheet) parent.getParent();
                if (!Objects.equals(tabSheet.getSelectedTab(), tab)) {
                    tabSheet.setSelectedTab(tab);

                    // Inside this call the tab is already selected, so there is no further
                    // switching; it stores the component, and the outer setActiveComponent then
                    // finds it unchanged and only marks dirty.
                    this.setActiveComponent(component);
                    designer.getEditorTools().getComponentHierarchy().setValue(ImmutableSet.of(component));
                }

                // Repeats the walk from the tab itself, so a tab sheet nested in another tab sheet
                // makes the outer tab visible too.
                openTabContainingActiveComponent(tab);
            }
        }
    }

    @Override
    public void paintContent(PaintTarget target) throws PaintException {
        // The root is pushed on every paint, independently of whether something is selected.
        getState().root = root;

        Component activeComponent = getActiveComponent();
        if (activeComponent != null) {
            // Rebuilds the quick actions before the attributes so that they describe the component
            // being painted.
            initInfoBarComponents(activeComponent);
            target.addAttribute(VAR_WIDTH, activeComponent.getWidth());
            target.addAttribute(VAR_WIDTH_UNITS, activeComponent.getWidthUnits().getSymbol());
            target.addAttribute(VAR_HEIGHT, activeComponent.getHeight());
            target.addAttribute(VAR_HEIGHT_UNITS, activeComponent.getHeightUnits().getSymbol());

            HasComponents parent = activeComponent.getParent();
            if (parent instanceof AlignmentHandler) {
                // A GridLayout answers alignment only for a component that occupies an area in it,
                // so without an area no alignment attribute is written.
                if (!(parent instanceof GridLayout) || ((GridLayout) parent).getComponentArea(activeComponent) != null) {
                    target.addAttribute(VAR_ALIGN, ((AlignmentHandler) activeComponent.getParent())
                            .getComponentAlignment(activeComponent).getBitMask());
                }
            }

            if (parent instanceof HorizontalLayout) {
                // In a HorizontalLayout the horizontal flag needs both 100% width and an expand
                // ratio of exactly 1, while the vertical flag needs only 100% height; for example,
                // 100% width with ratio 0.5 paints exh as false.
                boolean expandedWidth = ((HorizontalLayout) parent).getExpandRatio(activeComponent) == 1f;
                boolean fullHeight = activeComponent.getHeight() == 100 && activeComponent.getHeightUnits() == Sizeable.Unit.PERCENTAGE;
                boolean fullWidth = (activeComponent.getWidth() == 100 && activeComponent.getWidthUnits() == Sizeable.Unit.PERCENTAGE) && expandedWidth;
                target.addAttribute(VAR_EXPAND_VERT, fullHeight);
                target.addAttribute(VAR_EXPAND_HORIZ, fullWidth);
            } else if (parent instanceof VerticalLayout) {
                // Mirror of the horizontal case: here the expand ratio gates the vertical flag,
                // and the horizontal flag needs only 100% width.
                boolean expandedHeight = ((VerticalLayout) parent).getExpandRatio(activeComponent) == 1f;
                boolean fullHeight = (activeComponent.getHeight() == 100 && activeComponent.getHeightUnits() == Sizeable.Unit.PERCENTAGE) && expandedHeight;
                target.addAttribute(VAR_EXPAND_HORIZ, activeComponent.getWidth() == 100 && activeComponent.getWidthUnits() == Sizeable.Unit.PERCENTAGE);
                target.addAttribute(VAR_EXPAND_VERT, fullHeight);
            } else if (parent instanceof GridLayout && !(activeComponent instanceof GridRow)) {
                // A grid cell counts as expanded only when the component spans a single row or
                // column whose ratio is 1; GridRow components get no expand flags at all.
                boolean isExpandedRow = rowIsExpanded((GridLayout) parent, activeComponent);
                boolean isExpandedColumn = columnIsExpanded((GridLayout) parent, activeComponent);

                boolean fullHeight = activeComponent.getHeight() == 100 && activeComponent.getHeightUnits() == Sizeable.Unit.PERCENTAGE && isExpandedRow;
                boolean fullWidth = (activeComponent.getWidth() == 100 && activeComponent.getWidthUnits() == Sizeable.Unit.PERCENTAGE) && isExpandedColumn;
                target.addAttribute(VAR_EXPAND_HORIZ, fullWidth);
                target.addAttribute(VAR_EXPAND_VERT, fullHeight);
            } else if (parent instanceof Panel || parent instanceof AbstractSplitPanel || parent instanceof TabSheet) {
                // Panels, split panels and tab sheets need only a 100% size for the flags; any
                // other parent gets no expand attributes.
                boolean fullHeight = activeComponent.getHeight() == 100 && activeComponent.getHeightUnits() == Sizeable.Unit.PERCENTAGE;
                target.addAttribute(VAR_EXPAND_HORIZ, activeComponent.getWidth() == 100 && activeComponent.getWidthUnits() == Sizeable.Unit.PERCENTAGE);
                target.addAttribute(VAR_EXPAND_VERT, fullHeight);
            }


            // Unless properties were requested the info bar is hidden, and it is always hidden for
            // internal parts, for Layout components and for the content of a Panel.
            if (!showProperties
                    || activeComponent instanceof InternalPart
                    || activeComponent instanceof Layout
                    || activeComponent.getParent() instanceof Panel) {
                target.addAttribute(DISABLE_INFOBAR, true);
            }
        }
    }

    // Clears and rebuilds the action list on each paint. Each type test adds one action whose id
    // is the key that infoBarActionPerformed compares against, so the ids must match. Tests are
    // independent, so one component can get several actions; a Table that is also an ActionsHolder
    // (and not ActionsNotSupported) gets both the action editor and the columns editor.
    private void initInfoBarComponents(Component component) {
        getState().infoBarActions.clear();
        if (component instanceof ActionsHolder && !(component instanceof ActionsNotSupported)) {
            LayoutEditorState.ActionInfo info = new LayoutEditorState.ActionInfo();
            info.id = "openActionEditor";
            info.icon = "img/canvas/quick-action-a.png";
            info.description = "Open action editor";
            getState().infoBarActions.add(info);
        }
        if (component instanceof Table || component instanceof DataGrid) {
            LayoutEditorState.ActionInfo info = new LayoutEditorState.ActionInfo();
            info.id = "openTableColumnsEditor";
            info.icon = "img/canvas/quick-action-c.png";
            info.description = "Open table columns editor";
            getState().infoBarActions.add(info);
        }
        if (component instanceof FieldGroup) {
            LayoutEditorState.ActionInfo info = new LayoutEditorState.ActionInfo();
            info.id = "openFieldGroupFieldsEditor";
            info.icon = "img/canvas/quick-action-f.png";
            info.description = "Open fields editor";
            getState().infoBarActions.add(info);
        }
        if (component instanceof RelatedEntities) {
            LayoutEditorState.ActionInfo info = new LayoutEditorState.ActionInfo();
            info.id = "openPropertyEditor";
            info.icon = "img/canvas/quick-action-p.png";
            info.description = "Open property editor";
            getState().infoBarActions.add(info);
        }
    }

    // Places only the active component on the hierarchy clipboard; without a selection nothing
    // happens.
    private void fireCopy() {
        Component component = getActiveComponent();
        if (component != null) {
            designer.getEditorTools().getComponentHierarchy().copyComponentsToClipboard(ImmutableSet.of(component));
        }
    }

    // Pastes the clipboard content with the active component as the target.
    private void firePaste() {
        Component component = getActiveComponent();
        if (component != null) {
            designer.getEditorTools().getComponentHierarchy().pasteComponentsFromClipboard(component);
        }
    }

    // Copies before notifying the delete listeners, so the clipboard already holds the component
    // when deletion is requested.
    private void fireCut() {
        Component component = getActiveComponent();
        if (component != null) {
            designer.getEditorTools().getComponentHierarchy().copyComponentsToClipboard(ImmutableSet.of(component));

            fireDelete();
        }
    }

    // Applies client edits to the active component. Commands are exclusive: the first present key
    // among delete, copy, paste and cut runs, and the method returns. Otherwise the expand
    // toggles, alignment, width and height are each applied when their key is present; alignment
    // and size change only when they differ from the current value.
    @Override
    public void changeVariables(Object source, Map map) {
        Component component = getActiveComponent();
        if (component != null) {
            Component activeComponent = (Component) getState().activeComponent;
            // RootComponent parents are excluded, so direct children of a RootComponent stay the
            // edit target themselves.
            if (activeComponent.getParent() instanceof CustomComponent
                    && !(activeComponent.getParent() instanceof RootComponent)) {
                // a part of a custom component is edited through its wrapping component
                activeComponent = activeComponent.getParent();
                component = activeComponent;

                markAsDirty();
            }
        }

        if (component != null) {
            // Because commands return at once, a map carrying both a command and size values
            // applies only the command.
            if (map.containsKey(VAR_DELETE)) {
                fireDelete();
                return;
            }

            if (map.containsKey(VAR_COPY)) {
                fireCopy();
                return;
            }

            if (map.containsKey(VAR_PASTE)) {
                firePaste();
                return;
            }

            if (map.containsKey(VAR_CUT)) {
                fireCut();
                return;
            }

            HasComponents parent = component.getParent();

            // The expand keys work as toggles: their values are ignored, and the handlers flip the
            // current size between 100% and undefined.
            if (map.containsKey(VAR_EXPAND_VERT)) {
                handleExpandVert(component, parent);
            }

            if (map.containsKey(VAR_EXPAND_HORIZ)) {
                handleExpandHoriz(component, parent);
            }

            if (parent instanceof AlignmentHandler) {
                if (map.containsKey(VAR_ALIGN)) {
                    // The client sends the alignment bit mask as an Integer, and the property
                    // receives it as a decimal string.
                    int align = (int) map.get(VAR_ALIGN);
                    int oldAlign = ((AlignmentHandler) parent).getComponentAlignment(component).getBitMask();
                    if (align != oldAlign) {
                        ComponentProperty property = GuiComponentProperties.ALIGNMENT;
                        designer.setComponentProperty(component, property, String.valueOf(align));
                    }
                }
            }

            // The new width is set on the live component right away and also recorded through the
            // designer. The unit comes from its symbol, so 50 with "%" means 50 percent; float and
            // unit are compared exactly against the current width.
            if (map.containsKey(VAR_WIDTH)) {
                float numericWidth = (float) map.get(VAR_WIDTH);
                Sizeable.Unit widthUnit = Sizeable.Unit.getUnitFromSymbol((String) map.get(VAR_WIDTH_UNITS));
                if (numericWidth != component.getWidth() || widthUnit != component.getWidthUnits()) {
                    ComponentProperty property = GuiComponentProperties.WIDTH;
                    SizeValue sizeValue = new SizeValue(numericWidth, widthUnit);
                    component.setWidth(sizeValue.getSize(), sizeValue.getSizeUnits());

                    designer.setComponentProperty(component, property, sizeValue);
                }
            }

            // Height follows the same steps as width, with the height keys.
            if (map.containsKey(VAR_HEIGHT)) {
                float numericHeight = (float) map.get(VAR_HEIGHT);
                Sizeable.Unit heightUnit = Sizeable.Unit.getUnitFromSymbol((String) map.get(VAR_HEIGHT_UNITS));
                if (numericHeight != component.getHeight() || heightUnit != component.getHeightUnits()) {
                    ComponentProperty property = GuiComponentProperties.HEIGHT;
                    SizeValue sizeValue = new SizeValue(numericHeight, heightUnit);
                    component.setHeight(sizeValue.getSize(), sizeValue.getSizeUnits());

                    designer.setComponentProperty(component, property, sizeValue);
                }
            }
        }
    }

    // Toggles the width between 100% and undefined through the designer. Under vertical,
    // horizontal and single-cell grid parents, 100% is refused with a warning when the parent's
    // width is negative (undefined). In a HorizontalLayout, collapsing also drops an expand ratio
    // of 1 to 0. A GridLayout column's ratio follows single-column components. Panels, split
    // panels and tab sheets toggle without checks, and any other parent only gets the dirty mark.
    protected void handleExpandHoriz(Component component, Component parent) {
        // Marked dirty first so the client repaints even when only a warning results.
        markAsDirty();
        // Only an exact 100% counts as expanded; any other width, such as 50% or 200px, is toggled
        // to 100%.
        SizeValue sizeValue = new SizeValue(component.getWidth(), component.getWidthUnits());

        if (parent instanceof VerticalLayout) {
            if (SizeValue.SIZE_100.equals(sizeValue)) {
                designer.setComponentProperty(component, GuiComponentProperties.WIDTH, SizeValue.SIZE_UNDEFINED);
            } else {
                if (parent.getWidth() >= 0) {
                    designer.setComponentProperty(component, GuiComponentProperties.WIDTH, SizeValue.SIZE_100);
                } else {
                    designer.getApp().showWarning("Can not set width 100% because parent component('"
                            + getComponentName(parent) + "') with undefined width");
                }
            }
        } else if (parent instanceof HorizontalLayout) {
            HorizontalLayout hLayout = (HorizontalLayout) parent;
            if (SizeValue.SIZE_100.equals(sizeValue)) {
                // Only a ratio of exactly 1 is reset; other ratios are kept when the width is
                // collapsed.
                if (hLayout.getExpandRatio(component) == 1) {
                    hLayout.setExpandRatio(component, 0);
                }

                designer.setComponentProperty(component, GuiComponentProperties.WIDTH, SizeValue.SIZE_UNDEFINED);
            } else {
                if (parent.getWidth() >= 0) {
                    designer.setComponentProperty(component, GuiComponentProperties.WIDTH, SizeValue.SIZE_100);
                } else {
                    designer.getApp().showWarning("Can not set width 100% because parent component('"
                            + getComponentName(parent) + "') with undefined width");
                }
            }
        } else if (parent instanceof GridLayout) {
            GridLayout grid = (GridLayout) parent;
            Area componentArea = grid.getComponentArea(component);
            // A component spanning several columns toggles only its own width and leaves the
            // shared column ratios alone.
            if (componentArea.getColumn1() != componentArea.getColumn2()) {
                if (SizeValue.SIZE_100.equals(sizeValue)) {
                    designer.setComponentProperty(component, GuiComponentProperties.WIDTH, SizeValue.SIZE_UNDEFINED);
                } else {
                    designer.setComponentProperty(component, GuiComponentProperties.WIDTH, SizeValue.SIZE_100);
                }
            } else {
                if (SizeValue.SIZE_100.equals(sizeValue)) {
                    designer.setComponentProperty(component, GuiComponentProperties.WIDTH, SizeValue.SIZE_UNDEFINED);

                    int column = componentArea.getColumn1();
                    // The column ratio is reset only when it is exactly 1 and
                    // columnHasFullWidthComponents finds no 100%-wide cell in that column.
                    if (grid.getColumnExpandRatio(column) == 1f && !columnHasFullWidthComponents(grid, column)) {
                        grid.setColumnExpandRatio(column, 0f);
                    }
                } else {
                    if (parent.getWidth() >= 0) {
                        designer.setComponentProperty(component, GuiComponentProperties.WIDTH, SizeValue.SIZE_100);

                        int column = componentArea.getColumn1();
                        // Only a ratio of 0 is raised to 1; a custom ratio such as 0.5 stays
                        // unchanged.
                        if (grid.getColumnExpandRatio(column) == 0f) {
                            grid.setColumnExpandRatio(column, 1f);
                        }
                    } else {
                        designer.getApp().showWarning("Can not set width 100% because parent component('"
                                + getComponentName(parent) + "') with undefined width");
                    }
                }
            }
        } else if (parent instanceof Panel) {
            if (SizeValue.SIZE_100.equals(sizeValue)) {
                designer.setComponentProperty(component, GuiComponentProperties.WIDTH, SizeValue.SIZE_UNDEFINED);
            } else {
                designer.setComponentProperty(component, GuiComponentProperties.WIDTH, SizeValue.SIZE_100);
            }
        } else if (parent instanceof AbstractSplitPanel) {
            if (SizeValue.SIZE_100.equals(sizeValue)) {
                designer.setComponentProperty(component, GuiComponentProperties.WIDTH, SizeValue.SIZE_UNDEFINED);
            } else {
                designer.setComponentProperty(component, GuiComponentProperties.WIDTH, SizeValue.SIZE_100);
            }
        } else if (parent instanceof TabSheet) {
            if (SizeValue.SIZE_100.equals(sizeValue)) {
                designer.setComponentProperty(component, GuiComponentProperties.WIDTH, SizeValue.SIZE_UNDEFINED);
            } else {
                designer.setComponentProperty(component, GuiComponentProperties.WIDTH, SizeValue.SIZE_100);
            }
        }
    }

    // Vertical counterpart of handleExpandHoriz. Vertical and horizontal layouts share one branch
    // here and neither changes expand ratios. GridLayout rows follow the same ratio rules as
    // columns, and the other containers toggle without checks.
    protected void handleExpandVert(Component component, Component parent) {
        markAsDirty();
        SizeValue sizeValue = new SizeValue(component.getHeight(), component.getHeightUnits());

        if (parent instanceof VerticalLayout
                || parent instanceof HorizontalLayout) {

            if (SizeValue.SIZE_100.equals(sizeValue)) {
                designer.setComponentProperty(component, GuiComponentProperties.HEIGHT, SizeValue.SIZE_UNDEFINED);
            } else {
                if (parent.getHeight() >= 0) {
                    designer.setComponentProperty(component, GuiComponentProperties.HEIGHT, SizeValue.SIZE_100);
                } else {
                    designer.getApp().showWarning("Can not set height 100% because parent component('"
                            + getComponentName(parent) + "') with undefined height");
                }
            }
        } else if (parent instanceof GridLayout) {
            GridLayout grid = (GridLayout) parent;
            Area componentArea = grid.getComponentArea(component);
            if (componentArea.getRow1() != componentArea.getRow2()) {
                if (SizeValue.SIZE_100.equals(sizeValue)) {
                    designer.setComponentProperty(component, GuiComponentProperties.HEIGHT, SizeValue.SIZE_UNDEFINED);
                } else {
                    designer.setComponentProperty(component, GuiComponentProperties.HEIGHT, SizeValue.SIZE_100);
                }
            } else {
                if (SizeValue.SIZE_100.equals(sizeValue)) {
                    designer.setComponentProperty(component, GuiComponentProperties.HEIGHT, SizeValue.SIZE_UNDEFINED);

                    int row = componentArea.getRow1();
                    // The row keeps ratio 1 while rowHasFullHeightComponents finds a 100%-high
                    // component in it.
                    if (grid.getRowExpandRatio(row) == 1f && !rowHasFullHeightComponents(grid, row)) {
                        grid.setRowExpandRatio(row, 0f);
                    }
                } else {
                    if (parent.getHeight() >= 0) {
                        designer.setComponentProperty(component, GuiComponentProperties.HEIGHT, SizeValue.SIZE_100);

                        int row = componentArea.getRow1();
                        // Only a ratio of 0 is raised to 1; other ratios are kept.
                        if (grid.getRowExpandRatio(row) == 0f) {
                            grid.setRowExpandRatio(row, 1f);
                        }
                    } else {
                        designer.getApp().showWarning("Can not set height 100% because parent component('"
                                + getComponentName(parent) + "') with undefined height");
                    }
                }
            }
        } else if (parent instanceof Panel) {
            if (SizeValue.SIZE_100.equals(sizeValue)) {
                designer.setComponentProperty(component, GuiComponentProperties.HEIGHT, SizeValue.SIZE_UNDEFINED);
            } else {
                designer.setComponentProperty(component, GuiComponentProperties.HEIGHT, SizeValue.SIZE_100);
            }
        } else if (parent instanceof AbstractSplitPanel) {
            if (SizeValue.SIZE_100.equals(sizeValue)) {
                designer.setComponentProperty(component, GuiComponentProperties.HEIGHT, SizeValue.SIZE_UNDEFINED);
            } else {
                designer.setComponentProperty(component, GuiComponentProperties.HEIGHT, SizeValue.SIZE_100);
            }
        } else if (parent instanceof TabSheet) {
            if (SizeValue.SIZE_100.equals(sizeValue)) {
                designer.setComponentProperty(component, GuiComponentProperties.HEIGHT, SizeValue.SIZE_UNDEFINED);
            } else {
                designer.setComponentProperty(component, GuiComponentProperties.HEIGHT, SizeValue.SIZE_100);
            }
        }
    }

    // Names the parent in warnings: a non-blank component id wins, otherwise the simple name from
    // ComponentModelMapper is used.
    private String getComponentName(Component component) {
        if (component instanceof Identifiable && StringUtils.isNotBlank(((Identifiable) component).getComponentId())) {
            return ((Identifiable) component).getComponentId();
        }

        return ComponentModelMapper.getComponentSimpleName(component);
    }

    // Returns true at the first cell in the row holding a component that is exactly 100% high; an
    // empty row gives false.
    private boolean rowHasFullHeightComponents(GridLayout layout, int row) {
        for (int column = 0; column < layout.getColumns(); column++) {
            Component component = layout.getComponent(column, row);
            if (component != null && component.getHeight() == 100f &&
                    component.getHeightUnits() == Sizeable.Unit.PERCENTAGE) {
                return true;
            }
        }

        return false;
    }

    // Gives false for a component spanning rows, even when every spanned row is expanded;
    // otherwise the ratio must equal exactly 1, so a ratio of 2 counts as not expanded.
    private boolean rowIsExpanded(GridLayout layout, Component component) {
        Area componentArea = layout.getComponentArea(component);
        if (componentArea.getRow1() != componentArea.getRow2()) {
            return false;
        }
        return layout.getRowExpandRatio(componentArea.getRow1()) == 1f;
    }

    // Same rule as rowIsExpanded, applied to columns.
    private boolean columnIsExpanded(GridLayout layout, Component component) {
        Area componentArea = layout.getComponentArea(component);
        if (componentArea.getColumn1() != componentArea.getColumn2()) {
            return false;
        }
        return layout.getColumnExpandRatio(componentArea.getColumn1()) == 1f;
    }

    // Returns true at the first cell in the column holding a component that is exactly 100% wide;
    // an empty column gives false.
    private boolean columnHasFullWidthComponents(GridLayout layout, int column) {
        for (int row = 0; row < layout.getRows(); row++) {
            Component component = layout.getComponent(column, row);
            if (component != null && component.getWidth() == 100f &&
                    component.getWidthUnits() == Sizeable.Unit.PERCENTAGE) {
                return true;
            }
        }

        return false;
    }

    // Duplicates are kept, so a listener added twice is called twice.
    public void addListener(ComponentSelectListener listener) {
        if (selectListeners == null) {
            selectListeners = new LinkedList<>();
        }

        selectListeners.add(listener);
    }

    // Removes one occurrence; a null listener or an absent list is ignored.
    public void removeListener(ComponentSelectListener listener) {
        if (listener != null && selectListeners != null) {
            selectListeners.remove(listener);
        }
    }

    // Package-private so the RPC can notify listeners after it has set the active component; each
    // listener receives the current active component, which may be null.
    final void fireSelect() {
        if (selectListeners != null) {
            Component activeComponent = getActiveComponent();
            for (ComponentSelectListener listener : selectListeners) {
                listener.componentSelect(activeComponent);
            }
        }
    }

    @Override
    public void visibilityChanged(boolean visible) {
        if (!visible) {
            setActiveComponent(null);
        }
    }

    // Apart from storing the flag, only true has an effect: it opens the properties tab.
    public void setShowProperties(boolean showProperties) {
        this.showProperties = showProperties;

        updateVisibleProperties();
    }

    private void updateVisibleProperties() {
        if (showProperties) {
            EditorTools editorTools = designer.getEditorTools();
            // Without editor tools only the flag changes.
            if (editorTools != null) {
                editorTools.openPropertiesTab();
            }
        }
    }

    // Delete listeners are created lazily and accept duplicates, like select listeners.
    public void addListener(ComponentDeleteListener listener) {
        if (deleteListeners == null) {
            deleteListeners = new LinkedList<>();
        }

        deleteListeners.add(listener);
    }

    // Removes nothing itself; it only hands the active component to each delete listener in
    // insertion order.
    private void fireDelete() {
        if (deleteListeners != null) {
            Component activeComponent = getActiveComponent();
            for (ComponentDeleteListener listener : deleteListeners) {
                listener.componentDelete(activeComponent);
            }
        }
    }

    // Receives the active component from fireDelete when the client sends delete or cut.
    interface ComponentDeleteListener {

        void componentDelete(Component component);
    }

    // Receives the newly active component from fireSelect after a client selection.
    interface ComponentSelectListener {

        void componentSelect(Component component);
    }
}
