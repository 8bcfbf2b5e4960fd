/*
 * Carries out drops on the screen designer's component tree: moves of components already in the
 * screen, and inserts of new components from the palette. An internal drop first works out a
 * target node and a location relative to it: before a child, inside a node, or after it. It then
 * checks every selected component against that target. Finally it branches on the container kind
 * (ordered layout, grid row or cell, form column, split panel, tab sheet) and removes each
 * component from its old parent and adds it at the computed place through the shared component
 * processor. Palette drops pick a container and send non-visual elements such as actions, timers
 * and data sources to their own sections under the root window; a missing section is created at a
 * fixed position. Other components are added at the indicated position. Refusals usually show a
 * notification and return false, and a finished drop makes the moved or added components the
 * editor's active selection.
 */
package com.telsaria.studio.intellij.ui.sd.designer.dd;

import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentHierarchy;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentInitializer;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentTreeNode;
import com.telsaria.studio.intellij.ui.sd.designer.DesignerComponentProcessor;
import com.telsaria.studio.intellij.ui.sd.designer.ScreenLayoutDesigner;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.RootComponent;
import com.telsaria.studio.ui.sd.layout.components.LayoutPlaceHolder;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.InternalPart;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.SelectiveContainer;
import com.telsaria.studio.ui.sd.layout.gui.impl.Form;
import com.telsaria.studio.ui.sd.layout.gui.impl.FormColumn;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridLayout;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridRow;
import com.telsaria.studio.ui.sd.layout.gui.impl.Layout;
import com.telsaria.studio.ui.sd.layout.gui.impl.PopupButton;
import com.telsaria.studio.ui.sd.layout.gui.impl.RelatedEntities;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.ScrollBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.ScrollBoxPanel;
import com.telsaria.studio.ui.sd.layout.gui.impl.Tab;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Action;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Actions;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.DialogMode;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Timer;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Timers;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractData;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.Data;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds.AbstractDatasourceComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds.DsContext;
import com.telsaria.studio.ui.util.UiHelper;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.AbstractSplitPanel;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.GridLayout.OverlapsException;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.Layout.AlignmentHandler;
import com.vaadin.ui.Panel;
import com.vaadin.ui.SingleComponentContainer;
import com.vaadin.ui.TabSheet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultMutableTreeNode;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

import static com.telsaria.studio.intellij.ui.sd.designer.dd.ComponentHierarchyDropHandler.VerticalDropLocation.BOTTOM;
import static com.telsaria.studio.intellij.ui.sd.designer.dd.ComponentHierarchyDropHandler.VerticalDropLocation.MIDDLE;
import static com.telsaria.studio.intellij.ui.sd.designer.dd.ComponentHierarchyDropHandler.VerticalDropLocation.TOP;

/**
 * Supplies the two drop kinds the hierarchy drop handler dispatches: tree-internal moves and
 * palette inserts. Both end in calls on the component processor taken from the tree.
 */
public class ComponentHierarchyDropHandler extends JHierarchyDropHandler {

    /**
     * Performs every structural add, remove, tab insert and grid-row insert made here, so the tree
     * and layout stay in step with the model.
     */
    private final DesignerComponentProcessor componentProcessor;
    /**
     * Used only at the end of a drop, to make the dropped components the active ones in the editor
     * tools.
     */
    private ScreenLayoutDesigner designer;

    /**
     * Source of the current selection, the screen layout, parent checks and the rule on which
     * nodes accept children.
     */
    private ComponentHierarchy tree;

    /**
     * Fixed order of the non-visual sections directly under the root window;
     * processChildRootComponent counts the existing sections listed before a class to find where a
     * newly created section goes.
     */
    private static final Class<?>[] ORDER_ROOT_COMPONENT_CLASSES = new Class<?>[]{
            Data.class,
            DsContext.class,
            Timers.class,
            Actions.class,
            DialogMode.class
    };


    /**
     * The processor is read from the tree once, so this handler and the tree work on the same
     * processor instance.
     */
    public ComponentHierarchyDropHandler(ComponentHierarchy tree, ScreenLayoutDesigner designer) {
        super(tree);
        this.tree = tree;
        this.componentProcessor = tree.componentProcessor;
        this.designer = designer;
    }

    /**
     * Turns a Swing tree drop into a target component and a location, then delegates the checks
     * and the move to handleInternalDropAt.
     */
    @Override
    protected boolean handleInternalDrop(TransferHandler.TransferSupport support, final DefaultMutableTreeNode parent,
                                         List<ComponentTreeNode> list) {
        // The first node of the dragged list supplies the component whose parent defines where the
        // whole selection comes from.
        Component component = list.get(0).getComponent();
        // Swing reports -1 when the drop lands on the parent node itself and a child position when
        // it lands between children.
        int childIndex = ((JTree.DropLocation) support.getDropLocation()).getChildIndex();

        VerticalDropLocation location = MIDDLE;
        Component dropComponent = ((ComponentTreeNode) parent).getComponent();

        // A drop between two children targets the child that follows, with TOP meaning "insert
        // before it". A drop after the last child (index equal to child count) stays MIDDLE on the
        // parent.
        if (childIndex >= 0 && childIndex < parent.getChildCount()) {
            location = TOP;
            ComponentTreeNode node = (ComponentTreeNode) parent.getChildAt(childIndex);
            dropComponent = node.getComponent();
        }

        // If the dragged component is part of the tree selection, the whole selection moves in
        // selection order; otherwise only the dragged one moves. The LinkedHashSet keeps that
        // order and drops duplicates.
        Set<Component> selected = new LinkedHashSet<>();
        Collection<Component> components = tree.getSelectedComponents();
        if (components.contains(component))
            selected.addAll(components);
        else
            selected.add(component);

        // Filled during validation with each component's alignment in its old parent, so the
        // alignment can be restored in the new parent.
        Map<Component, Alignment> alignments = new HashMap<>();

        // A null target, or the root window while any selected component is a visual one, is
        // redirected into the screen layout so visual components never land directly under the
        // root window.
        if (dropComponent == null || (dropComponent instanceof RootWindow && StreamEx.of(components).select(GuiComponent.class).anyMatch(Objects::nonNull))) {
            location = MIDDLE;
            dropComponent = tree.getScreenLayout();
        }

        // Disable dragging out of a panel
        if (component.getParent() instanceof Panel) {
            return false;
        }
        // The empty alignments map is passed in and filled by handleInternalDropAt itself.
        return handleInternalDropAt(component, location, dropComponent, selected, alignments);
    }

    /**
     * Validates every selected component against the target, then moves them all according to
     * location. Returns false when a check fails before anything is moved. A later grid or form
     * cell move that fails only shows a notification, and the method can still return true.
     */
    private boolean handleInternalDropAt(final Component component, VerticalDropLocation location,
                                         final Component dropComponent,
                                         final Set<Component> selected,
                                         final Map<Component, Alignment> alignments) {
        // All selected components must share this parent; most move branches below dispatch on it
        // rather than on the target's parent.
        final ComponentContainer oldParent = (ComponentContainer) ModelHelper.getParent(component);
        boolean isGridRow = false;
        boolean isTab = false;
        boolean isFormColumn = false;
        // The three flags are reassigned on each pass, so after the loop they describe the last
        // component of the selection.
        for (Component comp : selected) {
            isGridRow = comp instanceof GridRow;
            isTab = comp instanceof Tab;
            isFormColumn = comp instanceof FormColumn;

            // Mixed parents are refused outright, since the branches below remove each component
            // from one shared oldParent.
            if (oldParent != (ComponentContainer) ModelHelper.getParent(comp)) {
                return false;
            }
            // Grid rows and form columns carry no alignment in their parent, so they are skipped.
            if (oldParent instanceof AlignmentHandler && !isGridRow && !isFormColumn) {
                alignments.put(comp, ((AlignmentHandler) oldParent).getComponentAlignment(comp));
            }
            // A component the tree reports as a component parent may not be moved into the screen
            // layout.
            if (dropComponent == tree.getScreenLayout() && tree.isComponentParent(comp)) {
                showNotification("Element cannot be moved", null);
                return false;
            }
            if (!UiHelper.allowInsert(dropComponent)) {
                showNotification("Element can not be overridden", null);
                return false;
            }
            if (!UiHelper.allowInsertToMainWindowLayout(dropComponent, comp)) {
                showNotification(String.format("Element with the same name(%s) already exists in layout",
                                comp.getClass().getSimpleName()),
                        null);
                return false;
            }
            // Direct children of a RootComponent cannot be dragged.
            if (comp.getParent() instanceof RootComponent) {
                return false;
            }
            if (comp instanceof DialogMode) {
                showNotification("Dialog mode cannot be moved", null);
                return false;
            }
            // Non-visual elements may only move within their own section: actions under Actions,
            // timers under Timers, data source components under DsContext, data components under
            // Data. Form columns may move only into a form or onto another column.
            if (comp instanceof Action && !equalsOrHasParent(dropComponent, Actions.class)) {
                showNotification("Action can only be moved to the Actions section", null);
                return false;
            }

            if (comp instanceof FormColumn &&
                    !(dropComponent instanceof Form) && !(dropComponent instanceof FormColumn)) {
                showNotification("FormColumn can only be moved to the Form section", null);
                return false;
            }
            if (comp instanceof Timer && !equalsOrHasParent(dropComponent, Timers.class)) {
                showNotification("Timer can only be moved to the Timers section", null);
                return false;
            }
            if (comp instanceof AbstractDatasourceComponent &&
                    !equalsOrHasParent(dropComponent, DsContext.class)) {
                showNotification("Datasource component can only be moved to the DsContext section", null);
                return false;
            }
            if (comp instanceof AbstractData &&
                    !equalsOrHasParent(dropComponent, Data.class)) {
                showNotification("Datasource component can only be moved to the Data section", null);
                return false;
            }
            // Dropping inside a node also needs the target to accept the component: popup buttons,
            // selective containers and internal parts each apply their own rules.
            if (location == MIDDLE) {
                if (!checkPopupButton(dropComponent, comp))
                    return false;
                if (dropComponent instanceof SelectiveContainer && !((SelectiveContainer) dropComponent).canContain(comp))
                    return false;
                if (comp instanceof InternalPart && !((InternalPart) comp).isSuitableFor(dropComponent))
                    return false;
                // A split panel holds at most two components, so a full one refuses a drop into
                // it.
                if (dropComponent instanceof AbstractSplitPanel &&
                        ((AbstractSplitPanel) dropComponent).getFirstComponent() != null &&
                        ((AbstractSplitPanel) dropComponent).getSecondComponent() != null) {
                    showNotification("Layout error", "There is no space in split panel");
                    return false;
                }
                if (dropComponent instanceof FormColumn && isFormColumn)
                    return false;
                // Once a form has columns, plain components must go into a column rather than into
                // the form itself.
                if (dropComponent instanceof Form && !(comp instanceof FormColumn) && !((Form) dropComponent).getFormColumns().isEmpty()) {
                    showNotification("Layout error", "Please add component to a column");
                    return false;
                }
            } else {
                // Beside a form column (TOP or BOTTOM) only another form column may be placed.
                if (dropComponent instanceof FormColumn && !(comp instanceof FormColumn)) {
                    showNotification("Layout error", "Please add component to a column");
                    return false;
                }
            }

            // Prevent cycle in hierarchy

            if ((comp instanceof ComponentContainer || comp instanceof SingleComponentContainer) &&
                    (dropComponent instanceof ComponentContainer || dropComponent instanceof SingleComponentContainer)) {
                // Walks up from the target; if the dragged container is an ancestor of the target,
                // moving it there would make it its own ancestor.
                for (Component c = dropComponent.getParent(); c != null; c = c.getParent()) {
                    if (c == comp)
                        return false;
                }
            }
        }

        // The flags here come from the last component checked.
        if (location == MIDDLE && !isGridRow && !tree.areChildrenAllowedAndContains(dropComponent)) {
            // components cannot be dropped inside this one;
            // use the bottom area instead
            location = BOTTOM;
        }

        if (location == MIDDLE) {
            // Move the dropped component inside
            if (dropComponent instanceof HasComponents && !isGridRow && !isFormColumn) {
                // Each component goes in through the processor; a refusal stops the loop part-way.
                if (dropComponent instanceof AbstractOrderedLayout) {
                    boolean dropped = false;
                    for (Component comp : selected) {
                        final AbstractOrderedLayout newParent = (AbstractOrderedLayout) dropComponent;
                        try {
                            // Adding takes comp from oldParent only once the layout accepts it, so
                            // a refused component stays where it was.
                            componentProcessor.add(comp, newParent);
                            dropped = true;
                        } catch (Exception e) {
                            componentCouldNotBeDroppedThere();
                            // Returns true if earlier components of the selection were already
                            // moved, so a partial move still counts as a drop.
                            return dropped;
                        }
                    }
                } else if (dropComponent instanceof GridRow) {
                    // Fills free cells in the row, where a free cell holds a LayoutPlaceHolder.
                    // For example, in a four-column row [A, P, P, B] columns 1 and 2 are free, and
                    // a selection of three is refused before anything moves.
                    GridLayout grid = ((GridRow) dropComponent).getParent();
                    int rowIndex = grid.getGridRows().indexOf(dropComponent);
                    int columns = grid.getColumns();
                    List<Integer> availableColNumbers = new ArrayList<>();
                    for (int i = 0; i < columns; i++) {
                        if (grid.getComponent(i, rowIndex) instanceof LayoutPlaceHolder) {
                            availableColNumbers.add(i);
                        }
                    }
                    if (availableColNumbers.size() < selected.size()) {
                        return false;
                    }
                    Iterator<Integer> iter = availableColNumbers.iterator();
                    for (Component comp : selected) {
                        componentProcessor.remove(comp, oldParent, false);
                        // Selected components take the free columns from left to right in
                        // selection order.
                        componentProcessor.add(comp, grid, iter.next(), rowIndex);
                        grid.setComponentAlignment(comp, alignments.getOrDefault(comp, Alignment.TOP_LEFT));
                    }
                } else if (dropComponent instanceof FormColumn) {
                    // Fills empty (null) cells of the column top to bottom, and adds rows to the
                    // form when there are not enough.
                    Form form = ((FormColumn) dropComponent).getForm();
                    int colIndex = form.getFormColumns().indexOf(dropComponent);
                    int rows = form.getRows();
                    List<Integer> availableRows = new ArrayList<>();
                    for (int i = 0; i < rows; i++) {
                        if (form.getComponent(colIndex, i) == null) {
                            availableRows.add(i);
                        }
                    }
                    // For example, with 3 rows, only row 2 free and 3 components selected,
                    // insufficientRows is 2. The form grows to 5 rows and the free rows become [2,
                    // 3, 4].
                    int insufficientRows = selected.size() - availableRows.size();
                    if (insufficientRows > 0) {
                        int newRows = rows + insufficientRows;
                        form.setRows(newRows);
                        for (int i = insufficientRows; i > 0; i--) {
                            availableRows.add(newRows - i);
                        }
                    }
                    Iterator<Integer> iter = availableRows.iterator();
                    for (Component comp : selected) {
                        componentProcessor.remove(comp, oldParent, false);
                        // Compressing after each removal closes the gap the component left in its
                        // old form before it is re-added.
                        if (oldParent instanceof Form) {
                            ((Form) oldParent).compress();
                        }
                        componentProcessor.add(comp, form, colIndex, iter.next());
                        form.setComponentAlignment(comp, alignments.getOrDefault(comp, Alignment.TOP_LEFT));
                    }
                } else if (dropComponent instanceof ComponentContainer) {
                    // Capacity is 2 minus the current count; a split panel with one component
                    // accepts at most one more.
                    if (dropComponent instanceof AbstractSplitPanel) {
                        AbstractSplitPanel sp = (AbstractSplitPanel) dropComponent;
                        int remainingSize = 2 - sp.getComponentCount();
                        if (selected.size() > remainingSize) {
                            return false;
                        }
                    }
                    for (Component comp : selected) {
                        componentProcessor.remove(comp, oldParent, false);
                        componentProcessor.add(comp, (ComponentContainer) dropComponent);
                    }
                } else if (dropComponent instanceof ScrollBoxPanel) {
                    // A scroll box panel is filled through its internal layout, not directly.
                    for (Component comp : selected) {
                        componentProcessor.remove(comp, oldParent, false);
                        componentProcessor.add(comp, ((ScrollBoxPanel) dropComponent).getInternalLayout());
                    }
                }
                // Re-applies the old alignments, with TOP_LEFT for components whose old parent had
                // none, when the target itself handles alignment.
                if (dropComponent instanceof AlignmentHandler) {
                    for (Component comp : selected) {
                        ((AlignmentHandler) dropComponent).setComponentAlignment(comp,
                                alignments.getOrDefault(comp, Alignment.TOP_LEFT));
                    }

                }
            }
        } else if (location == TOP) {
            // Move the dropped components before the drop target
            for (Component comp : selected) {
                // Refuses a component that is itself the shared parent, and tabs whose parent is
                // not a tab sheet.
                if (oldParent == comp) {
                    return false;
                }
                if (isTab && !(oldParent instanceof TabSheet)) {
                    return false;
                }
            }
            // Placement before the target happens in the target's parent, which may differ from
            // oldParent.
            final HasComponents newParent = ModelHelper.getParent(dropComponent);
            if (newParent instanceof AbstractOrderedLayout) {
                for (Component comp : selected) {
                    componentProcessor.remove(comp, oldParent, false);
                    final AbstractOrderedLayout newParentLayout =
                            (AbstractOrderedLayout) newParent;
                    // The index is read again on each pass, so the order is kept: dropping A and B
                    // before X at index 2 puts A at 2 (X moves to 3), then B at 3, giving A, B, X.
                    int index = newParentLayout.getComponentIndex(dropComponent);
                    if (index == -1) {
                        componentProcessor.add(comp, newParentLayout);
                    } else {
                        componentProcessor.add(comp, newParentLayout, index);
                    }
                    newParentLayout.setComponentAlignment(comp, alignments.getOrDefault(comp, Alignment.TOP_LEFT));
                }
            } else if (newParent instanceof GridLayout && (oldParent != newParent) && !(dropComponent instanceof GridRow)) {
                GridLayout newParentLayout = (GridLayout) newParent;
                int row = newParentLayout.getComponentArea(dropComponent).getRow1();
                if (row >= 0 && newParentLayout.getGridRows().size() > row) {
                    for (Component comp : selected) {
                        handleInternalDropForGrid(newParentLayout, comp, dropComponent, Alignment.TOP_LEFT, location, row);
                    }
                }
            } else if (oldParent instanceof AbstractSplitPanel) {
                // Only a single component can swap places in a split panel.
                if (selected.size() > 1) {
                    return false;
                }

                AbstractSplitPanel newParentLayout = (AbstractSplitPanel) oldParent;
                Component firstComponent = selected.iterator().next();
                // The only supported reorder is moving the second component before the first; both
                // are taken out and set back in swapped slots.
                if (firstComponent == newParentLayout.getSecondComponent() &&
                        dropComponent == newParentLayout.getFirstComponent()) {
                    componentProcessor.remove(Arrays.asList(firstComponent, dropComponent), newParentLayout, false);
                    newParentLayout.setFirstComponent(firstComponent);
                    newParentLayout.setSecondComponent(dropComponent);
                }
            } else if (oldParent instanceof GridLayout) {
                GridLayout newParentLayout = (GridLayout) oldParent;
                // A grid row dropped on another row of the same grid reorders whole rows; anything
                // else is a cell-level move inside oldParent.
                if (isGridRow && (dropComponent instanceof GridRow) && ((GridRow) dropComponent).getParent() == oldParent) {
                    for (Component comp : selected) {
                        reorderRows((GridLayout) oldParent, (GridRow) comp, (GridRow) dropComponent, location);
                    }
                } else {
                    for (Component comp : selected) {
                        // A failed cell move notifies and skips compress for that component, then
                        // continues with the rest.
                        if (!handleInternalDropForGrid(newParentLayout, comp, dropComponent, alignments.getOrDefault(comp, Alignment.TOP_LEFT), TOP, -1)) {
                            showNotification("Layout error", "There is no space in this row");
                            continue;
                        }
                        newParentLayout.compress();
                    }
                }
            } else if (oldParent instanceof Form) {
                Form newParentLayout = (Form) oldParent;
                // Columns of the same form are reordered; any other component is moved cell by
                // cell through handleInternalDropForm.
                if (isFormColumn && (dropComponent instanceof FormColumn) && ((FormColumn) dropComponent).getForm() == oldParent) {
                    for (Component comp : selected) {
                        reorderColumns(newParentLayout, (FormColumn) comp, (FormColumn) dropComponent, location);
                    }
                } else {
                    for (Component comp : selected) {
                        if (!handleInternalDropForm(newParentLayout, comp, dropComponent, alignments.getOrDefault(comp, Alignment.TOP_LEFT), TOP, -1)) {
                            showNotification("Layout error", null);
                        }
                    }
                }
            }

        } else { // location == BOTTOM
            for (Component comp: selected) {
                if (oldParent == comp) {
                    return false;
                }
                if (isTab && !(oldParent instanceof TabSheet)) {
                    return false;
                }
            }
            // Dropping after a node under a RootComponent appends the components to that root's
            // main layout.
            if (oldParent instanceof RootComponent) {
                for (Component comp: selected) {
                    componentProcessor.remove(comp, oldParent, false);
                    RootComponent rootComponent = (RootComponent) oldParent;
                    AbstractOrderedLayout newParentLayout = rootComponent.getRoot();

                    componentProcessor.add(comp, newParentLayout);
                    newParentLayout.setComponentAlignment(comp, alignments.getOrDefault(comp, Alignment.TOP_LEFT));
                }
            } else if (oldParent instanceof AbstractOrderedLayout) {
                // Inserting in reverse order at target index + 1 keeps the selection order: for A,
                // B dropped after X, B goes right after X, then A goes right after X, giving X, A,
                // B.
                List<Component> components = new ArrayList<>(selected);
                Collections.reverse(components);
                for (Component comp : components) {
                    AbstractOrderedLayout newParentLayout = (AbstractOrderedLayout) oldParent;
                    componentProcessor.remove(comp, oldParent, false);
                    int index = newParentLayout.getComponentIndex(dropComponent);
                    componentProcessor.add(comp, newParentLayout, index + 1);
                    newParentLayout.setComponentAlignment(comp, alignments.getOrDefault(comp, Alignment.TOP_LEFT));
                }
            } else if (oldParent instanceof GridLayout) {
                GridLayout newParentLayout = (GridLayout) oldParent;
                if (isGridRow && (dropComponent instanceof GridRow) && ((GridRow) dropComponent).getParent() == oldParent) {
                    // Reversed for the same reason as the ordered-layout case, since each row is
                    // placed directly after the target row.
                    List<Component> components = new ArrayList<>(selected);
                    Collections.reverse(components);
                    for (Component comp : components) {
                        reorderRows((GridLayout) oldParent, (GridRow) comp, (GridRow) dropComponent, location);
                    }
                } else {
                    for (Component comp : selected) {
                        // Same cell move as in the TOP case, but the slot is one column to the
                        // right of the target.
                        if (!handleInternalDropForGrid(newParentLayout, comp, dropComponent, alignments.getOrDefault(comp, Alignment.TOP_LEFT), BOTTOM, -1)) {
                            showNotification("Layout error", "There is no space in this row");
                            continue;
                        }
                        newParentLayout.compress();
                    }
                }
            } else if (oldParent instanceof Form) {
                Form newParentLayout = (Form) oldParent;
                // Columns are reversed so repeated "after the target" inserts keep the selection
                // order.
                if (isFormColumn && (dropComponent instanceof FormColumn) && ((FormColumn) dropComponent).getForm() == oldParent) {
                    List<Component> components = new ArrayList<>(selected);
                    Collections.reverse(components);
                    for (Component comp : components) {
                        reorderColumns(newParentLayout, (FormColumn) comp, (FormColumn) dropComponent, location);
                    }
                }
                else {
                    for (Component comp : selected) {
                        if (!handleInternalDropForm(newParentLayout, comp, dropComponent, alignments.getOrDefault(comp, Alignment.TOP_LEFT), BOTTOM, -1)){
                        showNotification("Layout error", null);
                        }
                    }
                }
            }
        }

        // Tab reordering runs as a separate pass after the location branches; it applies when tabs
        // from a tab sheet land on another tab, and is a no-op for MIDDLE.
        if (isTab && dropComponent instanceof Tab && oldParent instanceof TabSheet) {
            List<Component> sources = new ArrayList<>(selected);
            if (location == BOTTOM){
                Collections.reverse(sources);
            }
            for (Component source : sources) {
                // The same tab sheet is passed as both source and destination, so tabs only change
                // order within their sheet.
                dropForTabSheet((Tab) source, (Tab) dropComponent, location, (TabSheet) oldParent, (TabSheet) oldParent);
            }
        }

        // Reached only by drops that were not refused early; selects every moved component in the
        // editor.
        designer.getEditorTools().setActiveComponent(selected.toArray(new Component[0]));

        return true;
    }

    /**
     * True when the component or any ancestor is an instance of parentClass. The walk runs in the
     * component's UI access block and recurses once per level of the parent chain.
     */
    private boolean equalsOrHasParent(Component component, Class<?> parentClass) {
        // The lambda cannot assign a local variable, so the result is carried out through the
        // reference.
        AtomicReference<Boolean> result = new AtomicReference<>(false);
        component.getUI()
                .accessSynchronously(() -> {
                    if (parentClass.isAssignableFrom(component.getClass())) {
                        result.set(true);
                        return;
                    }
                    HasComponents parent = component.getParent();
                    result.set(parent != null && equalsOrHasParent(parent, parentClass));
                });
        return result.get();
    }

    /**
     * Moves a tab to just before (TOP) or just after (BOTTOM) the target tab. For example, with
     * tabs A, B, C, D and A dropped after C: targetPos is 2, newPos is 3, and it is lowered to 2
     * because A came first. After removal, B, C, D receive A at 2, giving B, C, A, D.
     */
    private void dropForTabSheet(Tab from, Tab targetTab, VerticalDropLocation location, TabSheet sourceContainer, TabSheet destContainer) {
        if (location == MIDDLE) {
            return;
        }
        // Both positions are read before the removal, which shifts later tabs left by one.
        int targetPos = getComponentPos(targetTab, sourceContainer);
        int fromPos = getComponentPos(from, destContainer);

        componentProcessor.remove(from, destContainer, false);
        int newPos = location == TOP ? targetPos : targetPos + 1;

        int componentCount = sourceContainer.getComponentCount();
        if (destContainer == sourceContainer && fromPos < newPos) {
            //that's needed because after removing 'from' tab from tabsheet targetPos will be decreased by 1
            //but if from is before target and dest and source containers are same tabs become on one position
            newPos--;
        }
        if (newPos < 0 || newPos > componentCount) {
            //out of range: append at the end
            newPos = componentCount;
        }

        // The tab is re-added with its own caption at the adjusted position.
        componentProcessor.addTab(from, sourceContainer, from.getCaption(), newPos);
    }

    /**
     * Counts the tabs ahead of the given one; if it is absent the result equals the number of
     * tabs.
     */
    private int getComponentPos(Tab from, TabSheet destContainer) {
        int fromPos = 0;
        Iterator<Component> iterator = destContainer.iterator();
        while (iterator.hasNext()) {
            if (iterator.next() == from) {
                break;
            }
            fromPos++;
        }
        return fromPos;
    }

    /**
     * Places comp in the grid next to dropComponent: at its cell for TOP, one column right for
     * BOTTOM. Existing components of that row shift right. Falls back to a lazy row insert when
     * spans exist, the drop is MIDDLE, or the row is full.
     */
    private boolean handleInternalDropForGrid(GridLayout newParentLayout, Component comp, Component dropComponent, Alignment alignment, VerticalDropLocation location, int rowIndex) {
        int fromCol = -1;
        int fromRow = -1;
        int toCol = -1;
        int toRow = -1;
        // Scans every cell to find comp's current cell and the target's cell; -1 means not found
        // in this grid.
        for (int i = 0; i < newParentLayout.getRows(); i++) {
            for (int j = 0; j < newParentLayout.getColumns(); j++) {
                if (newParentLayout.getComponent(j, i) == comp) {
                    fromCol = j;
                    fromRow = i;
                } else if (newParentLayout.getComponent(j, i) == dropComponent) {
                    toCol = j;
                    toRow = i;
                }
            }
        }
        // With spanning cells or a drop into a row, the column arithmetic below does not apply.
        // The component is inserted lazily into the target's row, or into the given rowIndex when
        // the target is not in the grid.
        if (existingColspanOrRowspan(newParentLayout) || location == MIDDLE) {
            if (toRow != -1) {
                return componentProcessor.insertLazy(newParentLayout, toRow, comp);
            } else if (rowIndex != -1){
                return componentProcessor.insertLazy(newParentLayout, rowIndex, comp);
            }
            return false;
        }
        if (toRow > -1 && toCol > -1) {
            // BOTTOM means "after the target", so the slot is the next column.
            if (location == BOTTOM) {
                toCol += 1;
            }
            boolean insert = false;
            // insert is true when comp is not yet in this grid (from the palette or another
            // parent), so there is no old cell to clear.
            if (fromCol == -1 || fromRow == -1) {
                insert = true;
            }
            try {
                // isPossibleInsert checks that the row has a trailing free cell, or that the move
                // stays in one row.
                if (isPossibleInsert(newParentLayout, toRow, toCol, fromRow)) {
                    if (!insert) {
                        newParentLayout.removeComponent(fromCol, fromRow);
                        // When moving right within one row, the row is first compacted to the left
                        // to close the gap. Example: in [A, B, C, P], dropping A after B gives
                        // toCol 2. Removing A, then shifting B to 0 and C to 1, leaves C at
                        // toCol-1, so toCol drops to 1. The later shift gives [B, A, C].
                        if (toRow == fromRow && fromCol < toCol) {
                            boolean movingToRightExtend = false;
                            for (int i = 0; i < newParentLayout.getColumns(); i++) {
                                Component componentItr = newParentLayout.getComponent(i, toRow);
                                if (componentItr instanceof LayoutPlaceHolder || componentItr == null) {
                                    for (int j = i + 1; j < newParentLayout.getColumns(); j++) {
                                        componentItr = newParentLayout.getComponent(j, toRow);
                                        if (componentItr != null && !(componentItr instanceof LayoutPlaceHolder)) {
                                            try {
                                                Alignment shiftedAlignment = newParentLayout.getComponentAlignment(componentItr);
                                                newParentLayout.removeComponent(componentItr);
                                                componentProcessor.add(componentItr, newParentLayout, i, toRow);
                                                newParentLayout.setComponentAlignment(componentItr, shiftedAlignment);
                                                if (!movingToRightExtend) {
                                                    // Records whether a shifted component now sits just
                                                    // left of the slot, meaning the slot itself moved
                                                    // one column left.
                                                    movingToRightExtend = componentItr.equals(newParentLayout.getComponent(toCol - 1, toRow));
                                                }
                                            } catch (OverlapsException ex2) {
                                                break;
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                            if (movingToRightExtend) {
                                toCol -= 1;
                            }
                        }
                    }
                    // Every real component from the slot rightward is lifted out with its
                    // alignment. comp takes the slot, and they return one column further right, in
                    // their old order.
                    List<Component> rightComps = new ArrayList<>();
                    Map<Component, Alignment> rightAlignments = new HashMap<>();
                    for (int i = toCol; i < newParentLayout.getColumns(); i++) {
                        Component componentItr = newParentLayout.getComponent(i, toRow);
                        if (componentItr != null && !(componentItr instanceof LayoutPlaceHolder)) {
                            rightAlignments.put(componentItr, newParentLayout.getComponentAlignment(componentItr));
                            newParentLayout.removeComponent(componentItr);
                            rightComps.add(componentItr);
                        }
                    }
                    componentProcessor.add(comp, newParentLayout, toCol, toRow);
                    newParentLayout.setComponentAlignment(comp, alignment);
                    int i = toCol;
                    for (Component rightComp : rightComps) {
                        componentProcessor.add(rightComp, newParentLayout, ++i, toRow);
                        newParentLayout.setComponentAlignment(rightComp, rightAlignments.get(rightComp));
                    }
                    return true;
                } else {
                    // Without room in the row the component leaves its cell and is inserted
                    // lazily. If that fails it is put back in its old cell.
                    if (!insert) {
                        newParentLayout.removeComponent(fromCol, fromRow);
                    }
                    boolean insertResult = componentProcessor.insertLazy(newParentLayout, toRow, comp);
                    if (!insertResult) {
                        componentProcessor.add(comp, newParentLayout, fromCol, fromRow);
                    }
                    return insertResult;
                }
            } catch (Exception ex) {
                return false;
            }
        }
        // Reached when the target is not a cell of this grid; nothing is moved and the call counts
        // as a success.
        return true;
    }

    /**
     * Treats a component count different from columns × rows as a sign that some component covers
     * more than one cell; a 3×2 grid holding 5 components takes the lazy path.
     */
    private boolean existingColspanOrRowspan(GridLayout grid) {
        return grid.getColumns() * grid.getRows() != grid.getComponentCount();
    }

    /**
     * lastComponentPos is the last column of the target row not holding a placeholder (0 if all
     * do). For example, with 3 columns and row [X, Y, P] it is 1, which is below 2, so insertion
     * is possible when toCol is under 3.
     */
    private boolean isPossibleInsert(GridLayout grid, int toRow, int toCol, int fromRow) {
        int lastComponentPos = 0;
        int grid_cols = grid.getColumns();
        for (int i = 0; i < grid_cols; i++) {
            if (!(grid.getComponent(i, toRow) instanceof LayoutPlaceHolder)) {
                lastComponentPos = i;
            }
        }
        return (lastComponentPos < grid_cols - 1 || (fromRow == toRow)) && toCol < grid_cols;
    }

    /**
     * Locates comp and the target in the form's cells. A drop into a column fills the first empty
     * row of the target's column, or of columnIndex when the target is not in the form. Other
     * locations hand the found positions to FormDropHandler.
     */
    private boolean handleInternalDropForm(Form form, Component comp, Component dropComponent, Alignment alignment, VerticalDropLocation location, int columnIndex) {
        int fromCol = -1;
        int fromRow = -1;
        int toCol = -1;
        int toRow = -1;
        for (int i = 0; i < form.getRows(); i++) {
            for (int j = 0; j < form.getColumns(); j++) {
                if (form.getComponent(j, i) == comp) {
                    fromCol = j;
                    fromRow = i;
                } else if (form.getComponent(j, i) == dropComponent) {
                    toCol = j;
                    toRow = i;
                }
            }
        }
        if (location == MIDDLE) {
            if (toCol != -1) {
                return insertLazy(form, toCol, comp);
            } else if (columnIndex != -1){
                return insertLazy(form, columnIndex, comp);
            }
            return false;
        }
        else
            return FormDropHandler.handleInternalDropForm(componentProcessor, form, comp, fromRow, fromCol, toRow, toCol, alignment, location);
    }

    /**
     * Puts comp in the first empty row of the column, checking one row past the end. For example,
     * with 3 rows all filled in column 1, i reaches 3, the form grows to 4 rows and comp lands at
     * (1, 3).
     */
    public boolean insertLazy(Form form, int toCol, Component comp) {
        for (int i = 0; i <= form.getRows(); i++) {
            if (form.getComponent(toCol, i) == null) {
                if (i == form.getRows()) {
                    form.setRows(form.getRows() + 1);
                }
                componentProcessor.add(comp, form, toCol, i);
                return true;
            }
        }
        return false;
    }

    /**
     * Moves column first to before (TOP) or after (BOTTOM) column second. The cell contents are
     * carried across column by column with replaceComponent, then the column object is re-inserted
     * in the column list.
     */
    private void reorderColumns(Form form, FormColumn first, FormColumn second, VerticalDropLocation location) {
        int firstIndex = form.getFormColumns().indexOf(first);
        int secondIndex = form.getFormColumns().indexOf(second);

        // The column object is taken out of the list before the cell shuffle; the shuffle still
        // uses the old indices.
        form.removeColumn(first);

        // As with rows, the stopping index is adjusted so the cells end where the column will be
        // re-inserted. Example: with C0, C1, C2 and C0 dropped after C1, cells shift from column 0
        // to 1. C1 is then at index 0 of the shortened list, and C0 is added at 1, giving C1, C0,
        // C2.
        boolean moveToRight = secondIndex > firstIndex;
        switch (location) {
            case TOP:
                if (moveToRight) {
                    secondIndex--;
                }
                break;
            case BOTTOM:
                if (!moveToRight) {
                    secondIndex++;
                }
                break;
            default:
                break;
        }

        if (moveToRight) {
            for (int i = firstIndex; i < secondIndex; i++) {
                for (int j = 0; j < form.getRows(); j++) {
                    Component currentItem = form.getComponent(i, j);
                    form.replaceComponent(form.getComponent(i + 1, j), currentItem);
                }
            }
        } else {
            for (int i = firstIndex; i > secondIndex; i--) {
                for (int j = 0; j < form.getRows(); j++) {
                    Component currentItem = form.getComponent(i, j);
                    form.replaceComponent(form.getComponent(i - 1, j), currentItem);
                }
            }
        }

        int destinationIndex = form.getFormColumns().indexOf(second);
        if (location == BOTTOM) {
            destinationIndex++;
        }
        form.addColumn(destinationIndex, first);
    }

    /**
     * Moves row fromComp to before (TOP) or after (BOTTOM) toComp, moving cell contents step by
     * step and then re-inserting the row object. Example: with R0 to R3 and R0 dropped after R2,
     * cells move from row 0 down to row 2. R0 is removed from [R0, R1, R2, R3], R2 is then at
     * index 1, and R0 goes to 2, giving R1, R2, R0, R3.
     */
    private void reorderRows(GridLayout newParentLayout, GridRow fromComp, GridRow toComp, VerticalDropLocation location) {
        int fromIndex = newParentLayout.getGridRows().indexOf(fromComp);
        int toIndex = newParentLayout.getGridRows().indexOf(toComp);
        // Moving down past a TOP target stops one row early, and moving up past a BOTTOM target
        // stops one row later, because the moved row's slot itself closes.
        boolean moveToDown = toIndex > fromIndex;
        switch (location) {
            case TOP:
                if (moveToDown) {
                    toIndex--;
                }
                break;
            case BOTTOM:
                if (!moveToDown) {
                    toIndex++;
                }
                break;
            default:
                break;
        }

        // Each pass exchanges the contents of neighbouring rows column by column, carrying the
        // moved row's cells toward toIndex.
        if (moveToDown) {
            for (int i = fromIndex; i < toIndex; i++) {
                for (int j = 0; j < newParentLayout.getColumns(); j++) {
                    Component currentItem = newParentLayout.getComponent(j, i);
                    newParentLayout.replaceComponent(newParentLayout.getComponent(j, i + 1), currentItem);
                }
            }
        } else {
            for (int i = fromIndex; i > toIndex; i--) {
                for (int j = 0; j < newParentLayout.getColumns(); j++) {
                    Component currentItem = newParentLayout.getComponent(j, i);
                    newParentLayout.replaceComponent(newParentLayout.getComponent(j, i - 1), currentItem);
                }
            }
        }
        // The index is computed after removal, so it already reflects the shortened row list.
        newParentLayout.getGridRows().remove(fromComp);
        int index = newParentLayout.getGridRows().indexOf(toComp);
        if (location == BOTTOM) {
            index++;
        }
        componentProcessor.addGridRow(newParentLayout, fromComp, index);
        // Listeners are told about the new row order only after the row is back in the list.
        newParentLayout.fireRowOrderChanged();
    }

    /**
     * Shared message for refusals thrown by the component processor.
     */
    private void componentCouldNotBeDroppedThere() {
        CubaNotificationsManager.showNotification("Layout error", "Could not drop that item there");
    }

    /**
     * Passes the Swing drop position on as a child index, where -1 means the drop landed on the
     * node itself.
     */
    @Override
    protected boolean handleDropFromComponentPalette(TransferHandler.TransferSupport support,
                                                     ComponentTreeNode node, @NotNull Component component) {
        return handleDropFromComponentPalette(node, component, ((JTree.DropLocation) support.getDropLocation()).getChildIndex());
    }

    /**
     * A palette component dropped on the node, before its child at childIndex (-1: into the node).
     */
    public boolean handleDropFromComponentPalette(ComponentTreeNode node, @NotNull Component component, int childIndex) {
        // The node's own component stays the parent candidate even when the drop targets one of
        // its children; prevNode is the child just above the drop point, used to insert after it.
        Component rc = node.getComponent();

        Object dropNode = null;
        Component prevNode = null;

        dropNode = rc;

        VerticalDropLocation location = MIDDLE;
        // A position between children targets the following child with TOP; a position past the
        // last child keeps MIDDLE on the node.
        if (childIndex >= 0 && childIndex < node.getChildCount()) {
            location = TOP;
            ComponentTreeNode currentNode = (ComponentTreeNode) node.getChildAt(childIndex);
            dropNode = currentNode.getComponent();
            if (childIndex > 0) {
                prevNode = ((ComponentTreeNode) node.getChildAt(childIndex - 1)).getComponent();
            }
        }

        // Anything dropped on or under the root window goes into the screen layout instead.
        if (dropNode instanceof RootWindow || rc instanceof RootWindow) {
            dropNode = tree.getScreenLayout();
            location = MIDDLE;
        }

        // Picks the container in this order: the target for an inside drop, the node's component,
        // a scroll box panel's internal layout, a Layout target with no node component, and
        // finally the screen layout when nothing is known. Any other case is refused.
        ComponentContainer container = null;
        if (dropNode instanceof ComponentContainer && location == MIDDLE) {
            container = (ComponentContainer) dropNode;
        } else if (rc instanceof ComponentContainer) {
            container = (ComponentContainer) rc;
        } else if (dropNode instanceof ScrollBoxPanel && location == MIDDLE) {
            container = ((ScrollBoxPanel) dropNode).getInternalLayout();
        } else if (rc instanceof ScrollBoxPanel) {
            container = ((ScrollBoxPanel) rc).getInternalLayout();
        } else if (dropNode instanceof Layout && rc == null) {
            container = (Layout) dropNode;
        } else if (rc == null && dropNode == null && tree.getScreenLayout() != null) {
            dropNode = tree.getScreenLayout();
            container = (ComponentContainer) dropNode;
            location = MIDDLE;
        } else {
            componentCouldNotBeDroppedThere();
            return false;
        }

        // Only a successful add selects the new component in the editor.
        if (addNewComponent(component, container, (Component) dropNode, prevNode, location)) {
            designer.getEditorTools().setActiveComponent(component);
            return true;
        }
        return false;
    }

    /**
     * Adds a new palette component to the container, placed relative to dropNode and prevNode. A
     * null dropNode means "into the container itself". Non-visual components are routed to their
     * sections first; tabs dropped on a tab go to the tab's parent.
     */
    public boolean addNewComponent(@NotNull Component component, @NotNull ComponentContainer container, @Nullable Component dropNode, @Nullable Component prevNode,
                                   VerticalDropLocation location) {
        if (dropNode == null) {
            dropNode = container;
        }

        // A NO_PROCESSED result means the component is not one of the section-bound kinds, so it
        // goes through the normal checks below.
        if (component instanceof NoGuiComponent) {
            ProcessNoGuiComponent result = processNoGuiComponent(container, component);
            if (result != ProcessNoGuiComponent.NO_PROCESSED) {
                return result == ProcessNoGuiComponent.TRUE_PROCESSED;
            }
        }

        if (container instanceof Tab && component instanceof Tab) {
            container = (ComponentContainer) container.getParent();
        }
        if (!UiHelper.allowInsert(container)) {
            showNotification("Element can not be overridden", null);
            return false;
        }
        if (!UiHelper.allowInsertToMainWindowLayout(container, component)) {
            showNotification(String.format("Element with the same name(%s) already exists in layout",
                            component.getClass().getSimpleName()),
                    null);
            return false;
        }
        if (!checkPopupButton(container, component))
            return false;
        if (container instanceof SelectiveContainer && !((SelectiveContainer) container).canContain(component))
            return false;
        if (component instanceof InternalPart && !((InternalPart) component).isSuitableFor(container))
            return false;
        if (component instanceof FormColumn && !(container instanceof Form)) {
            showNotification("FormColumn can only be moved to the Form section", null);
            return false;
        }
        // Ordered layouts and scroll boxes insert by position; grids must be filled through a row;
        // forms and form columns follow the column rules.
        if (container instanceof AbstractOrderedLayout) {
            return addComponentToOrderedLayout(container, dropNode, prevNode, component, (AbstractOrderedLayout) container);
        } else if (container instanceof ScrollBox) {
            return addComponentToOrderedLayout(container, dropNode, prevNode, component, ((ScrollBox) container).getInternalLayout());
        } else if (container instanceof GridLayout) {
            CubaNotificationsManager.showNotification("Layout error", "Please add component to a row");
            return false;
        } else if (container instanceof GridRow) {
            // New components in a grid row use the same placement as moves, with the row index as
            // fallback when the target is not a cell.
            GridRow gridRow = (GridRow) container;
            GridLayout grid = gridRow.getParent();
            int rowNumber = grid.getGridRows().indexOf(gridRow);
            if (!handleInternalDropForGrid(grid, component, dropNode, Alignment.TOP_LEFT, location, rowNumber)) {
                showNotification("Layout error", "There is no space in this row");
                return false;
            }
            grid.compress();
        } else if (container instanceof Form) {
            Form form = (Form) container;
            // A form holds either columns or plain components: without columns, a first column is
            // refused if components exist; with columns, plain components are refused.
            if (form.getFormColumns().isEmpty()) {
                if (component instanceof FormColumn) {
                    if (form.getComponentCount() != 0) {
                        showNotification("Layout error", "Form should contain either columns or components, not both");
                        return false;
                    }
                    componentProcessor.addColumn((FormColumn) component, form);
                } else {
                    componentProcessor.add(component, form);
                }
            } else {
                if (!(component instanceof FormColumn)) {
                    showNotification("Layout error", "Please add component to a column");
                    return false;
                } else {
                    componentProcessor.addColumn((FormColumn) component, form);
                }
            }
        } else if (container instanceof FormColumn) {
            // A drop into a column goes through the form, with the column's index as the fallback
            // column.
            FormColumn formColumn = (FormColumn) container;
            Form form = formColumn.getForm();
            int columnIndex = form.getFormColumns().indexOf(formColumn);
            return handleInternalDropForm(form, component, dropNode, Alignment.TOP_LEFT, location, columnIndex);
        } else if (container instanceof TabSheet) {
            // New tabs fill the sheet and are captioned "Tab". They go at -1 for a drop on the
            // sheet itself, at 0 before the first tab, and otherwise right after prevNode's tab.
            component.setSizeFull();
            TabSheet tabSheet = (TabSheet) container;
            if (container == dropNode) {
                componentProcessor.addTab(component, tabSheet, "Tab", -1);
            } else if (prevNode == null) {
                componentProcessor.addTab(component, tabSheet, "Tab", 0);
            } else {
                int endTabPos = tabSheet.getTabPosition(tabSheet.getTab(prevNode));
                componentProcessor.addTab(component, tabSheet, "Tab", ++endTabPos);
            }
        } else {
            // Any other container accepts via the processor; a thrown exception becomes the
            // generic refusal.
            try {
                componentProcessor.add(component, container);
            } catch (Exception e) {
                componentCouldNotBeDroppedThere();
                return false;
            }
        }
        return true;
    }

    /**
     * Sends each non-visual kind to its section: actions to Actions, datasource components to
     * DsContext, data components to Data unless dropped into another data component, timers to
     * Timers, and dialog mode to the root window. TRUE_PROCESSED or FALSE_PROCESSED carries the
     * result; NO_PROCESSED means this method did not handle it.
     */
    public ProcessNoGuiComponent processNoGuiComponent(ComponentContainer container, Component component) {
        if (component instanceof Action) {
            return processNoGuiComponent(container, component, Actions.class) ? ProcessNoGuiComponent.TRUE_PROCESSED : ProcessNoGuiComponent.FALSE_PROCESSED;
        }
        if (component instanceof AbstractDatasourceComponent) {
            return processNoGuiComponent(container, component, DsContext.class) ? ProcessNoGuiComponent.TRUE_PROCESSED : ProcessNoGuiComponent.FALSE_PROCESSED;
        }
        if (component instanceof AbstractData && !(container instanceof AbstractData)) {
            return processNoGuiComponent(container, component, Data.class) ? ProcessNoGuiComponent.TRUE_PROCESSED : ProcessNoGuiComponent.FALSE_PROCESSED;
        }
        if (component instanceof Timer) {
            return processNoGuiComponent(container, component, Timers.class) ? ProcessNoGuiComponent.TRUE_PROCESSED : ProcessNoGuiComponent.FALSE_PROCESSED;
        }
        if (component instanceof DialogMode) {
            return processDialogMode(container, (DialogMode) component) ? ProcessNoGuiComponent.TRUE_PROCESSED : ProcessNoGuiComponent.FALSE_PROCESSED;
        }
        return ProcessNoGuiComponent.NO_PROCESSED;
    }

    /**
     * At most one DialogMode may exist. It goes just before the root window's first Layout child,
     * or at the end when there is none.
     */
    private boolean processDialogMode(ComponentContainer container, DialogMode component) {
        RootWindow rootWindow = ModelHelper.findRootWindowNN(container);
        if (hasRootComponent(rootWindow, DialogMode.class)) {
            showNotification("DialogMode can not be added", "DialogMode already exists");
            return false;
        }
        ComponentContainer rootLayout = findRootWindowChild(rootWindow, Layout.class);
        int idx = rootLayout == null ? -1 : rootWindow.getComponentIndex(rootLayout);
        if (idx == -1) {
            componentProcessor.add(component, rootWindow);
        } else {
            componentProcessor.add(component, rootWindow, idx);
        }
        return true;
    }

    /**
     * Uses the container when it is the right section or a selective container that accepts the
     * component; otherwise finds or creates the section under the root window.
     */
    private boolean processNoGuiComponent(ComponentContainer container, Component component, Class<?> clazz) {
        ComponentContainer parent;
        if (clazz.isAssignableFrom(container.getClass())) {
            parent = container;
        } else if (container instanceof SelectiveContainer && ((SelectiveContainer) container).canContain(component)) {
            parent = container;
        } else {
            parent = processChildRootComponent(container, clazz);
        }
        try {
            componentProcessor.add(component, parent);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            // A section left without children, for example one just created for a component whose
            // add threw, is removed again from its parent.
            if (parent.getComponentCount() == 0 && parent.getParent() instanceof ComponentContainer) {
                componentProcessor.remove(parent, (ComponentContainer) parent.getParent(), true);
            }
        }
    }

    /**
     * Returns the first direct child of the root window that is a container of the given class, or
     * null.
     */
    @Nullable
    private ComponentContainer findRootWindowChild(RootWindow rootWindow, Class<?> clazz) {
        for (Component component : rootWindow.getComponents()) {
            if (component instanceof ComponentContainer && clazz.isAssignableFrom(component.getClass())) {
                return (ComponentContainer) component;
            }
        }
        return null;
    }

    /**
     * Returns the existing section of the class, or creates one under the root window at its
     * position in ORDER_ROOT_COMPONENT_CLASSES.
     */
    @NotNull
    private ComponentContainer processChildRootComponent(ComponentContainer container, Class<?> clazz) {
        RootWindow rootWindow = ModelHelper.findRootWindowNN(container);
        ComponentContainer child = findRootWindowChild(rootWindow, clazz);
        if (child != null) {
            return child;
        }

        // Counts existing sections ordered before the class. For example, creating Timers when the
        // root holds Data and DialogMode counts Data only, so the new section goes to index 1.
        int idx = 0;
        for (Class<?> orderedClass : ORDER_ROOT_COMPONENT_CLASSES) {
            if (clazz.isAssignableFrom(orderedClass))
                break;

            if (hasRootComponent(rootWindow, orderedClass)) {
                idx++;
            }
        }
        Component result = ComponentInitializer.createNewComponent(clazz, null, null);
        componentProcessor.add(result, rootWindow, idx);

        return (ComponentContainer) result;
    }

    /**
     * Iterates a copy of the root window's children.
     */
    private boolean hasRootComponent(RootWindow rootWindow, Class<?> clazz) {
        for (Component component : new ArrayList<>(rootWindow.getComponents())) {
            if (clazz.isAssignableFrom(component.getClass())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends when the drop was on the container itself, inserts at 0 when there is no previous
     * sibling, and otherwise inserts right after prevNode. For example, with prevNode at index 2,
     * the component goes to 3.
     */
    private boolean addComponentToOrderedLayout(ComponentContainer container, Object dropNode, @Nullable Component prevNode, Component comp,
                                                final AbstractOrderedLayout lay) {
        try {
            if (container == dropNode) {
                componentProcessor.add(comp, lay);
            } else {
                if (prevNode == null) {
                    componentProcessor.add(comp, lay, 0);
                } else {
                    int index = lay.getComponentIndex(prevNode);
                    componentProcessor.add(comp, lay, ++index);
                }
            }
            return true;
        } catch (Exception e) {

            componentCouldNotBeDroppedThere();
            return false;
        }
    }


    /**
     * A null description is shown as an empty string.
     */
    private void showNotification(String caption, @Nullable String description) {
        CubaNotificationsManager.showNotification(caption, StringUtils.defaultString(description));
    }


    /**
     * Popup buttons, except RelatedEntities, decide for themselves whether they accept another
     * component.
     */
    private boolean checkPopupButton(Component component, Component comp) {
        if (component instanceof PopupButton && !(component instanceof RelatedEntities)) {
            if (!((PopupButton) component).canContain(comp)) {
                showNotification("Element can't be added to PopupButton as it has actions defined or some component already added", null);
                return false;
            }
        }
        return true;
    }

    /**
     * Position of a drop relative to its target: TOP places before it, BOTTOM after it, MIDDLE
     * inside it.
     */
    public enum VerticalDropLocation {
        TOP, BOTTOM, MIDDLE
    }

    /**
     * Outcome of routing a non-visual component: NO_PROCESSED leaves the caller to continue, and
     * the other two end the add with success or failure.
     */
    public enum ProcessNoGuiComponent {
        NO_PROCESSED, TRUE_PROCESSED, FALSE_PROCESSED
    }
}
