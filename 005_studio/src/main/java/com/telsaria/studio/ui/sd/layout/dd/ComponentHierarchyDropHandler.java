/*
 * Handles drops onto the designer's component hierarchy tree in one of two ways: it moves
 * components already in the tree, or it creates new components dragged from the component palette.
 * drop picks the path by the transferable's source component. handleInternalDrop checks every
 * selected item first, then moves them into the target (MIDDLE), before it (TOP) or after it
 * (BOTTOM), using the grid, row and tab sheet helpers where the parent needs special placement.
 * handleDropFromComponentPalette picks a container, builds the new component and inserts it. A
 * successful drop marks the screen changed and, for an extending screen, refreshes inheritance
 * state; getAcceptCriterion decides which targets a drag may hover.
 */
package com.telsaria.studio.ui.sd.layout.dd;

import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.ComponentHierarchy;
import com.telsaria.studio.ui.sd.layout.ComponentInitializer;
import com.telsaria.studio.ui.sd.layout.ComponentPaletteContent;
import com.telsaria.studio.ui.sd.layout.RootComponent;
import com.telsaria.studio.ui.sd.layout.ScreenLayoutDesigner;
import com.telsaria.studio.ui.sd.layout.components.AddonComponentIcon;
import com.telsaria.studio.ui.sd.layout.components.ComponentIcon;
import com.telsaria.studio.ui.sd.layout.components.LayoutPlaceHolder;
import com.telsaria.studio.ui.sd.layout.dd.criterions.AutoScrollOnTree;
import com.telsaria.studio.ui.sd.layout.dd.criterions.ComponentHierarchyInherited;
import com.telsaria.studio.ui.sd.layout.dd.criterions.ItemSourceIsTarget;
import com.telsaria.studio.ui.sd.layout.dd.criterions.ItemSourceIsWysiwyg;
import com.telsaria.studio.ui.sd.layout.dd.criterions.TargetIsEmptyPlaceOnTree;
import com.telsaria.studio.ui.sd.layout.dd.criterions.TargetIsGridLayout;
import com.telsaria.studio.ui.sd.layout.gui.InternalPart;
import com.telsaria.studio.ui.sd.layout.gui.SelectiveContainer;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridLayout;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridRow;
import com.telsaria.studio.ui.sd.layout.gui.impl.PopupButton;
import com.telsaria.studio.ui.sd.layout.gui.impl.ScrollBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.ScrollBoxPanel;
import com.telsaria.studio.ui.sd.layout.gui.impl.Tab;
import com.telsaria.studio.ui.util.UiHelper;
import com.vaadin.event.DataBoundTransferable;
import com.vaadin.event.Transferable;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.DropHandler;
import com.vaadin.event.dd.acceptcriteria.AcceptCriterion;
import com.vaadin.event.dd.acceptcriteria.And;
import com.vaadin.event.dd.acceptcriteria.ClientSideCriterion;
import com.vaadin.event.dd.acceptcriteria.Not;
import com.vaadin.event.dd.acceptcriteria.Or;
import com.vaadin.shared.ui.dd.VerticalDropLocation;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.AbstractSplitPanel;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.Layout;
import com.vaadin.ui.Panel;
import com.vaadin.ui.SingleComponentContainer;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.Tree;
import com.vaadin.ui.UI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drop handler attached to a ComponentHierarchy tree; all placement is done on the server side
 * after the accept criterion has let the drop through.
 */
public class ComponentHierarchyDropHandler implements DropHandler {
    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * The tree this handler serves; drop compares the transferable's source component with it by
     * identity to recognise drags that start inside the tree.
     */
    private ComponentHierarchy tree;

    /**
     * Used only after a successful drop, to make the moved or created components the designer's
     * active selection.
     */
    private ScreenLayoutDesigner designer;

    public ComponentHierarchyDropHandler(ComponentHierarchy tree, ScreenLayoutDesigner designer) {
        this.tree = tree;
        this.designer = designer;
    }

    /**
     * Returns true once items have been relocated, and drop then refreshes the screen; false
     * leaves the screen untouched. In the grid branches, a failed cell placement is reported by a
     * notification and the method still returns true.
     */
    private boolean handleInternalDrop(DragAndDropEvent event) {
        final Tree.TreeTargetDetails dropData = (Tree.TreeTargetDetails) event
                .getTargetDetails();
        final DataBoundTransferable t = (DataBoundTransferable) event
                .getTransferable();
        log.trace("handleInternalDrop : begin : details={}", dropData);

        // Only items dragged within the tree itself are handled here
        if (!(t.getSourceComponent() == tree)) {
            log.trace("handleInternalDrop : sourceComponent != tree : " +
                    "transferable={}", t);
            return false;
        }

        // The item under the drag handle; the tree's item ids are the designer components
        // themselves, so they are cast straight to Component.
        Component sourceItemId = (Component) t.getItemId();
        Component targetItemId = (Component) dropData.getItemIdOver();
        VerticalDropLocation location = dropData.getDropLocation();
        // If the dragged item is part of the current multi-selection, the whole selection moves;
        // the LinkedHashSet keeps the selection's iteration order, which the insertion loops below
        // rely on. The cast of getValue requires the tree to be in multi-select mode.
        Set<Component> sourceItemsIds = new LinkedHashSet<>();
        Set selected = (Set) tree.getValue();
        if (selected.contains(sourceItemId)) {
            sourceItemsIds.addAll(selected);
        } else {
            sourceItemsIds.add(sourceItemId);
        }

        // Records each item's alignment in its old parent so the new parent can apply the same
        // one; items with no entry get TOP_LEFT later.
        Map<Component, Alignment> oldAlignments = new HashMap<>();
        // Releasing over empty tree space (no item under the pointer) is treated as a drop into
        // the middle of the root layout.
        if (targetItemId == null) {
            location = VerticalDropLocation.MIDDLE;
            targetItemId = tree.getLayout();
        }


        // Children of a Panel are refused before any other check.
        if (sourceItemId.getParent() instanceof Panel) {
            log.trace("handleInternalDrop : parent is Panel : " +
                    "sourceItemId={}", sourceItemId);
            return false;
        }

        // The old parent is taken from the dragged item; the loop below refuses the drop unless
        // every selected item has this same parent, so one removeComponent target serves them all.
        ComponentContainer oldParent = (ComponentContainer)
                sourceItemId.getParent();

        // The target's parent; TOP and BOTTOM drops insert the items into this container as
        // siblings of the target.
        HasComponents parent = targetItemId.getParent();

        // Both flags are reassigned on each pass, so after the loop they describe the last
        // selected item; a selection is expected to be all rows, all tabs, or neither.
        boolean isGridRow = false;
        boolean isTab = false;
        // Every item is validated before anything moves, so any refusal returns false with the
        // layout unchanged.
        for (Component itemId : sourceItemsIds) {
            isGridRow = itemId instanceof GridRow;
            isTab = itemId instanceof Tab;

            ComponentContainer itemParent = (ComponentContainer)itemId.getParent();
            if (itemParent != oldParent) {
                log.trace("handleInternalDrop : can't drag items from different parents");
                return false;
            }

            // Grid rows are not positioned by alignment, so their alignment is not recorded.
            if (oldParent instanceof Layout.AlignmentHandler && !isGridRow) {
                Alignment oldAlignment = ((Layout.AlignmentHandler) oldParent).getComponentAlignment(itemId);
                oldAlignments.put(itemId, oldAlignment);
            }

            // With the root layout as target (the empty-space case), items for which
            // tree.isComponentParent holds are refused.
            if (targetItemId == tree.getLayout() && itemId != null && tree.isComponentParent(itemId)) {
                showNotification("Element cannot be moved", null);
                return false;
            }


            if (!UiHelper.allowInsert(targetItemId)) {
                showNotification("Element can not be overridden", null);
                return false;
            }

            if (itemId != null && !UiHelper.allowInsertToMainWindowLayout(targetItemId, itemId)) {
                showNotification(String.format("Element with the same name(%s) already exists " +
                        "in layout",itemId.getClass().getSimpleName()), null);
                return false;
            }


            // The root layout cannot be moved
            if (itemId.getParent() instanceof RootComponent) {
                log.trace("handleInternalDrop : can't drop root Layout");
                return false;
            }

            // These checks only matter when the target itself becomes the new container; for TOP
            // and BOTTOM the target is only a position marker.
            if (location == VerticalDropLocation.MIDDLE) {
                if (!checkPopupButton(targetItemId, itemId))
                    return false;

                if (targetItemId instanceof SelectiveContainer &&
                        !((SelectiveContainer) targetItemId).canContain(itemId)) {
                    log.trace("handleInternalDrop : SelectiveContainer mismatch : " +
                            "sourceItemId={}, targetItemId={}", itemId, targetItemId);
                    return false;
                }
                if (itemId instanceof InternalPart
                        && !((InternalPart) itemId).isSuitableFor(targetItemId)) {
                    log.trace("handleInternalDrop : InternalPart mismatch : " +
                            "sourceItemId={}, targetItemId={}", itemId, targetItemId);
                    return false;
                }
                // A split panel holds at most two children, so a MIDDLE drop is refused once both
                // slots are filled.
                if (targetItemId instanceof AbstractSplitPanel &&
                        ((AbstractSplitPanel) targetItemId).getFirstComponent() != null &&
                        ((AbstractSplitPanel) targetItemId).getSecondComponent() != null) {
                    showNotification("Layout error", "There is no space in split panel");
                    return false;
                }
            }

            // Do not allow moving an outer layout into a nested layout
            if ((itemId instanceof ComponentContainer ||
                    itemId instanceof SingleComponentContainer) &&
                    (targetItemId instanceof ComponentContainer ||
                            targetItemId instanceof SingleComponentContainer)) {
                Component p = targetItemId.getParent();
                while (p != null) {
                    if (p == itemId) {
                        log.trace("handleInternalDrop : outer layout into inner layout : " +
                                "sourceItemId={}, targetItemId={}", itemId, targetItemId);
                        return false;
                    }
                    p = p.getParent();
                }
            }

            // A GridRow may only move within its own grid: the target's parent must be the grid
            // the row came from.
            if (isGridRow && parent != oldParent) {
                log.trace("handleInternalDrop : dropping GridRow outside of it's grid : " +
                        "sourceItemId={}, targetItemId={}", itemId, targetItemId);
                return false;
            }
        }


        log.trace("handleInternalDrop : dropping : details={}", dropData);
        // A target that can take no children receives the items after it instead, so the drop goes
        // through the BOTTOM branch.
        if ((location == VerticalDropLocation.MIDDLE) && !isGridRow && !tree.areChildrenAllowed(targetItemId)) {
            // Move to next location if the target allows no children
            location = VerticalDropLocation.BOTTOM;
        }

        if (location == VerticalDropLocation.MIDDLE) {
            // Drop into hierarchy
            if (targetItemId instanceof HasComponents && !isGridRow) {

                // isAdded lets a partial move (some items added before one was refused) still
                // return true, so drop refreshes the screen for what did move.
                if (targetItemId instanceof AbstractOrderedLayout) {
                    boolean isAdded = false;
                    for (Component itemId : sourceItemsIds) {
                        AbstractOrderedLayout layout = ((AbstractOrderedLayout) targetItemId);
                        try {
                            // addComponent takes the item from its old parent only once the layout
                            // accepts it, so a refused item stays where it was.
                            layout.addComponent(itemId);
                            isAdded = true;
                        } catch (Exception e) {
                            componentCouldNotBeDroppedThere();
                            return isAdded;
                        }
                    }
                } else if (targetItemId instanceof GridRow) {
                    // A GridRow's parent is its grid. The items go into the row's placeholder
                    // cells in selection order: with 4 columns and placeholders in columns 1 and
                    // 3, two items land in 1 and 3; three items would be refused.
                    GridLayout gridLayout = ((GridLayout) parent);
                    int row = gridLayout.getGridRows().indexOf(targetItemId);
                    int cols = gridLayout.getColumns();
                    List<Integer> availableColumns = new ArrayList<>();
                    for (int i = 0; i < cols; i++) {
                        if (gridLayout.getComponent(i, row) instanceof LayoutPlaceHolder) {
                            availableColumns.add(i);
                        }
                    }

                    if (availableColumns.size() < sourceItemsIds.size()) {
                        log.trace("handleInternalDrop : target GridRow doesn't have " +
                                "space for new component(s)");
                        return false;
                    }

                    Iterator<Integer> availableColumnsIterator = availableColumns.iterator();
                    for (Component itemId : sourceItemsIds) {
                        oldParent.removeComponent(itemId);
                        gridLayout.addComponent(itemId, availableColumnsIterator.next(), row);
                        gridLayout.setComponentAlignment(itemId, oldAlignments.getOrDefault(itemId, Alignment.TOP_LEFT));
                    }
                } else if (targetItemId instanceof ComponentContainer) {
                    if (targetItemId instanceof AbstractSplitPanel) {
                        // Free slots are 2 minus the children present; with one child already
                        // there, one slot is left and a two-item selection is refused.
                        int availableSlots = 2 - ((AbstractSplitPanel)targetItemId).getComponentCount();
                        if (sourceItemsIds.size() > availableSlots) {
                            log.trace("handleInternalDrop : not enough space for components in SplitPanel");
                            return false;
                        }
                    }
                    for (Component itemId : sourceItemsIds) {
                        oldParent.removeComponent(itemId);
                        ((ComponentContainer) targetItemId).addComponent(itemId);
                    }
                } else if (targetItemId instanceof ScrollBoxPanel) {
                    for (Component itemId : sourceItemsIds) {
                        oldParent.removeComponent(itemId);
                        ((ScrollBoxPanel) targetItemId).addComponent(itemId);
                    }
                }

                // Restores each item's recorded alignment, or TOP_LEFT, for any target that aligns
                // its children.
                if (targetItemId instanceof Layout.AlignmentHandler) {
                    for (Component itemId : sourceItemsIds) {
                        ((Layout.AlignmentHandler) targetItemId).setComponentAlignment(itemId, oldAlignments.getOrDefault(itemId, Alignment.TOP_LEFT));
                    }
                }
            }

        } else if (location == VerticalDropLocation.TOP) {

            // TOP places items before the target in the target's parent. An item that is that
            // parent would be inserted into itself, and tabs can only be siblings inside a
            // TabSheet.
            for (Component itemId : sourceItemsIds) {
                if (parent == itemId) {
                    log.trace("handleInternalDrop : dropping into itself : " +
                            "sourceItemId={}, targetItemId={}", itemId, targetItemId);
                    return false;
                }
                if (isTab && !(parent instanceof TabSheet)) {
                    log.trace("handleInternalDrop : dropping tab  to invalid container : " +
                            "sourceItemId={}, targetItemId={}", itemId, targetItemId);
                    return false;
                }
            }

            // The target's index is read again for each item because removing the item from
            // oldParent can shift it when both are the same layout. Inserting each item at the
            // target's index keeps selection order: [X, T] with A, B gives [X, A, T], then [X, A,
            // B, T].
            if (parent instanceof AbstractOrderedLayout) {
                AbstractOrderedLayout layout = (AbstractOrderedLayout) parent;

                for (Component itemId : sourceItemsIds) {
                    oldParent.removeComponent(itemId);
                    int idx = layout.getComponentIndex(targetItemId);
                    layout.addComponent(itemId, idx);
                    layout.setComponentAlignment(itemId, oldAlignments.getOrDefault(itemId, Alignment.TOP_LEFT));
                }
            } else if (parent instanceof AbstractSplitPanel) {
                // Only one item can be placed in a split panel here. The only change made is
                // swapping it with the target when it is the second component and the target is
                // the first; any other case changes nothing and still counts as a successful drop.
                if (sourceItemsIds.size() > 1) {
                    log.trace("handleInternalDrop : not enough space for components in SplitPanel");
                    return false;
                }

                AbstractSplitPanel splitPanel = (AbstractSplitPanel) parent;
                Component itemId = sourceItemsIds.iterator().next();
                if (itemId == splitPanel.getSecondComponent() &&
                        targetItemId == splitPanel.getFirstComponent()) {
                    splitPanel.removeComponent(itemId);
                    splitPanel.removeComponent(targetItemId);
                    splitPanel.setFirstComponent(itemId);
                    splitPanel.setSecondComponent(targetItemId);
                }
            } else if (parent instanceof GridLayout) {
                GridLayout grid = (GridLayout) parent;
                // Dragging rows onto a row of the same grid reorders whole rows instead of moving
                // single cells.
                if (isGridRow && targetItemId instanceof GridRow && targetItemId.getParent() == oldParent) {
                    for (Component itemId : sourceItemsIds) {
                        reorderRows((GridLayout) parent, (GridRow) itemId, (GridRow) targetItemId, location);
                    }
                } else {
                    // Other components in a grid are placed cell by cell. compress runs only after
                    // a successful placement, and each failure shows its own notification.
                    for (Component itemId : sourceItemsIds) {
                        if (!handleInternalDropForGrid(grid, itemId, targetItemId,
                                oldAlignments.getOrDefault(itemId, Alignment.TOP_LEFT), location, -1)) {
                            showNotification("Layout error", "There is no space in this row");
                        } else {
                            grid.compress();
                        }
                    }
                }
            }
        } else {
            for (Component itemId : sourceItemsIds) {
                if (parent == itemId) {
                    log.trace("handleInternalDrop : dropping into itself : " +
                            "sourceItemId={}, targetItemId={}", itemId, targetItemId);
                    return false;
                }
                if (isTab && !(parent instanceof TabSheet)) {
                    log.trace("handleInternalDrop : dropping tab  to invalid container : " +
                            "sourceItemId={}, targetItemId={}", itemId, targetItemId);
                    return false;
                }
            }


            // BOTTOM under a RootComponent means the target is the root layout itself, so the
            // items are appended to the end of the root's ordered layout.
            if (parent instanceof RootComponent) {
                for (Component itemId : sourceItemsIds) {
                    oldParent.removeComponent(itemId);
                    AbstractOrderedLayout layout = (AbstractOrderedLayout) ((RootComponent) parent).getRoot();
                    layout.addComponent(itemId);
                    layout.setComponentAlignment(itemId, oldAlignments.getOrDefault(itemId, Alignment.TOP_LEFT));
                }
            } else if (parent instanceof AbstractOrderedLayout) {
                // Each item is inserted right after the target, so the items are handled in
                // reverse to keep selection order: T with A, B adds B to give [T, B], then A to
                // give [T, A, B].
                List<Component> reversed = new ArrayList<>(sourceItemsIds);
                Collections.reverse(reversed);
                for (Component itemId : reversed) {
                    AbstractOrderedLayout layout = (AbstractOrderedLayout) parent;
                    oldParent.removeComponent(itemId);
                    int idx = layout.getComponentIndex(targetItemId);
                    layout.addComponent(itemId, idx + 1);
                    layout.setComponentAlignment(itemId, oldAlignments.getOrDefault(itemId, Alignment.TOP_LEFT));
                }
            } else if (parent instanceof GridLayout) {
                GridLayout grid = (GridLayout) parent;
                if (isGridRow && targetItemId instanceof GridRow && targetItemId.getParent() == oldParent) {
                    // Reversed for the same reason as the ordered layout case: each row lands
                    // directly below the target.
                    List<Component> reversed = new ArrayList<>(sourceItemsIds);
                    Collections.reverse(reversed);
                    for (Component itemId : reversed) {
                        reorderRows((GridLayout) parent, (GridRow) itemId, (GridRow) targetItemId, location);
                    }
                } else {
                    for (Component itemId : sourceItemsIds) {
                        if (!handleInternalDropForGrid(grid, itemId, targetItemId,
                                oldAlignments.getOrDefault(itemId, Alignment.TOP_LEFT), location, -1)) {
                            showNotification("Layout error", "There is no space in this row");
                        } else {
                            grid.compress();
                        }
                    }
                }
            }
        }

        // The branches above leave TabSheet siblings in place, and tab reordering happens here.
        // For BOTTOM the order is reversed because each tab goes directly after the target; MIDDLE
        // is ignored inside dropForTabSheet.
        if (isTab && targetItemId instanceof Tab &&
                parent instanceof TabSheet && oldParent instanceof TabSheet) {
            List<Component> tabsList = new ArrayList<>(sourceItemsIds);
            if (location == VerticalDropLocation.BOTTOM)
                Collections.reverse(tabsList);
            for (Component itemId: tabsList) {
                dropForTabSheet(((Tab)itemId), ((Tab)targetItemId), location, ((TabSheet)parent), ((TabSheet)oldParent));
            }
        }

        // The moved items become the designer's active selection.
        designer.getEditorTools().setActiveComponent(sourceItemsIds);
        return true;

    }

    /**
     * Computes the target's position before removing the source. On the same sheet, a source taken
     * from before the insertion point shifts the later positions down by one. With [A, B, C, D], A
     * dropped BOTTOM of C gives targetPos 2 and pos 3; A is removed and, since 0 < 3, pos becomes
     * 2, giving [B, C, A, D].
     */
    private void dropForTabSheet(Tab sourceItemId, Tab targetItemId,
                                 VerticalDropLocation location, TabSheet parent, TabSheet oldParent) {
        if (location == VerticalDropLocation.MIDDLE)
            return;
        int targetPos = getComponentPos(targetItemId, parent);
        int sourcePos = getComponentPos(sourceItemId, oldParent);
        oldParent.removeComponent(sourceItemId);
        int pos = (location == VerticalDropLocation.TOP) ?
                targetPos : targetPos + 1;
        // Counted after the removal. A pos outside 0 to componentCount falls back to appending at
        // the end.
        int componentCount = parent.getComponentCount();
        if (oldParent == parent && sourcePos < pos)
            pos--;
        parent.addTab(sourceItemId, sourceItemId.getCaption(),null, pos>=0 && pos <= componentCount ? pos : componentCount);
    }

    /**
     * Counts the components iterated before the target; if the target is not on the sheet the
     * result equals the number of components.
     */
    private int getComponentPos(Tab targetItemId, TabSheet parent) {
        int targetPos = 0;
        Iterator<Component> iter = parent.iterator();
        while (iter.hasNext() && iter.next() != targetItemId) {
            targetPos++;
        }
        return targetPos;
    }


    /**
     * Puts the component in place of the first placeholder in the given row, scanning from column
     * 0. It returns false when the row has no placeholder or when any exception is thrown, such as
     * for a row outside the grid.
     */
    private boolean insertLazy(GridLayout gridLayout, int row, Component comp) {
        try {
            for (int i = 0; i < gridLayout.getColumns(); i++) {
                Component component = gridLayout.getComponent(i, row);
                if (component instanceof LayoutPlaceHolder) {
                    gridLayout.replaceComponent(component, comp);
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }



    /**
     * Places sourceItemId in the target's row of the grid; returns false if it could not be
     * placed. rowToInsert, or -1 for none, supplies the row when the target is not itself a grid
     * cell, as for a palette drop onto a GridRow.
     */
    private boolean handleInternalDropForGrid(GridLayout grid,
                                              Component sourceItemId,
                                              Component targetItemId,
                                              Alignment oldAlignment,
                                              VerticalDropLocation location, int rowToInsert) {
        // One full scan finds the source and target cells; -1 means not found. A source from
        // outside this grid, such as a new palette component, keeps -1.
        int sourceRow = -1, sourceCol = -1, destRow = -1, destCol = -1;
        for (int r = 0; r < grid.getRows(); r++) {
            for (int c = 0; c < grid.getColumns(); c++) {
                if (grid.getComponent(c, r) == sourceItemId) {
                    sourceRow = r;
                    sourceCol = c;
                } else if (grid.getComponent(c, r) == targetItemId) {
                    destRow = r;
                    destCol = c;
                }
            }
        }

        // With spanning cells present, or for a MIDDLE drop, no shifting is attempted; the
        // component just fills the first free placeholder of the destination row, or of
        // rowToInsert when the target was not found.
        if (existingColspanOrRowspan(grid) || location == VerticalDropLocation.MIDDLE) {
            if (destRow != -1)
                return insertLazy(grid, destRow, sourceItemId);
            else if (rowToInsert != -1)
                return insertLazy(grid, rowToInsert, sourceItemId);
            else
                return false;
        }

        // Only proceed if the destination cell exists
        if (destRow == -1 || destCol == -1) {
            return true;
        }

        // BOTTOM means after the target, so the insert column is one to its right: a target in
        // column 1 gives column 2.
        if (location == VerticalDropLocation.BOTTOM) {
            destCol += 1;
        }

        // True when the component does not yet sit in this grid, so there is no old cell to clear
        // or restore.
        boolean outside = sourceCol == -1 || sourceRow == -1;

        try {
            if (isPossibleInsert(grid, destRow, destCol, sourceRow)) {
                if (!outside) {
                    //MOVE ONPOSITION
                    grid.removeComponent(sourceCol, sourceRow);
                    if ((destRow == sourceRow) && sourceCol < destCol) {
                        boolean isMoved = false;
                        for (int c = 0; c < grid.getColumns(); c++) {
                            Component curCompEmpty = grid.getComponent(c, destRow);
                            if (curCompEmpty instanceof LayoutPlaceHolder || curCompEmpty == null) {
                                for (int curColumn = c + 1; curColumn < grid.getColumns(); curColumn++) {
                                    Component curRealComponent = grid.getComponent(curColumn, destRow);
                                    if (curRealComponent != null && !(curRealComponent instanceof LayoutPlaceHolder)) {
                                        try {
                                            Alignment alignment = grid.getComponentAlignment(curRealComponent);
                                            grid.removeComponent(curRealComponent);
                                            grid.addComponent(curRealComponent, c, destRow);
                                            grid.setComponentAlignment(curRealComponent, alignment);
                                            if (!isMoved) {
                                                // isMoved becomes true when the component now just
                                                // left of destCol was shifted there, meaning destCol
                                                // must move left by one. For example, [S, A, B,
                                                // empty] with S dropped BOTTOM of A gives destCol 2;
                                                // packing yields [A, B, empty, empty] with B at
                                                // column 1, so destCol becomes 1 and S lands between
                                                // A and B.
                                                isMoved = curRealComponent.equals(grid.getComponent(destCol - 1, destRow));
                                            }
                                            break;
                                        } catch (com.vaadin.ui.GridLayout.OverlapsException e) {
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        if (isMoved)
                            destCol--;
                    }
                }
                // Shifts right to make room: every real component from destCol to the row's end is
                // lifted out with its alignment, the source goes into destCol, and the lifted
                // components return one column further right each, in their old order.
                // isPossibleInsert has checked that the last column is free or that the move stays
                // within one row.
                List<Component> transferComponents = new ArrayList<>();
                Map<Component, Alignment> transferAlignments = new HashMap<>();
                for (int i = destCol; i < grid.getColumns(); i++) {
                    Component transfer = grid.getComponent(i, destRow);
                    if (transfer != null && !(transfer instanceof LayoutPlaceHolder)) {
                        transferAlignments.put(transfer, grid.getComponentAlignment(transfer));
                        grid.removeComponent(transfer);
                        transferComponents.add(transfer);
                    }
                }
                grid.addComponent(sourceItemId, destCol, destRow);
                grid.setComponentAlignment(sourceItemId, oldAlignment);
                int curDestCol = destCol;
                for (Component component : transferComponents) {
                    curDestCol++;
                    grid.addComponent(component, curDestCol, destRow);
                    grid.setComponentAlignment(component, transferAlignments.get(component));
                }
                return true;
            } else {
                // No room to shift: the component leaves its old cell and takes the row's first
                // placeholder. If there is none, it goes back to its old cell.
                if (!outside) {
                    grid.removeComponent(sourceCol, sourceRow);
                }
                boolean insertLazy = insertLazy(grid, destRow, sourceItemId);
                if (!insertLazy)
                    grid.addComponent(sourceItemId, sourceCol, sourceRow);
                return insertLazy;
            }
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * When every cell holds exactly one component, real or placeholder, rows times columns equals
     * the component count. A component spanning cells counts once, so a 2 by 3 grid with one item
     * spanning two columns has 5 components for 6 cells and returns true.
     */
    private boolean existingColspanOrRowspan(com.vaadin.ui.GridLayout gridLayout) {
        int columns = gridLayout.getColumns();
        int rows = gridLayout.getRows();
        return columns * rows != gridLayout.getComponentCount();
    }

    /**
     * Finds the last column of the destination row whose cell is not a placeholder; a null cell
     * counts as occupied. Shifting is possible if that column is not the last one, or if the move
     * stays within the same row, and destCol must lie inside the grid. With 4 columns and a real
     * component in column 3, only same-row moves pass.
     */
    private boolean isPossibleInsert(GridLayout grid, int destRow, int destCol, int sourRow) {
        int idxLastRealElement = 0;
        int gridColumns = grid.getColumns();
        for (int column = 0; column < gridColumns; column++) {
            if (!((grid.getComponent(column, destRow)) instanceof LayoutPlaceHolder))
                idxLastRealElement = column;
        }
        return (idxLastRealElement < gridColumns - 1 || sourRow == destRow) && destCol < gridColumns;
    }


    /**
     * Moves the source row's cells next to the target by repeatedly exchanging them with the
     * adjacent row, then moves the GridRow object in getGridRows to match and fires the row order
     * event. Moving down, a TOP drop stops one row above the target; moving up, a BOTTOM drop
     * stops one row below it.
     */
    private void reorderRows(GridLayout grid, GridRow source, GridRow target, VerticalDropLocation location) {
        int sourcePos = grid.getGridRows().indexOf(source);
        int targetPos = grid.getGridRows().indexOf(target);
        boolean downDirection = targetPos > sourcePos;
        switch (location) {
            case TOP:
                if (downDirection) {
                    targetPos--;
                }
                break;
            case BOTTOM:
                if (!downDirection) {
                    targetPos++;
                }
                break;
        }

        // Each replaceComponent between vertically adjacent cells carries the source row's
        // contents one row further. For rows 0 to 3, row 0 dropped BOTTOM of row 2 goes 0 to 1 to
        // 2. The list then becomes [r1, r2] after removal, and the source is inserted at r2's
        // index plus one, giving [r1, r2, r0, r3].
        if (downDirection) {
            for (int i = sourcePos; i < targetPos; i++) {
                for (int col = 0; col < grid.getColumns(); col++) {
                    Component sourceCmp = grid.getComponent(col, i);
                    Component nextCmp = grid.getComponent(col, i + 1);
                    grid.replaceComponent(nextCmp, sourceCmp);
                }
            }
        } else {
            for (int i = sourcePos; i > targetPos; i--) {
                for (int col = 0; col < grid.getColumns(); col++) {
                    Component sourceCmp = grid.getComponent(col, i);
                    Component nextCmp = grid.getComponent(col, i - 1);
                    grid.replaceComponent(nextCmp, sourceCmp);
                }
            }

        }

        grid.getGridRows().remove(source);
        int targetIndex = grid.getGridRows().indexOf(target);
        if (location == VerticalDropLocation.BOTTOM) {
            targetIndex++;
        }
        grid.getGridRows().add(targetIndex, source);
        grid.fireRowOrderChanged();

    }

    /**
     * Uses UI.getCurrent rather than the tree's UI, and casts it to App.
     */
    private void componentCouldNotBeDroppedThere() {
        ((App) UI.getCurrent()).showWrapNotification("Layout error", "Could not drop that item there");
    }

    /**
     * Creates a component from a palette drag and inserts it. Over is the item under the pointer
     * and Into is the container the tree reports the drop going into. A container under the
     * pointer wins only for MIDDLE drops; a ScrollBoxPanel resolves to its internal layout.
     */
    private boolean handleDropFromComponentPalette(DragAndDropEvent event) {
        final Tree.TreeTargetDetails dropData = (Tree.TreeTargetDetails) event
                .getTargetDetails();

        Object itemIdOver = dropData.getItemIdOver();
        Object itemIdInto = dropData.getItemIdInto();
        VerticalDropLocation dropLocation = dropData.getDropLocation();


        ComponentContainer layout = null;

        if (itemIdOver instanceof ComponentContainer &&
                dropLocation == VerticalDropLocation.MIDDLE) {
            layout = (ComponentContainer) itemIdOver;
        } else if (itemIdInto instanceof ComponentContainer) {
            layout = (ComponentContainer) itemIdInto;
        } else if (itemIdOver instanceof ScrollBoxPanel &&
                dropLocation == VerticalDropLocation.MIDDLE) {
            layout = ((ScrollBoxPanel) itemIdOver).getInternalLayout();
        } else if (itemIdInto instanceof ScrollBoxPanel) {
            layout = ((ScrollBoxPanel) itemIdInto).getInternalLayout();
        } else if (itemIdOver instanceof com.telsaria.studio.ui.sd.layout.gui.impl
                .Layout && itemIdInto == null) {
            layout = (com.telsaria.studio.ui.sd.layout.gui.impl.Layout)itemIdOver;
        } else {
            // Releasing over empty tree space with a root layout present becomes a MIDDLE drop
            // onto that layout.
            if (itemIdInto == null && itemIdOver == null && tree.getLayout() != null) {
                layout = tree.getLayout();
                itemIdOver = layout;
                dropLocation = VerticalDropLocation.MIDDLE;
            } else {
                componentCouldNotBeDroppedThere();
                return false;
            }
        }

        Transferable transferable = event.getTransferable();

        // The palette puts its ComponentIcon under the "component" key. Add-ons are built from
        // their class name, and other components from their class and caption provider.
        ComponentIcon icon = (ComponentIcon) transferable.getData("component");

        Component comp;
        // If addon was dragged then load it, else initialize like standard component
        if (icon instanceof AddonComponentIcon) {
            comp = ComponentInitializer.initializeAddon(((AddonComponentIcon) icon).getClassName());
        } else {
            comp = ComponentInitializer.createNewComponent(icon.getComponentClass(), icon.getLocCaptionProvider());
        }

        // A new Tab dropped on a Tab goes into that Tab's parent, so it becomes a sibling tab.
        if (layout instanceof Tab && comp instanceof Tab) {
            layout = (ComponentContainer) layout.getParent();
        }

        if (!UiHelper.allowInsert(layout)) {
            showNotification("Element can not be overridden", null);
            return false;
        }

        if (comp != null && !UiHelper.allowInsertToMainWindowLayout(layout, comp)) {
            showNotification(String.format("Element with the same name(%s) already exists " +
                    "in layout",comp.getClass().getSimpleName()), null);
            return false;
        }

        if (!checkPopupButton(layout, comp))
            return false;

        // Do not add component in a container if it can not contain this component type
        if (layout instanceof SelectiveContainer &&
                !((SelectiveContainer) layout).canContain(comp)) {
            return false;
        }
        if (comp instanceof InternalPart &&
                !((InternalPart) comp).isSuitableFor(layout)) {
            return false;
        }

        // Ordered layouts, and a ScrollBox through its internal ordered layout, place the
        // component relative to the item after which it was dropped. The checks above still run
        // against the ScrollBox itself.
        if (layout instanceof AbstractOrderedLayout) {
            AbstractOrderedLayout ordered =
                    (AbstractOrderedLayout) layout;
            if (!addComponentToOrderedLayout(dropData, layout, itemIdOver, comp, ordered))
                return false;
        } else if (layout instanceof ScrollBox) {
            AbstractOrderedLayout ordered =
                    ((ScrollBox) layout).getInternalLayout();
            if (!addComponentToOrderedLayout(dropData, layout, itemIdOver, comp, ordered))
                return false;
        } else if (layout instanceof GridLayout) {
            App.tryShowNotification("Layout error", "Please add component to a row");
            return false;
        } else if (layout instanceof GridRow) {
            GridRow gridRow = (GridRow) layout;
            GridLayout gridLayout = gridRow.getParent();
            Component targetItemId = (Component) itemIdOver;
            int row = gridLayout.getGridRows().indexOf(gridRow);
            if (!handleInternalDropForGrid(gridLayout, comp, targetItemId,
                    Alignment.TOP_LEFT, dropLocation, row)) {
                showNotification("Layout error", "There is no space in this row");
                return false;
            } else {
                gridLayout.compress();
            }
        } else if (layout instanceof TabSheet) {
            comp.setSizeFull();
            TabSheet tabs = (TabSheet) layout;
            if (layout == itemIdOver) {
                tabs.addTab(comp, "Tab", null);
            } else if (dropData.getItemIdAfter() == null) {
                tabs.addTab(comp, "Tab", null, 0);
            } else {
                Component componentAfter = (Component) dropData.getItemIdAfter();
                int idx = tabs.getTabPosition(tabs.getTab(componentAfter)) + 1;
                tabs.addTab(comp, "Tab", null, idx);
            }
        } else {
            try {
                layout.addComponent(comp);
            } catch (Exception e) {
                componentCouldNotBeDroppedThere();
                return false;
            }
        }

        designer.getEditorTools().setActiveComponent(comp);
        return true;
    }

    /**
     * Over the container itself, the component is appended. Otherwise itemIdAfter is the item it
     * follows: null puts it first, and an item at index 2 puts it at index 3. A refused insert
     * shows the generic error and returns false.
     */
    private boolean addComponentToOrderedLayout(Tree.TreeTargetDetails dropData, ComponentContainer layout,
                                                Object itemIdOver, Component comp, AbstractOrderedLayout ordered) {
        try {
            if (layout == itemIdOver) {
                ordered.addComponent(comp);
            } else {
                if (dropData.getItemIdAfter() == null) {
                    ordered.addComponentAsFirst(comp);
                } else {
                    Component componentAfter = (Component) dropData.getItemIdAfter();
                    int idx = ordered.getComponentIndex(componentAfter) + 1;
                    ordered.addComponent(comp, idx);
                }
            }
            return true;
        } catch (Exception e) {
            componentCouldNotBeDroppedThere();
            return false;
        }
    }

    /**
     * Only drags from this tree or from palette content are handled; others are ignored. After a
     * successful drop the tree reports the screen change, and for an extending screen inheritance
     * state is recomputed from the ancestor model and root component.
     */
    @Override
    public void drop(DragAndDropEvent event) {

        Transferable transferable = event.getTransferable();
        boolean isAdded = false;
        if (transferable.getSourceComponent() == tree) {
            isAdded = handleInternalDrop(event);
        } else if (transferable.getSourceComponent() instanceof ComponentPaletteContent) {
            isAdded = handleDropFromComponentPalette(event);
        }
        if (isAdded) {
            tree.screenChanged();
            if (tree.getTools().isScreenExtends()) {
                tree.getInheritanceManager().updateInheritanceState(tree.getTools().getAncestorModel(),
                        tree.getTools().getRootComponent());
            }
        }
    }

    /**
     * Accepted when the target is not root, is either the middle of a container or above or below
     * a non-container that is not a child of root, is not the dragged item, passes
     * ComponentHierarchyInherited, is not the middle of a grid layout, and the source is not the
     * WYSIWYG view. An empty place on the tree is accepted by itself. Every case is also combined
     * with AutoScrollOnTree.
     */
    @Override
    public AcceptCriterion getAcceptCriterion() {

        Tree.TargetItemAllowsChildren onContainer =
                Tree.TargetItemAllowsChildren.get();

        // Holds the MIDDLE location check alone; whether the target accepts children is settled on
        // the server by areChildrenAllowed.
        And middleOfContainer =
                new And(AbstractSelect.VerticalLocationIs.MIDDLE);

        // Not root
        Not isNotRoot = new Not(tree.getIsRootCriterion());

        //Not child of root
        Not isNotChildOfRoot = new Not(tree.getIsChildOfRootCriterion());

        // Not a container
        Not onComponent = new Not(onContainer);
        // Above or below a non-container item that is not a child of root
        And besideAComponent =
                new And(onComponent, isNotChildOfRoot,
                        new Or(AbstractSelect.VerticalLocationIs.BOTTOM,
                                AbstractSelect.VerticalLocationIs.TOP));

        Or inOrOnContainer = new Or(middleOfContainer, besideAComponent);


        // Deny drops on itself
        Not notOnItself = new Not(ItemSourceIsTarget.get());

        Not itemSourceIsNotWysiwyg = new Not(ItemSourceIsWysiwyg.get());


        // Refuses MIDDLE drops on a grid layout itself, matching the palette path's rule that
        // components go into rows.
        Not targetIsNotGridLayout = new Not(new And(TargetIsGridLayout.get(), AbstractSelect.VerticalLocationIs.MIDDLE));

        // Deny to drop into an item inherited from the ancestor screen
        And inheritedItemInContainer = new And(ComponentHierarchyInherited.get());

        Or resultCriterion = new Or(
                new And(isNotRoot, inOrOnContainer, notOnItself, inheritedItemInContainer, targetIsNotGridLayout, itemSourceIsNotWysiwyg),
                TargetIsEmptyPlaceOnTree.get()
        );

        return new And(
                resultCriterion,
                new AutoScrollOnTree("v-component-hierarchy-panel")
        );
    }

    /**
     * Prefers the tree's own UI when it is an App. A null msg selects the caption-only
     * notification; without an App UI, the static App helper is used.
     */
    private void showNotification(String caption, @Nullable String msg) {
        UI treeUI = tree.getUI();
        if (treeUI instanceof App) {
            if (msg == null)
                ((App) treeUI).showWrapNotification(caption);
            else
                ((App) treeUI).showWrapNotification(caption, msg);
        } else {
            App.tryShowNotification(caption, msg);
        }
    }

    /**
     * Non-PopupButton targets always pass. For a PopupButton, the project found through the tree's
     * UI, or else the current UI, must pass BaseProjectVersions.platform_6_7_plus, or the drop is
     * refused without a notification. The button's own canContain is checked last, with a
     * notification on refusal.
     */
    private boolean checkPopupButton(Component target, Component component) {
        if (!(target instanceof PopupButton))
            return true;


        UI ui = tree.getUI();
        if (!(ui instanceof App))
            ui = UI.getCurrent();
        if (ui instanceof App) {
            Project project = ((App) ui).getBeanOrNull(Project.class);
            if (project != null && !BaseProjectVersions.platform_6_7_plus(project.getBaseProjectsGroup()))
                return false;

        }

        if (!((PopupButton)target).canContain(component)) {
            showNotification("Element can't be added to PopupButton as it has actions defined " +
                    "or some component already added", null);
            return false;
        }
        return true;
    }

}
