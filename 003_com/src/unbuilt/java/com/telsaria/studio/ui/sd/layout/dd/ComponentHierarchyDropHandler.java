/*
 * Handles drops onto the screen designer's component hierarchy tree, either moving components
 * already in the tree or creating new ones dragged from the component palette. drop() picks the
 * path by drag source: tree drags go to handleInternalDrop and palette drags to
 * handleDropFromComponentPalette. On success it marks the screen changed and, for extending
 * screens, syncs with the ancestor. Internal drops check every selected item before placing them
 * by vertical drop location (MIDDLE into the target, TOP before it, BOTTOM after it), with
 * separate branches for ordered layouts, split panels, grids, grid rows and tab sheets; grid
 * helpers shift cells within a row and reorder rows. getAcceptCriterion builds the client-side
 * rule that decides where a drop is offered at all.
 */
package com.telsaria.studio.ui.sd.layout.dd;

import com.telsaria.studio.backend.pm.ProjectGroups;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.container2.InheritanceChecks;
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
import com.telsaria.studio.ui.sd.layout.gui.impl.Layout;
import com.telsaria.studio.ui.sd.layout.gui.impl.PopupButton;
import com.telsaria.studio.ui.sd.layout.gui.impl.ScrollBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.ScrollBoxPanel;
import com.telsaria.studio.ui.sd.layout.gui.impl.Tab;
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
import com.vaadin.ui.GridLayout.OverlapsException;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.Layout.AlignmentHandler;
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
 * Keeps the tree it serves, which is both the drop target and the marker for internal drags, and
 * the designer whose editor tools receive the new selection after each successful drop.
 */
public class ComponentHierarchyDropHandler implements DropHandler {
    private Logger log = LoggerFactory.getLogger(this.getClass());

    private ComponentHierarchy tree;
    private ScreenLayoutDesigner designer;

    public ComponentHierarchyDropHandler(ComponentHierarchy tree, ScreenLayoutDesigner designer) {
        this.tree = tree;
        this.designer = designer;
    }

    private boolean handleInternalDrop(DragAndDropEvent event) {
        // The casts assume a Tree target and a data-bound transferable; drop() only calls this
        // method when the drag source is this tree.
        Tree.TreeTargetDetails target = (Tree.TreeTargetDetails) event.getTargetDetails();
        DataBoundTransferable transferable = (DataBoundTransferable) event.getTransferable();

        log.trace("handleInternalDrop : begin : details={}", target);

        /*
         * Ensure the source is the same tree.
         */
        if (transferable.getSourceComponent() != tree) {
            log.trace("handleInternalDrop : sourceComponent != tree : transferable={}", transferable);
            return false;
        }

        /*
         * The item id of the item, the subject of the drag operation.
         */
        Component sourceItemId = (Component) transferable.getItemId();
        /*
         * The item id of the item over which the drag operation is
         * performed.
         */
        Component targetItemId = (Component) target.getItemIdOver();
        /*
         * Where in the y-axis the drop happened
         */
        VerticalDropLocation location = target.getDropLocation();

        // If the dragged item belongs to the tree's current multi-selection, the whole selection
        // moves; otherwise only the dragged item does. The LinkedHashSet keeps selection order,
        // which the placement code relies on, reversing it where items are inserted one by one
        // after a fixed index. Example: selection {A, B} with B dragged moves A and B; with
        // selection {C} and B dragged, only B moves.
        Set<Component> sourceItemIds = new LinkedHashSet<>();
        // The cast assumes the tree is in multi-select mode, so its value is a set of components.
        Set<Component> currentValue = (Set<Component>) tree.getValue();
        if (currentValue.contains(sourceItemId)) {
            sourceItemIds.addAll(currentValue);
        } else {
            sourceItemIds.add(sourceItemId);
        }

        // Alignments are read from the old parent before any removal so they can be reapplied in
        // the new container; items with no entry (rows, or parents that don't handle alignment)
        // get TOP_LEFT.
        Map<Component, Alignment> alignments = new HashMap<>();
        // If item is dropped on empty part of the tree
        if (targetItemId == null) {
            // A drop on the empty part of the tree becomes a MIDDLE drop onto the tree's layout,
            // so it appends to that layout.
            location = VerticalDropLocation.MIDDLE;
            targetItemId = tree.getLayout();
        }

        // Items placed inside a Panel are ignored
        if (sourceItemId.getParent() instanceof Panel) {
            log.trace("handleInternalDrop : parent is Panel : sourceItemId={}", sourceItemId);
            return false;
        }

        // Every selected item must share this parent (checked in the loop below), so removing each
        // item from sourceParent alone is enough to detach it. The cast assumes that parent is a
        // ComponentContainer.
        ComponentContainer sourceParent = (ComponentContainer) sourceItemId.getParent();
        // The target's parent is the container used when TOP or BOTTOM inserts the items as
        // siblings of the target.
        HasComponents targetParent = targetItemId.getParent();
        // Both flags are overwritten on each pass of the loop, so after it they describe the last
        // item of the selection.
        boolean isDroppingRow = false;
        boolean isDroppingTab = false;
        for (Component sourceItem: sourceItemIds) {
            isDroppingRow = sourceItem instanceof GridRow;
            isDroppingTab = sourceItem instanceof Tab;

            // Items from different containers can't be moved together, because one sourceParent is
            // used to detach them all.
            if ((ComponentContainer) sourceItem.getParent() != sourceParent) {
                log.trace("handleInternalDrop : can't drag items from different parents");
                return false;
            }

            // Grid rows are not aligned cells, so no alignment is saved for them.
            if (sourceParent instanceof AlignmentHandler && !isDroppingRow) {
                alignments.put(sourceItem, ((AlignmentHandler) sourceParent).getComponentAlignment(sourceItem));
            }

            // When the drop goes into the tree's layout, items the tree reports through
            // isComponentParent are refused with a message.
            if (targetItemId == tree.getLayout() && sourceItem != null) {
                if (tree.isComponentParent(sourceItem)) {
                    showNotification("Element cannot be moved", null);
                    return false;
                }
            }

            // Both inheritance checks show a message and stop the whole drop, so a single
            // unsuitable item blocks the move of the entire selection.
            if (!InheritanceChecks.isEffectivelyInherited(targetItemId)) {
                showNotification("Element can not be overridden", null);
                return false;
            }

            if (sourceItem != null) {
                if (!InheritanceChecks.isAllowedInside(targetItemId, sourceItem)) {
                    showNotification(String.format("Element with the same name(%s) already exists in layout", sourceItem.getClass().getSimpleName()), null);
                    return false;
                }
            }

            // An item whose parent is the root component is the root layout itself and can't be
            // moved.
            if (sourceItem.getParent() instanceof RootComponent) {
                log.trace("handleInternalDrop : can't drop root Layout");
                return false;
            }

            // dropping on existing item
            if (location == VerticalDropLocation.MIDDLE) {
                // These checks apply only when dropping into the target; TOP and BOTTOM drops
                // place items next to the target instead.
                if (!checkPopupButton(targetItemId, sourceItem))
                    return false;

                if (targetItemId instanceof SelectiveContainer
                        && !((SelectiveContainer) targetItemId).canContain(sourceItem)) {
                    log.trace("handleInternalDrop : SelectiveContainer mismatch : sourceItemId={}, targetItemId={}",
                            sourceItem, targetItemId);
                    return false;
                }

                if (sourceItem instanceof InternalPart
                        && !((InternalPart) sourceItem).isSuitableFor(targetItemId)) {
                    log.trace("handleInternalDrop : InternalPart mismatch : sourceItemId={}, targetItemId={}",
                            sourceItem, targetItemId);
                    return false;
                }

                // A split panel holds at most two components, so one with both halves filled can't
                // take more.
                if (targetItemId instanceof AbstractSplitPanel) {
                    if (((AbstractSplitPanel) targetItemId).getFirstComponent() != null
                            && ((AbstractSplitPanel) targetItemId).getSecondComponent() != null) {
                        showNotification("Layout error", "There is no space in split panel");
                        return false;
                    }
                }
            }

            // Disallow dropping onto indirect child
            if ((sourceItem instanceof ComponentContainer
                    || sourceItem instanceof SingleComponentContainer)
                    && (targetItemId instanceof ComponentContainer
                                || targetItemId instanceof SingleComponentContainer)) {
                // Walks up from the target. Reaching the dragged item means the target lies inside
                // it, and moving a container into its own descendant would cut it from the tree.
                // Example: dragging layout L onto a layout nested two levels down in L is refused.
                Component parent = targetItemId.getParent();
                while (parent != null) {
                    if (parent == sourceItem) {
                        log.trace("handleInternalDrop : outer layout into inner layout : sourceItemId={}, targetItemId={}",
                                sourceItem, targetItemId);
                        return false;
                    }
                    parent = parent.getParent();
                }
            }

            // Rows may only be reordered inside the grid they already belong to.
            if (isDroppingRow && targetParent != sourceParent) {
                log.trace("handleInternalDrop : dropping GridRow outside of it's grid : sourceItemId={}, targetItemId={}",
                        sourceItem, targetItemId);
                return false;
            }
        }

        log.trace("handleInternalDrop : dropping : details={}", target);

        // An item that can't have children can't take a MIDDLE drop, so the drop becomes BOTTOM
        // and the items are placed right after it. Rows keep MIDDLE, and the MIDDLE branch below
        // skips rows.
        if (location == VerticalDropLocation.MIDDLE
                && !isDroppingRow
                && !tree.areChildrenAllowed(targetItemId)) {
            location = VerticalDropLocation.BOTTOM;
        }

        if (location == VerticalDropLocation.MIDDLE) {
            /*
            * If dropping onto an child, just add the item
            */
            if (targetItemId instanceof HasComponents
                    && !isDroppingRow) {

                // Each item is added in selection order. If one is refused, a message is shown and
                // the method returns whether an earlier item was already moved, so a partial move
                // can still count as a success.
                if (targetItemId instanceof AbstractOrderedLayout) {
                    boolean result = false;
                    for (Component sourceItemIt: sourceItemIds) {
                        AbstractOrderedLayout orderedLayout = (AbstractOrderedLayout) targetItemId;
                        try {
                            // addComponent takes the item from its old parent only once the layout
                            // accepts it, so a refused item stays where it was.
                            orderedLayout.addComponent(sourceItemIt);
                            result = true;
                        } catch (Exception e) {
                            componentCouldNotBeDroppedThere();
                            return result;
                        }
                    }
                } else if (targetItemId instanceof GridRow) {
                    // The row's parent is its grid. Free cells are the columns of that row holding
                    // a LayoutPlaceHolder, and there must be one per item. Example: 4 columns with
                    // placeholders at columns 1 and 3; two items go to column 1 then column 3 in
                    // selection order, and a third item would make the drop fail before anything
                    // moves.
                    GridLayout gridLayout = (GridLayout) targetParent;
                    int rowNumber = gridLayout.getGridRows().indexOf(targetItemId);

                    int columnNumber = gridLayout.getColumns();
                    List<Integer> freeSlotsAtColumn = new ArrayList<>();
                    for (int i = 0; i < columnNumber; i++) {
                        if (gridLayout.getComponent(i, rowNumber) instanceof LayoutPlaceHolder) {
                            freeSlotsAtColumn.add(i);
                        }
                    }
                    if (freeSlotsAtColumn.size() < sourceItemIds.size()) {
                        log.trace("handleInternalDrop : target GridRow doesn't have space for new component(s)");
                        return false;
                    } else {
                        Iterator<Integer> iterator = freeSlotsAtColumn.iterator();
                        for (Component sourceItemIt: sourceItemIds) {
                            sourceParent.removeComponent(sourceItemIt);
                            gridLayout.addComponent(sourceItemIt, iterator.next(), rowNumber);
                            gridLayout.setComponentAlignment(sourceItemIt, alignments.getOrDefault(sourceItemIt, Alignment.TOP_LEFT));
                        }
                    }
                } else if (targetItemId instanceof ComponentContainer) {
                    if (targetItemId instanceof AbstractSplitPanel) {
                        // Free slots are two minus the current count. Example: one half filled
                        // gives 1 slot, so dragging two items is refused before anything is
                        // detached.
                        int freeSlots = 2 - ((AbstractSplitPanel) targetItemId).getComponentCount();
                        if (sourceItemIds.size() > freeSlots) {
                            log.trace("handleInternalDrop : not enough space for components in SplitPanel");
                            return false;
                        }
                    }

                    // Each item is removed from its old parent before it is added to the target
                    // container.
                    for (Component sourceItemIt: sourceItemIds) {
                        sourceParent.removeComponent(sourceItemIt);
                        ((ComponentContainer) targetItemId).addComponent(sourceItemIt);
                    }
                } else if (targetItemId instanceof ScrollBoxPanel) {
                    // ScrollBoxPanel is handled on its own because it is not matched by the
                    // ComponentContainer branch above.
                    for (Component sourceItemIt: sourceItemIds) {
                        sourceParent.removeComponent(sourceItemIt);
                        ((ScrollBoxPanel) targetItemId).addComponent(sourceItemIt);
                    }
                }

                // Reapplies the saved alignments, so items keep how they were aligned in the old
                // container.
                if (targetItemId instanceof AlignmentHandler) {
                    for (Component sourceItemIt : sourceItemIds) {
                        ((AlignmentHandler) targetItemId).setComponentAlignment(sourceItemIt,
                                alignments.getOrDefault(sourceItemIt, Alignment.TOP_LEFT));
                    }
                }
            }

        } else if (location == VerticalDropLocation.TOP) {

            // If the target's parent is a dragged item, the target is a direct child of it, and
            // placing the item beside its own child would place it inside itself.
            for (Component sourceItem: sourceItemIds) {
                if (targetParent == sourceItem) {
                    log.trace("handleInternalDrop : dropping into itself : sourceItemId={}, targetItemId={}",
                            sourceItem, targetItemId);
                    return false;
                }

                // Tabs may only be placed as siblings inside a tab sheet.
                if (isDroppingTab && !(targetParent instanceof TabSheet)) {
                    log.trace("handleInternalDrop : dropping tab  to invalid container : sourceItemId={}, targetItemId={}",
                            sourceItem, targetItemId);
                    return false;
                }
            }

            // Each item is inserted at the target's current index, which is read again after every
            // insert, so the items land before the target in selection order. Example: [X, T] with
            // A, B dropped on top of T: A goes to index 1 giving [X, A, T], then B goes to T's new
            // index 2 giving [X, A, B, T].
            if (targetParent instanceof AbstractOrderedLayout) {
                AbstractOrderedLayout targetLayout = (AbstractOrderedLayout) targetParent;

                for (Component sourceItemIt : sourceItemIds) {
                    sourceParent.removeComponent(sourceItemIt);
                    targetLayout.addComponent(sourceItemIt, targetLayout.getComponentIndex(targetItemId));
                    targetLayout.setComponentAlignment(sourceItemIt,
                            alignments.getOrDefault(sourceItemIt, Alignment.TOP_LEFT));
                }
            } else if (targetParent instanceof AbstractSplitPanel) {
                // Only one item can be placed relative to a split panel half. The only case that
                // changes anything is dragging the second component above the first, which swaps
                // the two halves; any other single-item drop leaves the panel as it is.
                if (sourceItemIds.size() > 1) {
                    log.trace("handleInternalDrop : not enough space for components in SplitPanel");
                    return false;
                }
                AbstractSplitPanel splitPanel = (AbstractSplitPanel) targetParent;
                Component sourceItemIt = sourceItemIds.iterator().next();
                if (sourceItemIt == splitPanel.getSecondComponent() && targetItemId == splitPanel.getFirstComponent()) {
                    splitPanel.removeComponent(sourceItemIt);
                    splitPanel.removeComponent(targetItemId);

                    splitPanel.setFirstComponent(sourceItemIt);
                    splitPanel.setSecondComponent(targetItemId);
                }
            } else if (targetParent instanceof GridLayout) {
                GridLayout targetLayout = (GridLayout) targetParent;

                // Dragging rows onto a row of the same grid reorders rows instead of moving cells.
                if (isDroppingRow
                        && targetItemId instanceof GridRow
                        && targetItemId.getParent() == sourceParent) {
                    for (Component sourceItem: sourceItemIds) {
                        reorderRows((GridLayout) targetParent, (GridRow) sourceItem, (GridRow) targetItemId, location);
                    }
                } else {
                    // Each item is placed in the target's row on its own. An item that doesn't fit
                    // gets a message and is skipped while the rest continue, and compress() runs
                    // after each item that was placed.
                    for (Component sourceItem : sourceItemIds) {
                        if (!handleInternalDropForGrid(targetLayout, sourceItem, targetItemId,
                                alignments.getOrDefault(sourceItem, Alignment.TOP_LEFT), location, -1)) {
                            showNotification("Layout error", "There is no space in this row");
                            continue;
                        }
                        targetLayout.compress();
                    }
                }
            }


        } else {

            // BOTTOM, including MIDDLE drops that were turned into BOTTOM above.
            for (Component sourceItem: sourceItemIds) {
                if (targetParent == sourceItem) {
                    log.trace("handleInternalDrop : dropping into itself : sourceItemId={}, targetItemId={}",
                            sourceItem, targetItemId);
                    return false;
                }

                if (isDroppingTab && !(targetParent instanceof TabSheet)) {
                    log.trace("handleInternalDrop : dropping tab  to invalid container : sourceItemId={}, targetItemId={}",
                            sourceItem, targetItemId);
                    return false;
                }
            }

            // At root level the items are appended to the end of the root layout, in selection
            // order.
            if (targetParent instanceof RootComponent) {
                for (Component sourceItemIt: sourceItemIds) {
                    sourceParent.removeComponent(sourceItemIt);
                    AbstractOrderedLayout root = (AbstractOrderedLayout) ((RootComponent) targetParent).getRoot();
                    root.addComponent(sourceItemIt);

                    root.setComponentAlignment(sourceItemIt,
                            alignments.getOrDefault(sourceItemIt, Alignment.TOP_LEFT));
                }
            } else if (targetParent instanceof AbstractOrderedLayout) {
                // Every item is inserted right after the target, so inserting in reverse order
                // leaves selection order. Example: [T, Y] with A, B: B goes to index 1 giving [T,
                // B, Y], then A goes to index 1 giving [T, A, B, Y].
                List<Component> sourceItemIdReversed = new ArrayList<>(sourceItemIds);
                Collections.reverse(sourceItemIdReversed);
                for (Component sourceItemIt: sourceItemIdReversed) {
                    AbstractOrderedLayout orderedLayout = (AbstractOrderedLayout) targetParent;
                    sourceParent.removeComponent(sourceItemIt);
                    orderedLayout.addComponent(sourceItemIt, orderedLayout.getComponentIndex(targetItemId) + 1);
                    orderedLayout.setComponentAlignment(sourceItemIt,
                            alignments.getOrDefault(sourceItemIt, Alignment.TOP_LEFT));
                }
            } else if (targetParent instanceof GridLayout) {
                GridLayout targetLayout = (GridLayout) targetParent;

                if (isDroppingRow
                        && targetItemId instanceof GridRow
                        && targetItemId.getParent() == sourceParent) {

                    // Reversed for the same reason as the ordered layout case: each row is placed
                    // directly below the target row.
                    List<Component> sourceItemIdReversed = new ArrayList<>(sourceItemIds);
                    Collections.reverse(sourceItemIdReversed);

                    for (Component sourceItem: sourceItemIdReversed) {
                        reorderRows((GridLayout) targetParent, (GridRow) sourceItem, (GridRow) targetItemId, location);
                    }
                } else {
                    for (Component sourceItem : sourceItemIds) {
                        if (!handleInternalDropForGrid(targetLayout, sourceItem, targetItemId, alignments.getOrDefault(sourceItem, Alignment.TOP_LEFT), location, -1)) {
                            showNotification("Layout error", "There is no space in this row");
                            continue;
                        }
                        targetLayout.compress();
                    }
                }
            }

        }

        // Runs after the location branch and reorders tabs within tab sheets when a tab is dropped
        // on a tab. For BOTTOM the list is reversed, so placing each tab right after the target
        // keeps selection order.
        if (isDroppingTab
                && targetItemId instanceof Tab
                && targetParent instanceof TabSheet
                && sourceParent instanceof TabSheet) {

            List<Component> sourceItemIdList = new ArrayList<>(sourceItemIds);
            if (location == VerticalDropLocation.BOTTOM) {
                Collections.reverse(sourceItemIdList);
            }

            for (Component sourceItem: sourceItemIdList) {
                Tab sourceTab = (Tab) sourceItem;
                Tab targetTab = (Tab) targetItemId;

                dropForTabSheet(sourceTab, targetTab, location,
                        (TabSheet) targetParent, (TabSheet) sourceParent);
            }
        }

        // The moved items become the designer's active selection.
        designer.getEditorTools().setActiveComponent(sourceItemIds);

        return true;
    }

    /**
     * Computes the insertion index from positions taken before the source tab is removed. Example:
     * same sheet [A, B, C, D], A (index 0) dropped below C (index 2): startIndex is 3, then 2
     * because A sat before it; after A is removed, [B, C, D] becomes [B, C, A, D].
     */
    private void dropForTabSheet(Tab sourceTab, Tab targetTab, VerticalDropLocation location, TabSheet targetTabSheet, TabSheet sourceTabSheet) {
        if (location == VerticalDropLocation.MIDDLE) {
            // Dropping a tab into another tab doesn't change tab order here.
            return;
        }

        int startIndex = 0;
        int targetIndex = getComponentPos(targetTab, targetTabSheet);
        int sourceIndex = getComponentPos(sourceTab, sourceTabSheet);
        sourceTabSheet.removeComponent(sourceTab);

        if (location == VerticalDropLocation.TOP) {
            startIndex = targetIndex;
        } else {
            startIndex = targetIndex + 1;
        }

        int componentCount = targetTabSheet.getComponentCount();
        // When the source tab came from the same sheet and sat before the insertion point,
        // removing it shifted the later tabs one place left.
        if (sourceTabSheet == targetTabSheet && sourceIndex < startIndex) {
            startIndex--;
        }

        // An index outside 0..componentCount falls back to appending at the end.
        startIndex = startIndex < 0 || startIndex > componentCount ? componentCount : startIndex;
        targetTabSheet.addTab(sourceTab, sourceTab.getCaption(), null, startIndex);
    }

    /**
     * Counts components until the given one is found. If it isn't in the sheet, the result equals
     * the number of components.
     */
    private int getComponentPos(Tab component, TabSheet tabSheet) {
        int index = 0;
        Iterator iterator = tabSheet.iterator();

        while(iterator.hasNext()) {
            Component c = (Component)iterator.next();
            if (c == component) {
                break;
            }
            ++index;
        }

        return index;
    }

    /**
     * Fills the first placeholder in the given row, scanning columns left to right, by replacing
     * it with the component. Returns false when the row has no placeholder or the replacement
     * throws.
     */
    private boolean insertLazy(GridLayout gridLayout, int targetRow, Component who) {
        try {
            for (int i = 0; i < gridLayout.getColumns(); i++) {
                Component component = gridLayout.getComponent(i, targetRow);
                if (component instanceof LayoutPlaceHolder) {
                    gridLayout.replaceComponent(component, who);
                    return true;
                }
            }
        } catch (Exception ignored) {
            return false;
        }
        return false;
    }

    /**
     * Places who in the grid relative to the target cell. lastRowNumber is a fallback row for when
     * the target isn't a cell; palette drops pass the row index, internal drops pass -1. Returns
     * whether who was placed, except that a TOP or BOTTOM drop whose target isn't found in a
     * span-free grid returns true without placing anything.
     */
    private boolean handleInternalDropForGrid(GridLayout gridLayout, Component who, Component target,
                                              Alignment alignment, VerticalDropLocation location,
                                              int lastRowNumber) {
        // The employee position is where who currently sits; -1 means it isn't in this grid, for
        // example a new component from the palette.
        int employeeRow = -1;
        int employeeColumn = -1;
        int targetRow = -1;
        int targetColumn = -1;
        for (int j = 0; j < gridLayout.getRows(); j++) {
            for (int i = 0; i < gridLayout.getColumns(); i++) {
                if (gridLayout.getComponent(i, j) == who) {
                    employeeRow = j;
                    employeeColumn = i;
                } else if (gridLayout.getComponent(i, j) == target) {
                    targetRow = j;
                    targetColumn = i;
                }
            }
        }
        // True when who has no cell in this grid yet, so there is no old cell to clear or to
        // restore.
        boolean isAdditionIntoEmptySpace =
                (employeeColumn == -1 && employeeRow == -1);

        // With spanned cells the column arithmetic below can't be used, and a MIDDLE drop needs no
        // position, so the item simply takes the first placeholder of the target row, or of the
        // fallback row.
        if (existingColspanOrRowspan(gridLayout)
                || location == VerticalDropLocation.MIDDLE) {
            // gridLayout has colspan or rowspan, and it is necessary to find empty
            // place, or dropping into MIDDLE
            if (targetRow != -1) {
                return insertLazy(gridLayout, targetRow, who);
            } else if (lastRowNumber != -1) {
                return insertLazy(gridLayout, lastRowNumber, who);
            } else {
                return false;
            }
        }

        // location top or bottom
        if (targetRow > -1 && targetColumn > -1) {
            // replace, shift elements in current row
            if (location == VerticalDropLocation.BOTTOM) {
                // BOTTOM means right after the target, so insertion moves one column to the right.
                targetColumn ++;
            }

            try {
                if (isPossibleInsert(gridLayout, targetRow, targetColumn, employeeRow)) {
                    // insert is possible
                    boolean replaced = false;
                    if (!isAdditionIntoEmptySpace) {
                        // The old cell is cleared first. If who came from the same row to the left
                        // of the target, the loop pulls each later component into the nearest
                        // empty cell on its left, closing the gap. replaced is set once a pulled
                        // component lands at targetColumn - 1, which shows the row moved left, so
                        // targetColumn drops by one. Example: [W, T, X, _], W dropped below T:
                        // targetColumn 2, then the row closes to [T, X, _, _] and targetColumn
                        // becomes 1, giving [T, W, X, _].
                        gridLayout.removeComponent(employeeColumn, employeeRow);
                        if (targetRow == employeeRow && employeeColumn < targetColumn) {
                            // shift targetColumn one left
                            for (int i = 0; i < gridLayout.getColumns(); i++) {
                                Component nextComponent = gridLayout.getComponent(i, targetRow);
                                if (nextComponent instanceof LayoutPlaceHolder || nextComponent == null) {
                                    for (int j = i + 1; j < gridLayout.getColumns(); j++) {
                                        nextComponent = gridLayout.getComponent(j, targetRow);
                                        if (nextComponent == null
                                                || nextComponent instanceof LayoutPlaceHolder) {
                                            // search for non null component to shift
                                            continue;
                                        }
                                        try {
                                            Alignment shiftedAlignment = gridLayout.getComponentAlignment(nextComponent);
                                            gridLayout.removeComponent(nextComponent);
                                            gridLayout.addComponent(nextComponent, i, targetRow);
                                            gridLayout.setComponentAlignment(nextComponent, shiftedAlignment);
                                            if (!replaced) {
                                                replaced = nextComponent.equals(gridLayout.getComponent(targetColumn - 1, targetRow));
                                            }
                                        } catch (OverlapsException ignored) {
                                            // do nothing
                                        }
                                        break;
                                    }
                                }
                            }
                            if (replaced) {
                                targetColumn --;
                            }
                        }
                    }
                    // Components from targetColumn rightward are lifted out with their alignments,
                    // who is put at targetColumn, and the lifted ones are put back one column
                    // further right each, in their old order. isPossibleInsert has checked that
                    // the row has room for this.
                    List<Component> shiftedComponents = new ArrayList<>();
                    Map<Component, Alignment> shiftedAlignments = new HashMap<>();
                    for (int i = targetColumn; i < gridLayout.getColumns(); i++) {
                        Component foundComponent = gridLayout.getComponent(i, targetRow);
                        if (foundComponent != null && !(foundComponent instanceof LayoutPlaceHolder)) {
                            // shift all next components
                            shiftedAlignments.put(foundComponent, gridLayout.getComponentAlignment(foundComponent));
                            gridLayout.removeComponent(foundComponent);
                            shiftedComponents.add(foundComponent);
                        }
                    }
                    gridLayout.addComponent(who, targetColumn, targetRow);
                    gridLayout.setComponentAlignment(who, alignment);
                    int currentColumn = targetColumn;
                    for (Component shiftedComponent: shiftedComponents) {
                        currentColumn += 1;
                        gridLayout.addComponent(shiftedComponent, currentColumn, targetRow);
                        gridLayout.setComponentAlignment(shiftedComponent,
                                shiftedAlignments.get(shiftedComponent));
                    }
                    return true;
                } else {
                    // insert with shifting is not possible, take the first free place in the row
                    if (!isAdditionIntoEmptySpace) {
                        gridLayout.removeComponent(employeeColumn, employeeRow);
                    }
                    boolean result = insertLazy(gridLayout, targetRow, who);
                    if (!result) {
                        // insert lazy hasn't found free place, insert back
                        gridLayout.addComponent(who, employeeColumn, employeeRow);
                    }
                    return result;
                }
            } catch (Exception ignored) {
                return false;
            }
        }
        return true;
    }

    /**
     * Placeholders fill empty cells, so a grid without spans holds exactly columns × rows
     * components, and any other count is taken as a sign of spanning. Example: a 3×2 grid normally
     * has 6 components; one component spanning two columns leaves 5.
     */
    private boolean existingColspanOrRowspan(com.vaadin.ui.GridLayout gridLayout) {
        return gridLayout.getColumns() * gridLayout.getRows() != gridLayout.getComponentCount();
    }

    /**
     * Finds the rightmost column in the row holding something other than a placeholder. Shifting
     * needs the last column free, unless the moving item comes from this same row, since clearing
     * its old cell frees one. The target column must also be inside the grid, which a BOTTOM drop
     * on the last column is not. Example: 4 columns, row [A, B, _, _] gives lastNotNull 1, so
     * insertion is possible; [A, B, C, D] with an item from another row is not.
     */
    private boolean isPossibleInsert(GridLayout gridLayout, int targetRow, int targetColumn, int employeeRow) {
        int lastNotNull = 0;
        int columns = gridLayout.getColumns();
        for (int i = 0; i < columns; i++) {
            Component component = gridLayout.getComponent(i, targetRow);
            if (!(component instanceof LayoutPlaceHolder)) {
                lastNotNull = i;
            }
        }
        if (lastNotNull < columns - 1 || employeeRow == targetRow) {
            return targetColumn < columns;
        }
        return false;
    }

    /**
     * Moves a row's cell contents step by step. Each replaceComponent between neighbouring rows
     * exchanges the two cells, so the source contents move one row per step. The target index is
     * adjusted so that TOP means above the target and BOTTOM below it. Example: moving row 1 below
     * row 3 keeps newIndex 3 and steps 1↔2 then 2↔3.
     */
    private void reorderRows(GridLayout gridLayout, GridRow sourceItem, GridRow targetItem, VerticalDropLocation location) {
        int oldIndex = gridLayout.getGridRows().indexOf(sourceItem);
        int newIndex = gridLayout.getGridRows().indexOf(targetItem);
        boolean movingDown = newIndex > oldIndex;

        switch (location) {
            case TOP:
                if (movingDown) {
                    newIndex --;
                }
                break;
            case BOTTOM:
                if (!movingDown) {
                    newIndex ++;
                }
                break;
            default:
                break;
        }

        if (movingDown) {
            for (int i = oldIndex; i < newIndex; i++) {
                for (int j = 0; j < gridLayout.getColumns(); j++) {
                    Component who = gridLayout.getComponent(j, i);
                    gridLayout.replaceComponent(gridLayout.getComponent(j, i + 1), who);
                }
            }
        } else {
            for (int i = oldIndex; i > newIndex; i--) {
                for (int j = 0; j < gridLayout.getColumns(); j++) {
                    Component who = gridLayout.getComponent(j, i);
                    gridLayout.replaceComponent(gridLayout.getComponent(j, i - 1), who);
                }
            }
        }
        // The grid's row list is kept apart from the cell contents, so it is updated to match:
        // after removing the source row, the target's new index (plus one for BOTTOM) is where the
        // source goes, then listeners are told the order changed.
        gridLayout.getGridRows().remove(sourceItem);
        int targetIndex = gridLayout.getGridRows().indexOf(targetItem);
        if (location == VerticalDropLocation.BOTTOM) {
            targetIndex += 1;
        }
        gridLayout.getGridRows().add(targetIndex,  sourceItem);
        gridLayout.fireRowOrderChanged();
    }

    /**
     * Assumes the current UI is the App; the cast fails otherwise.
     */
    private void componentCouldNotBeDroppedThere() {
        ((App) UI.getCurrent()).showDetailedMessage("Layout error", "Could not drop that item there");
    }

    /**
     * Picks the container for a new palette component. A container the drop is over in the MIDDLE
     * comes first, then the container the drop is into, then scroll box panels mapped to their
     * internal layout, then a layout hovered with nothing to go into, and finally the tree's
     * layout when the drop hits empty space. The new component then passes the same inheritance,
     * popup, selective container and internal part checks as moved items.
     */
    private boolean handleDropFromComponentPalette(DragAndDropEvent event) {
        Tree.TreeTargetDetails target = (Tree.TreeTargetDetails) event.getTargetDetails();

        Object targetItemId = target.getItemIdOver();
        Object intoItemId = target.getItemIdInto();
        ComponentContainer targetComponent;
        VerticalDropLocation loc = target.getDropLocation();
        if (targetItemId instanceof ComponentContainer && (loc == VerticalDropLocation.MIDDLE)) {
            targetComponent = (ComponentContainer) targetItemId;
        } else if (intoItemId instanceof ComponentContainer) {
            targetComponent = (ComponentContainer) intoItemId;
        } else if (targetItemId instanceof ScrollBoxPanel && loc == VerticalDropLocation.MIDDLE) {
            targetComponent = ((ScrollBoxPanel) targetItemId).getInternalLayout();
        } else if (intoItemId instanceof ScrollBoxPanel) {
            targetComponent = ((ScrollBoxPanel) intoItemId).getInternalLayout();
        } else if (targetItemId instanceof Layout && intoItemId == null) {
            targetComponent = (Layout) targetItemId;
        } else if (intoItemId == null && targetItemId == null && tree.getLayout() != null) {
            targetComponent = tree.getLayout();
            targetItemId = targetComponent;
            loc = VerticalDropLocation.MIDDLE;
        } else {
            componentCouldNotBeDroppedThere();
            return false;
        }

        // The palette puts its icon under the "component" key. Addon icons are created from their
        // class name, all others from their component class and caption provider.
        ComponentIcon componentItem = (ComponentIcon) event.getTransferable().getData("component");
        Component component;
        if (componentItem instanceof AddonComponentIcon) {
            String addonClassName = ((AddonComponentIcon) componentItem).getClassName();
            component = ComponentInitializer.initializeAddon(addonClassName);
        } else {
            component = ComponentInitializer.createNewComponent(componentItem.getComponentClass(),
                    componentItem.getLocCaptionProvider());
        }

        // a tab dropped on a tab goes to the enclosing tab sheet
        if (targetComponent instanceof Tab && component instanceof Tab) {
            targetComponent = (ComponentContainer) targetComponent.getParent();
        }

        if (!InheritanceChecks.isEffectivelyInherited(targetComponent)) {
            showNotification("Element can not be overridden", null);
            return false;
        }

        // If creation gave null, this check is skipped and the later checks receive null.
        if (component != null) {
            if (!InheritanceChecks.isAllowedInside(targetComponent, component)) {
                showNotification(String.format("Element with the same name(%s) already exists in layout", component.getClass().getSimpleName()), null);
                return false;
            }
        }

        if (!checkPopupButton(targetComponent, component))
            return false;

        if (targetComponent instanceof SelectiveContainer
                && !((SelectiveContainer) targetComponent).canContain(component)) {
            return false;
        }

        if (component instanceof InternalPart
                && !((InternalPart) component).isSuitableFor(targetComponent)) {
            return false;
        }

        // Ordered layouts and scroll boxes share one insertion routine; for a scroll box it works
        // on the box's internal layout.
        if (targetComponent instanceof AbstractOrderedLayout) {
            if (!addComponentToOrderedLayout(target, targetComponent,
                    targetItemId, component, (AbstractOrderedLayout) targetComponent))
                return false;
        } else if (targetComponent instanceof ScrollBox) {
            ScrollBox scrollBox = (ScrollBox) targetComponent;
            if (!addComponentToOrderedLayout(target, targetComponent,
                    targetItemId, component, scrollBox.getInternalLayout()))
                return false;
        } else if (targetComponent instanceof GridLayout) {
            // A grid itself takes no components directly; they have to be dropped into one of its
            // rows.
            App.showGlobalMessage("Layout error", "Please add component to a row");
            return false;
        } else {
            // Within a row the new component is placed relative to the hovered item. The row's
            // index is passed as the fallback for when the hovered item is not a cell, such as the
            // row itself, and compress() runs after a successful placement.
            if (targetComponent instanceof GridRow) {
                GridRow gridRow = (GridRow) targetComponent;
                GridLayout grid = gridRow.getParent();
                Component targetItem = (Component) targetItemId;

                int rowNumber = grid.getGridRows().indexOf(gridRow);
                if (!handleInternalDropForGrid(grid, component, targetItem, Alignment.TOP_LEFT, loc, rowNumber)) {
                    showNotification("Layout error", "There is no space in this row");
                    return false;
                }
                grid.compress();
            } else if (targetComponent instanceof TabSheet) {
                // New tabs fill the sheet and are captioned "Tab". A drop on the sheet itself
                // appends, a drop with no preceding item goes first, otherwise the tab follows the
                // preceding item's tab.
                component.setSizeFull();
                TabSheet tabSheet = (TabSheet)targetComponent;
                if (targetComponent == targetItemId) {
                    tabSheet.addTab(component, "Tab", null);
                } else if (target.getItemIdAfter() == null) {
                    tabSheet.addTab(component, "Tab", null, 0);
                } else {
                    tabSheet.addTab(component, "Tab", null,
                            tabSheet.getTabPosition(tabSheet.getTab((Component) target.getItemIdAfter())) + 1);
                }
            } else {
                // Any other container gets a plain add, and a refusal is reported to the user.
                try {
                    targetComponent.addComponent(component);
                } catch (Exception e) {
                    componentCouldNotBeDroppedThere();
                    return false;
                }
            }
        }

        // The new component becomes the designer's active selection.
        designer.getEditorTools().setActiveComponent(component);

        // return true in case of add component
        return true;
    }

    /**
     * A drop directly on the container appends the component. Otherwise getItemIdAfter gives the
     * item the component should follow: none means first position, else the index right after that
     * item. Returns false, after showing a message, if the layout refuses the component.
     */
    private boolean addComponentToOrderedLayout(Tree.TreeTargetDetails target,
                                           ComponentContainer targetComponent,
                                           Object targetItemId, Component component,
                                           AbstractOrderedLayout orderedLayout) {
        try {
            if (targetComponent == targetItemId) {
                orderedLayout.addComponent(component);
            } else {
                if (target.getItemIdAfter() == null) {
                    orderedLayout.addComponentAsFirst(component);
                } else {
                    int index = orderedLayout.getComponentIndex((Component) target.getItemIdAfter());
                    orderedLayout.addComponent(component, index + 1);
                }
            }
        } catch (Exception e) {
            componentCouldNotBeDroppedThere();
            return false;
        }
        return true;
    }

    /**
     * Drags from sources other than the tree or the palette are ignored.
     */
    @Override
    public void drop(DragAndDropEvent event) {
        Transferable transferable = event.getTransferable();

        boolean dropSuccess = false;

        if (transferable.getSourceComponent() == tree) { // dragged from tree
            dropSuccess = handleInternalDrop(event);
        } else if (transferable.getSourceComponent() instanceof ComponentPaletteContent) { // dragged from component palette
            dropSuccess = handleDropFromComponentPalette(event);
        }

        if (dropSuccess) {
            // Only successful drops mark the screen as changed. For a screen that extends another,
            // the inheritance manager then syncs with the ancestor model.
            tree.screenChanged();

            if (tree.getTools().isScreenExtends()) {
                tree.getInheritanceManager().syncWithAncestor(tree.getTools().getAncestorModel(), tree.getTools().getRootComponent());
            }
        }
    }

    /**
     * Builds the client-side rule that decides where a drop is offered. Either the target is empty
     * tree space, or all of these hold: the target is not the root, the location is allowed, the
     * source is not the target, the hierarchy inheritance rule passes, it is not a MIDDLE drop on
     * a grid, and the source is not the WYSIWYG view. The result also turns on auto-scrolling of
     * the hierarchy panel.
     */
    @Override
    public AcceptCriterion getAcceptCriterion() {
        ClientSideCriterion isAllowedChild = Tree.TargetItemAllowsChildren.get();

        Not isRoot = new Not(tree.getIsRootCriterion());

        Not isRootChild = new Not(tree.getIsChildOfRootCriterion());

        Not isChildNotAllowed = new Not(isAllowedChild);

        // Despite its name this also admits MIDDLE. TOP and BOTTOM are admitted only on items that
        // can't have children and that are not children of the root.
        Or dropOnTopOrBottom = new Or(
                new And(
                    AbstractSelect.VerticalLocationIs.MIDDLE
                ),
                new And(
                    isChildNotAllowed,
                    isRootChild,
                    new Or(
                            AbstractSelect.VerticalLocationIs.BOTTOM,
                            AbstractSelect.VerticalLocationIs.TOP
                    )
                )
        );

        Or hasOurComponentType = new Or(
                new And(
                        isRoot,
                        dropOnTopOrBottom,
                        // Not source itemId == target itemId
                        new Not(ItemSourceIsTarget.get()),
                        new And(ComponentHierarchyInherited.get()),
                        new Not(new And(TargetIsGridLayout.get(), AbstractSelect.VerticalLocationIs.MIDDLE)),
                        // no drop to wysiwyg
                        new Not(ItemSourceIsWysiwyg.get())
                ),
                TargetIsEmptyPlaceOnTree.get()
        );

        return new And(
                // only allow drops of our own type
                hasOurComponentType,
                new AutoScrollOnTree("v-component-hierarchy-panel")
        );
    }

    /**
     * Uses the tree's App UI when it has one: a plain message without a description, a detailed
     * one with it. Otherwise falls back to the static global message.
     */
    private void showNotification(String message, @Nullable String description) {
        UI ui = tree.getUI();
        if (ui instanceof App) {
            if (description == null) {
                ((App) ui).showMessage(message);
            } else {
                ((App) ui).showDetailedMessage(message, description);
            }
        } else {
            App.showGlobalMessage(message, description);
        }
    }

    /**
     * Targets other than popup buttons always pass. For a popup button, a project whose base
     * projects group can't be changed refuses silently; otherwise the button's own canContain
     * decides, with a message when it refuses. The current UI is used when the tree isn't attached
     * to the App.
     */
    private boolean checkPopupButton(Component parentItemId, Component sourceComponent) {
        if (!(parentItemId instanceof PopupButton))
            return true;

        UI ui = tree.getUI();
        if (!(ui instanceof App)) {
            ui = UI.getCurrent();
        }
        if (ui instanceof App) {
            App app = (App) ui;
            Project project = app.getBean(Project.class);
            if (project != null) {
                boolean canBeChanged = ProjectGroups.canBeChanged(project.getBaseProjectsGroup());
                if (!canBeChanged) {
                    return false;
                }
            }
        }

        PopupButton pb = (PopupButton) parentItemId;
        if (!pb.canContain(sourceComponent)) {
            showNotification(
                    "Element can't be added to PopupButton as it has actions defined or some component already added", null);
            return false;
        }

        return true;
    }
}
