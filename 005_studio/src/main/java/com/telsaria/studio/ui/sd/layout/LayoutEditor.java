/*
 * A server-side Vaadin canvas component that tracks which component of the designed screen is
 * selected and lets the client edit it in place. Clicks arrive through the RPC implementation,
 * which climbs to the nearest component the hierarchy knows, makes it active through
 * setActiveComponent and then notifies select listeners. paintContent sends the active component's
 * size, alignment and expand flags as attributes, and changeVariables receives edits to them back,
 * turning each into a designer property change. Delete, copy, paste and cut requests go through
 * the component hierarchy's clipboard and the delete listeners, while info-bar buttons listed in
 * the shared state open object-property editors from the properties tab.
 */
package com.telsaria.studio.ui.sd.layout;

import com.google.common.collect.ImmutableSet;
import com.telsaria.studio.ui.client.layouteditor.LayoutEditorServerRpc;
import com.telsaria.studio.ui.client.layouteditor.LayoutEditorState;
import com.telsaria.studio.ui.sd.layout.gui.ActionsNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.InternalPart;
import com.telsaria.studio.ui.sd.layout.gui.impl.DataGrid;
import com.telsaria.studio.ui.sd.layout.gui.impl.FieldGroup;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridRow;
import com.telsaria.studio.ui.sd.layout.gui.impl.GroupTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.Layout;
import com.telsaria.studio.ui.sd.layout.gui.impl.PickerField;
import com.telsaria.studio.ui.sd.layout.gui.impl.PopupButton;
import com.telsaria.studio.ui.sd.layout.gui.impl.RelatedEntities;
import com.telsaria.studio.ui.sd.layout.gui.impl.Tab;
import com.telsaria.studio.ui.sd.layout.gui.impl.Table;
import com.telsaria.studio.ui.sd.layout.gui.impl.Tree;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.ActionsComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.vaadin.server.ClientConnector;
import com.vaadin.server.PaintException;
import com.vaadin.server.PaintTarget;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.Connector;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.AbstractSplitPanel;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Field;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.LegacyComponent;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

/**
 * Registered as a visibility listener on the designer so that hiding the designer clears the
 * selection. It also implements LegacyComponent, so paintContent and changeVariables carry an
 * attribute and variable protocol alongside the shared state.
 */
public class LayoutEditor extends AbstractComponent implements ScreenLayoutDesigner.VisibilityChangeListener, LegacyComponent {

    /**
     * A negative value marks an undefined size, following the Vaadin Sizeable convention.
     */
    public static final float SIZE_UNDEFINED = -1;

    /**
     * Short keys shared with the client. The same names serve as paint attributes in paintContent
     * and as incoming variable keys in changeVariables, so both sides must change together.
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
     * The mere presence of one of these keys triggers a command. changeVariables handles at most
     * one per call, checking them in the order delete, copy, paste, cut.
     */
    public static final String VAR_DELETE = "del";
    public static final String VAR_COPY = "copy";
    public static final String VAR_PASTE = "paste";
    public static final String VAR_CUT = "cut";
    public static final String ATTR_MOVABLE = "mv";
    /**
     * Painted as true when the info bar should stay hidden for the active component.
     */
    public static final String DISABLE_INFOBAR = "di";

    public static final String CLASSNAME = "v-editorcanvas";

    /**
     * Root of the designed component tree. paintContent copies it into the shared state on every
     * paint.
     */
    private HasComponents root;
    private ScreenLayoutDesigner designer;

    /**
     * Both lists are created lazily on the first matching addListener, so they stay null until
     * then; the fire methods check for null.
     */
    private List<ComponentSelectListener> selectListeners;
    private List<ComponentDeleteListener> deleteListeners;

    /**
     * Whether the properties tab should open for the selection. It is reset to false whenever a
     * different component becomes active, and while it is false paintContent disables the info
     * bar.
     */
    private boolean showProperties;

    /**
     * Registers with the designer for visibility events and installs the RPC handler that receives
     * selection clicks and info-bar actions.
     */
    public LayoutEditor(HasComponents root, ScreenLayoutDesigner designer) {
        this.root = root;
        this.designer = designer;
        this.designer.addListener(this);
        registerRpc(new LayoutEditorServerRpcImpl(designer));
    }

    /**
     * Narrowing the return type matters because Vaadin derives the state class from the declared
     * return type of getState, which is what makes these casts hold.
     */
    @Override
    protected LayoutEditorState getState() {
        return (LayoutEditorState) super.getState();
    }

    /**
     * With false, the state is read without marking the component dirty; getActiveComponent uses
     * this for plain reads.
     */
    @Override
    protected LayoutEditorState getState(boolean markAsDirty) {
        return (LayoutEditorState) super.getState(markAsDirty);
    }

    /**
     * Uses a reference comparison, so only a different container instance marks the canvas for
     * repaint.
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
     * The active component is kept in shared state as a connector so that the client can see it.
     */
    public Component getActiveComponent() {
        return (Component) getState(false).activeComponent;
    }

    /**
     * Brings any enclosing tab to the front first, then stores the component. A different
     * component also leaves properties mode, while reselecting the same one only forces a repaint.
     */
    public void setActiveComponent(Component activeComponent) {
        openTabContainingActiveComponent(activeComponent);

        if (getActiveComponent() != activeComponent) {
            getState().activeComponent = activeComponent;
            setShowProperties(false);
        } else {
            markAsDirty();
        }
    }

    /**
     * Walks up from the component to its nearest Layout or Tab ancestor. If that ancestor is a Tab
     * inside a TabSheet and is not shown, the tab is selected, the selection is set again and the
     * hierarchy tree is synced. The walk stops at the first Layout, so only tabs reached before
     * any Layout ancestor are opened.
     */
    private void openTabContainingActiveComponent(Component activeComponent) {
        // There is nothing to open when there is no selection or the component is a Layout; this
        // case also ends the recursion on tabs.
        if (activeComponent == null || activeComponent instanceof Layout) {
            return;
        }
        HasComponents parent = activeComponent.getParent();
        while (parent != null) {
            if ((parent instanceof Layout) || (parent instanceof Tab)) {
                break;
            }
            parent = parent.getParent();
        }
        if (parent instanceof Tab && (parent.getParent() instanceof TabSheet)) {
            Tab tab = (Tab) parent;
            TabSheet tabSheet = ((TabSheet) parent.getParent());
            Component selectedTab = tabSheet.getSelectedTab();
            if (!Objects.equals(selectedTab, tab)) {
                tabSheet.setSelectedTab(tab);
                // Re-entering setActiveComponent is bounded: the tab is now selected, so the inner
                // call finds no tab to switch and simply stores the selection.
                setActiveComponent(activeComponent);
                designer.getEditorTools().getComponentHierarchy().setValue(ImmutableSet.of(activeComponent));
            }
            // Recursing on the tab itself opens an outer tab that contains it, so nested tab
            // sheets open from the inside out.
            openTabContainingActiveComponent(tab);
        }
    }

    /**
     * Paints the active component's size and, depending on the parent type, its alignment and
     * expand flags for the client. When no component is active, only the state root is refreshed.
     */
    public void paintContent(PaintTarget target) throws PaintException {
        // Refreshed on each paint because setRoot only marks the component dirty.
        getState().root = root;

        Component activeComponent = getActiveComponent();
        if (activeComponent != null) {
            // The info-bar action list is rebuilt for the current selection before the attributes
            // go out.
            initInfoBarComponents(activeComponent);

            // Sizes go out as a number plus a unit symbol, for example 100 with "%".
            // changeVariables parses the unit back with getUnitFromSymbol.
            target.addAttribute(VAR_WIDTH, activeComponent.getWidth());
            target.addAttribute(VAR_WIDTH_UNITS, activeComponent.getWidthUnits().getSymbol());
            target.addAttribute(VAR_HEIGHT, activeComponent.getHeight());
            target.addAttribute(VAR_HEIGHT_UNITS, activeComponent.getHeightUnits().getSymbol());

            Component parent = activeComponent.getParent();
            if (parent instanceof com.vaadin.ui.Layout.AlignmentHandler) {
                // A GridLayout only gives an alignment for components placed in an area. When the
                // area is null, no alignment attribute is sent.
                if (!(parent instanceof GridLayout) || ((GridLayout) parent).getComponentArea(activeComponent) != null) {
                    Alignment alignment = ((com.vaadin.ui.Layout.AlignmentHandler) activeComponent.getParent()).getComponentAlignment(activeComponent);
                    target.addAttribute(VAR_ALIGN, alignment.getBitMask());
                }
            }

            // In a HorizontalLayout, horizontal expansion needs both 100% width and an expand
            // ratio of exactly 1, while vertical expansion needs only 100% height. For example,
            // 100% width with ratio 0.5 paints exh as false. The VerticalLayout branch mirrors
            // this on the other axis.
            if (parent instanceof HorizontalLayout) {
                boolean expanded = ((HorizontalLayout) parent).getExpandRatio(activeComponent) == 1;

                boolean fullHeight = (activeComponent.getHeight() == 100 && activeComponent.getHeightUnits() == Sizeable.Unit.PERCENTAGE);
                boolean fullWidth = (activeComponent.getWidth() == 100 && activeComponent.getWidthUnits() == Sizeable.Unit.PERCENTAGE);

                target.addAttribute(VAR_EXPAND_VERT, fullHeight);
                target.addAttribute(VAR_EXPAND_HORIZ, fullWidth && expanded);
            } else if (parent instanceof VerticalLayout) {
                boolean expanded = ((VerticalLayout) parent).getExpandRatio(activeComponent) == 1;

                boolean fullHeight = (activeComponent.getHeight() == 100 && activeComponent.getHeightUnits() == Sizeable.Unit.PERCENTAGE);
                boolean fullWidth = (activeComponent.getWidth() == 100 && activeComponent.getWidthUnits() == Sizeable.Unit.PERCENTAGE);

                target.addAttribute(VAR_EXPAND_HORIZ, fullWidth);
                target.addAttribute(VAR_EXPAND_VERT, fullHeight && expanded);
            } else if (parent instanceof GridLayout && !(activeComponent instanceof GridRow)) {
                boolean expandedRow = rowIsExpanded(((GridLayout) parent), activeComponent);
                boolean expandedColumn = columnIsExpanded(((GridLayout) parent), activeComponent);

                boolean fullHeight = (activeComponent.getHeight() == 100 && activeComponent.getHeightUnits() == Sizeable.Unit.PERCENTAGE);
                boolean fullWidth = (activeComponent.getWidth() == 100 && activeComponent.getWidthUnits() == Sizeable.Unit.PERCENTAGE);

                target.addAttribute(VAR_EXPAND_HORIZ, fullWidth && expandedColumn);
                target.addAttribute(VAR_EXPAND_VERT, fullHeight && expandedRow);
            } else if (parent instanceof Panel || parent instanceof AbstractSplitPanel || parent instanceof TabSheet) {
                boolean fullHeight = (activeComponent.getHeight() == 100 && activeComponent.getHeightUnits() == Sizeable.Unit.PERCENTAGE);
                boolean fullWidth = (activeComponent.getWidth() == 100 && activeComponent.getWidthUnits() == Sizeable.Unit.PERCENTAGE);

                target.addAttribute(VAR_EXPAND_HORIZ, fullWidth);
                target.addAttribute(VAR_EXPAND_VERT, fullHeight);
            }

            // The info bar is hidden unless properties mode is on, and it is hidden in every case
            // for internal parts, Layouts and children of a Panel.
            if (!showProperties || activeComponent instanceof InternalPart || (activeComponent instanceof Layout) || (activeComponent.getParent() instanceof Panel)) {
                target.addAttribute(DISABLE_INFOBAR, true);
            }
        }
    }

    /**
     * Rebuilds the button list from scratch, and a component may get several buttons; for example,
     * a Table that is also an ActionsHolder gets both the action and the columns button. The ids
     * must match those handled in infoBarActionPerformed.
     */
    private void initInfoBarComponents(Component activeComponent) {
        getState().infoBarActions.clear();
        if (activeComponent instanceof GuiComponent.ActionsHolder && !(activeComponent instanceof ActionsNotSupported)) {
            LayoutEditorState.ActionInfo actionInfo = new LayoutEditorState.ActionInfo();
            actionInfo.id = "openActionEditor";
            actionInfo.icon = "img/canvas/quick-action-a.png";
            actionInfo.description = "Open action editor";

            getState().infoBarActions.add(actionInfo);
        }
        if (activeComponent instanceof Table || activeComponent instanceof DataGrid) {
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
     * Copies just the active component into the hierarchy clipboard; with no selection it does
     * nothing.
     */
    private void fireCopy() {
        Component activeComponent = getActiveComponent();
        if (activeComponent != null) {
            designer.getEditorTools().getComponentHierarchy().copyComponentsToClipboard(ImmutableSet.of(activeComponent));
        }
    }

    /**
     * Passes the active component to the hierarchy as the paste target.
     */
    private void firePaste() {
        Component activeComponent = getActiveComponent();
        if (activeComponent != null) {
            designer.getEditorTools().getComponentHierarchy().pasteComponentsFromClipboard(activeComponent);
        }
    }

    /**
     * Cut is a copy followed by fireDelete. The removal therefore depends on the registered delete
     * listeners, and with none registered the component is only copied.
     */
    private void fireCut() {
        Component activeComponent = getActiveComponent();
        if (activeComponent != null) {
            designer.getEditorTools().getComponentHierarchy().copyComponentsToClipboard(ImmutableSet.of(activeComponent));
            fireDelete();
        }
    }

    /**
     * Applies client edits to the active component. Commands are checked first and end the call;
     * otherwise expand toggles, alignment, width and height are applied in that order, each only
     * when its key is present.
     */
    @SuppressWarnings("unchecked")
    public void changeVariables(Object source, Map variables) {
        Component activeComponent = getActiveComponent();
        if (activeComponent != null) {
            // When the selection sits directly inside a CustomComponent other than the
            // RootComponent, the size and layout edits below act on that wrapper instead. The
            // canvas is repainted, while the stored selection stays as it was.
            Component ac = (Component) getState().activeComponent;
            if (ac.getParent() instanceof CustomComponent && !(ac.getParent() instanceof RootComponent)) {

                ac = ac.getParent();

                activeComponent = ac;
                markAsDirty();
            }
        }

        if (activeComponent != null) {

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

            Component parent = activeComponent.getParent();

            // The expand keys act as toggles: their values are ignored, and each handler flips the
            // current 100% state.
            if (variables.containsKey(VAR_EXPAND_VERT)) {
                handleExpandVert(activeComponent, parent);
            }

            if (variables.containsKey(VAR_EXPAND_HORIZ)) {
                handleExpandHoriz(activeComponent, parent);
            }


            // Alignment arrives as a Vaadin bit mask. It is written as its decimal string, and
            // only when it differs from the current alignment.
            if (parent instanceof com.vaadin.ui.Layout.AlignmentHandler) {
                if (variables.containsKey(VAR_ALIGN)) {
                    int bitMask = ((Integer) variables.get(VAR_ALIGN));
                    com.vaadin.ui.Layout.AlignmentHandler ah = (com.vaadin.ui.Layout.AlignmentHandler) parent;
                    int componentAlignmentBitMask = ah.getComponentAlignment(activeComponent).getBitMask();
                    if (bitMask != componentAlignmentBitMask) {
                        ComponentProperty p = GuiComponentProperties.ALIGNMENT;
                        designer.setComponentProperty(activeComponent, p, String.valueOf(bitMask));
                    }
                }
            }

            if (variables.containsKey(VAR_WIDTH)) {
                // The value is unboxed as a Float and paired with the unit symbol from its
                // companion key. A change in either the number or the unit triggers an update.
                float width = (float) variables.get(VAR_WIDTH);
                String symbol = (String) variables.get(VAR_WIDTH_UNITS);
                Sizeable.Unit unit = Sizeable.Unit.getUnitFromSymbol(symbol);
                if (width != activeComponent.getWidth() || unit != activeComponent.getWidthUnits()) {
                    ComponentProperty widthProperty = GuiComponentProperties.WIDTH;
                    SizeValue newValue = new SizeValue(width, unit);
                    // Besides recording the property through the designer, the new size is set on
                    // the live component at once.
                    activeComponent.setWidth(newValue.getSize(), newValue.getSizeUnits());
                    designer.setComponentProperty(activeComponent, widthProperty, newValue);
                }
            }

            if (variables.containsKey(VAR_HEIGHT)) {
                float height = (float) variables.get(VAR_HEIGHT);
                String symbol = (String) variables.get(VAR_HEIGHT_UNITS);
                Sizeable.Unit units = Sizeable.Unit.getUnitFromSymbol(symbol);
                if (height != activeComponent.getHeight() || units != activeComponent.getHeightUnits()) {
                    ComponentProperty heightProperty = GuiComponentProperties.HEIGHT;
                    SizeValue newValue = new SizeValue(height, units);
                    activeComponent.setHeight(newValue.getSize(), newValue.getSizeUnits());
                    designer.setComponentProperty(activeComponent, heightProperty, newValue);
                }
            }
        }
    }

    /**
     * Toggles the active component between 100% width and undefined width according to the parent
     * type. Where the code checks it, 100% is only set when the parent's own width is defined
     * (non-negative); otherwise a notification names the parent. In grids and horizontal layouts,
     * expand ratios are adjusted as well.
     */
    protected void handleExpandHoriz(Component activeComponent, Component parent) {
        // Marking the canvas dirty first makes the client re-read the flags even when nothing
        // changes, such as after a refused expansion.
        markAsDirty();
        SizeValue width = new SizeValue(activeComponent.getWidth(), activeComponent.getWidthUnits());
        if (parent instanceof VerticalLayout) {
            if (SizeValue.SIZE_100.equals(width)) {
                designer.setComponentProperty(activeComponent, GuiComponentProperties.WIDTH, SizeValue.SIZE_UNDEFINED);
            } else {
                if (parent.getWidth() >= 0) {
                    designer.setComponentProperty(activeComponent, GuiComponentProperties.WIDTH, SizeValue.SIZE_100);
                } else {
                    designer.getApp().showWrapNotification("Can not set width 100% because parent component('" +
                            getComponentName(parent) + "') with undefined width");
                }
            }
        } else if (parent instanceof HorizontalLayout) {
            HorizontalLayout layout = (HorizontalLayout) parent;
            // Collapsing also drops an expand ratio of exactly 1 down to 0, whereas expanding sets
            // only the width and leaves the ratio as it was.
            if (SizeValue.SIZE_100.equals(width)) {
                float expandRatio = layout.getExpandRatio(activeComponent);
                if (expandRatio == 1) {
                    layout.setExpandRatio(activeComponent, 0);
                }
                designer.setComponentProperty(activeComponent, GuiComponentProperties.WIDTH, SizeValue.SIZE_UNDEFINED);
            } else {
                if (parent.getWidth() >= 0) {
                    designer.setComponentProperty(activeComponent, GuiComponentProperties.WIDTH, SizeValue.SIZE_100);
                } else {
                    designer.getApp().showWrapNotification("Can not set width 100% because parent component('" +
                            getComponentName(parent) + "') with undefined width");
                }
            }
        } else if (parent instanceof GridLayout) {
            GridLayout layout = (GridLayout) parent;
            GridLayout.Area area = layout.getComponentArea(activeComponent);
            // A component spanning several columns just toggles its width; column ratios stay
            // untouched because no single column owns it.
            if (area.getColumn1() != area.getColumn2()) {
                if (SizeValue.SIZE_100.equals(width)) {
                    designer.setComponentProperty(activeComponent, GuiComponentProperties.WIDTH, SizeValue.SIZE_UNDEFINED);
                } else {
                    designer.setComponentProperty(activeComponent, GuiComponentProperties.WIDTH, SizeValue.SIZE_100);
                }
            } else {
                if (SizeValue.SIZE_100.equals(width)) {
                    designer.setComponentProperty(activeComponent, GuiComponentProperties.WIDTH, SizeValue.SIZE_UNDEFINED);
                    int col = area.getColumn1();
                    // The column ratio is reset to 0 only when no component in the column still
                    // reports 100% width.
                    if (layout.getColumnExpandRatio(col) == 1 && !columnHasFullWidthComponents(layout, col)) {
                        layout.setColumnExpandRatio(col, 0);
                    }
                } else {
                    if (parent.getWidth() >= 0) {
                        designer.setComponentProperty(activeComponent, GuiComponentProperties.WIDTH, SizeValue.SIZE_100);
                        int col = area.getColumn1();
                        // Only a ratio of 0 is raised to 1; any other ratio already set on the
                        // column is kept.
                        if (layout.getColumnExpandRatio(col) == 0) {
                            layout.setColumnExpandRatio(col, 1);
                        }
                    } else {
                        designer.getApp().showWrapNotification("Can not set width 100% because parent component('" +
                                getComponentName(parent) + "') with undefined width");
                    }
                }
            }
        } else if (parent instanceof Panel) {
            // Panels, split panels and tab sheets need no parent-size check or ratio change, so
            // the width simply toggles.
            if (SizeValue.SIZE_100.equals(width)) {
                designer.setComponentProperty(activeComponent, GuiComponentProperties.WIDTH, SizeValue.SIZE_UNDEFINED);
            } else {
                designer.setComponentProperty(activeComponent, GuiComponentProperties.WIDTH, SizeValue.SIZE_100);
            }
        } else if (parent instanceof AbstractSplitPanel) {
            if (SizeValue.SIZE_100.equals(width)) {
                designer.setComponentProperty(activeComponent, GuiComponentProperties.WIDTH, SizeValue.SIZE_UNDEFINED);
            } else {
                designer.setComponentProperty(activeComponent, GuiComponentProperties.WIDTH, SizeValue.SIZE_100);
            }
        } else if (parent instanceof TabSheet) {
            if (SizeValue.SIZE_100.equals(width)) {
                designer.setComponentProperty(activeComponent, GuiComponentProperties.WIDTH, SizeValue.SIZE_UNDEFINED);
            } else {
                designer.setComponentProperty(activeComponent, GuiComponentProperties.WIDTH, SizeValue.SIZE_100);
            }
        }
    }

    /**
     * Vertical counterpart of handleExpandHoriz, toggling between 100% height and undefined
     * height. Both linear layouts share one branch here because neither has its expand ratio
     * changed by this toggle. Grid rows get the same ratio bookkeeping that grid columns get for
     * width.
     */
    protected void handleExpandVert(Component activeComponent, Component parent) {
        markAsDirty();
        SizeValue height = new SizeValue(activeComponent.getHeight(), activeComponent.getHeightUnits());
        if (parent instanceof VerticalLayout || parent instanceof HorizontalLayout) {
            if (SizeValue.SIZE_100.equals(height)) {
                designer.setComponentProperty(activeComponent, GuiComponentProperties.HEIGHT, SizeValue.SIZE_UNDEFINED);
            } else {
                if (parent.getHeight() >= 0) {
                    designer.setComponentProperty(activeComponent, GuiComponentProperties.HEIGHT, SizeValue.SIZE_100);
                } else {
                    designer.getApp().showWrapNotification("Can not set height 100% because parent component('" +
                            getComponentName(parent) + "') with undefined height");
                }
            }
        } else if (parent instanceof GridLayout) {
            GridLayout layout = (GridLayout) parent;
            GridLayout.Area area = layout.getComponentArea(activeComponent);
            if (area.getRow1() != area.getRow2()) {
                if (SizeValue.SIZE_100.equals(height)) {
                    designer.setComponentProperty(activeComponent, GuiComponentProperties.HEIGHT, SizeValue.SIZE_UNDEFINED);
                } else {
                    designer.setComponentProperty(activeComponent, GuiComponentProperties.HEIGHT, SizeValue.SIZE_100);
                }
            } else {
                if (SizeValue.SIZE_100.equals(height)) {
                    designer.setComponentProperty(activeComponent, GuiComponentProperties.HEIGHT, SizeValue.SIZE_UNDEFINED);
                    int row = area.getRow1();
                    // The row ratio falls back to 0 only if no cell in the row still reports 100%
                    // height.
                    if (layout.getRowExpandRatio(row) == 1 && !rowHasFullHeightComponents(layout, row)) {
                        layout.setRowExpandRatio(row, 0);
                    }
                } else {
                    if (parent.getHeight() >= 0) {
                        designer.setComponentProperty(activeComponent, GuiComponentProperties.HEIGHT, SizeValue.SIZE_100);
                        int row = area.getRow1();
                        if (layout.getRowExpandRatio(row) == 0) {
                            layout.setRowExpandRatio(row, 1);
                        }
                    } else {
                        designer.getApp().showWrapNotification("Can not set height 100% because parent component('" +
                                getComponentName(parent) + "') with undefined height");
                    }
                }
            }
        } else if (parent instanceof Panel) {
            if (SizeValue.SIZE_100.equals(height)) {
                designer.setComponentProperty(activeComponent, GuiComponentProperties.HEIGHT, SizeValue.SIZE_UNDEFINED);
            } else {
                designer.setComponentProperty(activeComponent, GuiComponentProperties.HEIGHT, SizeValue.SIZE_100);
            }
        } else if (parent instanceof AbstractSplitPanel) {
            if (SizeValue.SIZE_100.equals(height)) {
                designer.setComponentProperty(activeComponent, GuiComponentProperties.HEIGHT, SizeValue.SIZE_UNDEFINED);
            } else {
                designer.setComponentProperty(activeComponent, GuiComponentProperties.HEIGHT, SizeValue.SIZE_100);
            }
        } else if (parent instanceof TabSheet) {
            if (SizeValue.SIZE_100.equals(height)) {
                designer.setComponentProperty(activeComponent, GuiComponentProperties.HEIGHT, SizeValue.SIZE_UNDEFINED);
            } else {
                designer.setComponentProperty(activeComponent, GuiComponentProperties.HEIGHT, SizeValue.SIZE_100);
            }
        }
    }

    /**
     * Used in notifications. It prefers a non-blank component id and otherwise falls back to a
     * simple type name from ComponentModelMapper.
     */
    private String getComponentName(Component component) {
        if (component instanceof Identifiable && StringUtils.isNotBlank(((Identifiable) component).getComponentId())) {
            return ((Identifiable) component).getComponentId();
        } else {
            return ComponentModelMapper.getComponentSimpleName(component);
        }
    }

    /**
     * Scans every column of the row. A spanning component may be met more than once, which does
     * not change the boolean result.
     */
    private boolean rowHasFullHeightComponents(GridLayout layout, int row) {
        for (int i = 0; i < layout.getColumns(); i++) {
            Component c = layout.getComponent(i, row);
            if (c != null && c.getHeight() == 100 && c.getHeightUnits() == Sizeable.Unit.PERCENTAGE) {
                return true;
            }
        }

        return false;
    }

    /**
     * True only for a component confined to one row whose ratio is exactly 1; a component spanning
     * rows 1 to 2 gives false whatever the ratios are.
     */
    private boolean rowIsExpanded(GridLayout layout, Component component) {
        GridLayout.Area a = layout.getComponentArea(component);

        if (a.getRow1() != a.getRow2()) {
            return false;
        }

        return layout.getRowExpandRatio(a.getRow1()) == 1.0f;
    }

    /**
     * Column counterpart of rowIsExpanded, with the same rule that a spanning component never
     * counts as expanded.
     */
    private boolean columnIsExpanded(GridLayout layout, Component component) {
        GridLayout.Area a = layout.getComponentArea(component);

        if (a.getColumn1() != a.getColumn2()) {
            return false;
        }

        return layout.getColumnExpandRatio(a.getColumn1()) == 1.0f;
    }

    /**
     * Column counterpart of rowHasFullHeightComponents, scanning every row at the given column.
     */
    private boolean columnHasFullWidthComponents(GridLayout layout, int column) {
        for (int i = 0; i < layout.getRows(); i++) {
            Component c = layout.getComponent(column, i);
            if (c != null && c.getWidth() == 100 && c.getWidthUnits() == Sizeable.Unit.PERCENTAGE) {
                return true;
            }
        }

        return false;
    }

    /**
     * Duplicate registration is allowed and makes that listener fire twice.
     */
    public void addListener(ComponentSelectListener listener) {
        if (selectListeners == null) {
            selectListeners = new LinkedList<>();
        }
        selectListeners.add(listener);
    }

    /**
     * Ignores null listeners and calls made before any registration.
     */
    public void removeListener(ComponentSelectListener listener) {
        if (listener != null && selectListeners != null) {
            selectListeners.remove(listener);
        }
    }

    /**
     * Each listener receives the component stored as active, which the RPC sets just before
     * calling this.
     */
    private void fireSelect() {
        if (selectListeners != null) {
            Component activeComponent = getActiveComponent();
            for (ComponentSelectListener listener : selectListeners) {
                listener.componentSelect(activeComponent);
            }
        }
    }

    /**
     * Hiding the designer clears the selection, which also turns properties mode off.
     */
    @Override
    public void visibilityChanged(boolean visible) {
        if (!visible) {
            setActiveComponent(null);
        }
    }

    /**
     * Turning the flag off only records it; turning it on also brings the properties tab forward
     * when editor tools exist.
     */
    public void setShowProperties(boolean showProperties) {
        this.showProperties = showProperties;
        updateVisibleProperties();
    }

    private void updateVisibleProperties() {
        if (showProperties) {
            EditorTools editorTools = designer.getEditorTools();
            if (editorTools != null) {
                editorTools.openPropertiesTab();
            }
        }
    }

    public void addListener(ComponentDeleteListener listener) {
        if (deleteListeners == null) {
            deleteListeners = new LinkedList<>();
        }
        deleteListeners.add(listener);
    }

    /**
     * Each delete listener receives the active component; the canvas itself removes nothing.
     */
    private void fireDelete() {
        if (deleteListeners != null) {
            Component activeComponent = getActiveComponent();

            for (ComponentDeleteListener listener : deleteListeners) {
                listener.componentDelete(activeComponent);
            }
        }
    }

    /**
     * Callbacks fired after a click on the canvas selects a component.
     */
    interface ComponentSelectListener {
        void componentSelect(Component component);
    }

    /**
     * Fired for delete and cut requests coming from the canvas.
     */
    interface ComponentDeleteListener {
        void componentDelete(Component component);
    }


    /**
     * Handles client calls for this editor and keeps its own reference to the same designer the
     * outer class holds.
     */
    private class LayoutEditorServerRpcImpl implements LayoutEditorServerRpc {
        private final ScreenLayoutDesigner designer;

        public LayoutEditorServerRpcImpl(ScreenLayoutDesigner designer) {
            this.designer = designer;
        }

        @Override
        public void onSelect(String connectorId, boolean showProperties) {
            // Falls back to the thread's current UI when getUI returns null, such as before the
            // canvas is attached.
            UI ui = getUI();
            if (ui == null) {
                ui = UI.getCurrent();
            }
            ClientConnector connector = ui.getConnectorTracker().getConnector(connectorId);
            // The canvas names the innermost component under a click, which may be an internal part of a
            // screen component (a table's InternalTable) or a Vaadin component inside one: the nearest
            // component that the hierarchy shows is selected, and a click outside them selects nothing.
            Component component = (Component) connector;
            while (component != null && !designer.getEditorTools().getComponentHierarchy().containsId(component)) {
                component = component.getParent();
            }
            // Reached when the connector id is unknown or no ancestor is in the hierarchy; the
            // previous selection is then left unchanged.
            if (component == null) {
                return;
            }
            // The order matters. setActiveComponent resets properties mode for a new component, so
            // the client's flag is applied afterwards, and listeners fire last so they see the new
            // selection.
            setActiveComponent(component);
            setShowProperties(showProperties);
            fireSelect();
        }

        @Override
        public void infoBarActionPerformed(String actionId) {
            // Any info-bar click turns on properties mode, bringing forward the properties editor
            // whose fields are looked up next.
            setShowProperties(true);
            TabularPropertiesEditor propertiesEditor = designer.getEditorTools().getPropertiesEditor();
            Connector activeComponent = getState().activeComponent;
            // The action ids mirror those built in initInfoBarComponents, and each branch rechecks
            // the type of the current selection before casting.
            if ("openActionEditor".equals(actionId)) {
                if (activeComponent instanceof GuiComponent.ActionsHolder && !(activeComponent instanceof ActionsNotSupported)) {
                    ActionsComponentProperty actionsComponentProperty = null;
                    // Only tables, data grids, picker fields, trees and popup buttons map to an
                    // actions property; any other action holder ends the call here.
                    if (activeComponent instanceof Table || activeComponent instanceof DataGrid) {
                        actionsComponentProperty = GuiComponentProperties.TABLE_ACTIONS;
                    } else if (activeComponent instanceof PickerField) {
                        actionsComponentProperty = GuiComponentProperties.PICKER_ACTIONS;
                    } else if (activeComponent instanceof Tree) {
                        actionsComponentProperty = GuiComponentProperties.TREE_ACTIONS;
                    } else if (activeComponent instanceof PopupButton) {
                        actionsComponentProperty = GuiComponentProperties.POPUP_BUTTON_ACTIONS;
                    }

                    if (actionsComponentProperty == null) {
                        return;
                    }

                    Field actions = propertiesEditor.getField(actionsComponentProperty);
                    if (actions != null) {
                        handleObjectProperty(actionsComponentProperty, (Component) activeComponent, actions);
                    }
                }
            }

            if ("openTableColumnsEditor".equals(actionId)) {
                if (activeComponent instanceof Table || activeComponent instanceof DataGrid) {
                    ObjectComponentProperty tableColumnsProperty;

                    // GroupTable is tested first, so its own columns property is chosen ahead of
                    // the DataGrid and plain Table cases.
                    if (activeComponent instanceof GroupTable) {
                        tableColumnsProperty = GuiComponentProperties.GROUP_TABLE_COLUMNS;
                    } else if (activeComponent instanceof DataGrid) {
                        tableColumnsProperty = GuiComponentProperties.DATA_GRID_COLUMNS;
                    } else {
                        tableColumnsProperty = GuiComponentProperties.TABLE_COLUMNS;
                    }

                    Field columns = propertiesEditor.getField(tableColumnsProperty);
                    if (columns != null) {
                        handleObjectProperty(tableColumnsProperty, (Component) activeComponent, columns);
                    }
                }
            }

            if ("openFieldGroupFieldsEditor".equals(actionId)) {
                if (activeComponent instanceof FieldGroup) {
                    Field actions = propertiesEditor.getField(GuiComponentProperties.FIELD_GROUP_FIELDS);
                    if (actions != null) {
                        handleObjectProperty(GuiComponentProperties.FIELD_GROUP_FIELDS, (Component) activeComponent, actions);
                    }
                }
            }

            if ("openPropertyEditor".equals(actionId)) {
                if (activeComponent instanceof RelatedEntities) {
                    Field properties = propertiesEditor.getField(GuiComponentProperties.RELATED_ENTITIES_PROPERTIES);
                    if (properties != null) {
                        handleObjectProperty(GuiComponentProperties.RELATED_ENTITIES_PROPERTIES, (Component) activeComponent, properties);
                    }
                }
            }
        }

        /**
         * Creates the property's own handler for the component with the designer's app, screen and
         * code navigator. It then starts editing from the field's current value and passes the
         * field itself along.
         */
        private void handleObjectProperty(ObjectComponentProperty objectComponentProperty, Component activeComponent, Field actions) {
            objectComponentProperty.createHandler(
                    activeComponent,
                    designer.getApp(),
                    designer.getScreen(),
                    designer.getCodeNavigator()).editProperty(
                            actions.getValue(),
                            actions
            );
        }
    }
}
