/*
 * Handles drops onto the component hierarchy tree of the screen layout designer, either moving a
 * component already in the tree or inserting a new one dragged from the component palette. drop()
 * routes by drag source. Both paths run a chain of rule checks that return early and leave the
 * layout untouched, then place the component by drop location (TOP before the target, MIDDLE
 * inside it, BOTTOM after it) and by the type of the receiving container. Grid placements share
 * handleInternalDropForGrid, which shifts cells along a row or fills LayoutPlaceHolder cells.
 * getAcceptCriterion limits which tree positions offer a drop.
 */
package com.telsaria.studio.ui.sd.layout.dd;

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
import com.telsaria.studio.ui.sd.layout.gui.impl.Layout;
import com.telsaria.studio.ui.sd.layout.gui.impl.ScrollBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.ScrollBoxPanel;
import com.telsaria.studio.ui.sd.layout.gui.impl.Tab;
import com.telsaria.studio.ui.rules.LayoutComponentRules;
import com.vaadin.event.DataBoundTransferable;
import com.vaadin.event.Transferable;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.DropHandler;
import com.vaadin.event.dd.acceptcriteria.AcceptCriterion;
import com.vaadin.event.dd.acceptcriteria.And;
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
import com.vaadin.ui.Layout.AlignmentHandler;
import com.vaadin.ui.Panel;
import com.vaadin.ui.SingleComponentContainer;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.Tree;
import com.vaadin.ui.UI;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComponentHierarchyDropHandler implements DropHandler {

    /**
     * Trace messages record the reason for each drop that is refused without a notification.
     */
    private Logger log = LoggerFactory.getLogger(this.getClass());

    /**
     * The tree is both the drag source for moves and the drop target; drop() and
     * handleInternalDrop compare the source component to it by identity.
     */
    private ComponentHierarchy tree;
    /**
     * Used only to make the moved or created component the active one in the editor tools.
     */
    private ScreenLayoutDesigner designer;

    public ComponentHierarchyDropHandler(ComponentHierarchy tree, ScreenLayoutDesigner designer) {
        this.tree = tree;
        this.designer = designer;
    }

    /**
     * Moves an existing component. The checks run in order, each returning before any component is
     * detached, so a refused move leaves the hierarchy unchanged. Only after all checks pass is
     * the source taken from its old parent and added at the new place.
     */
    private void handleInternalDrop(DragAndDropEvent event) {
        // Component hierarchy has sent the drag
        Tree.TreeTargetDetails details = (Tree.TreeTargetDetails) event.getTargetDetails();

        // drop() calls this only when the source is the tree, so the transferable carries the
        // dragged item id.
        DataBoundTransferable data = (DataBoundTransferable) event.getTransferable();
        log.trace("handleInternalDrop : begin : details={}", details);
        // Repeats the routing test in drop(), so this method is harmless if called from elsewhere.
        if (data.getSourceComponent() != tree) {
            log.trace("handleInternalDrop : sourceComponent != tree : transferable={}", data);
            return;
        }

        Component sourceItemId = (Component) data.getItemId();
        Component targetItemId = (Component) details.getItemIdOver();
        VerticalDropLocation dropLocation = details.getDropLocation();
        // A null item-over means the drop landed on empty tree space; it is turned into a MIDDLE
        // drop into the root layout unless tree.isComponentParent reports the source, in which
        // case the move is refused.
        if (targetItemId == null) {
            if (sourceItemId != null && tree.isComponentParent(sourceItemId)) {
                showNotification("Element cannot be moved", null);
                return;
            }
            dropLocation = VerticalDropLocation.MIDDLE;
            targetItemId = tree.getLayout();

        }

        // The rules are checked against the resolved target, so a drop on empty space is checked
        // against the root layout.
        if (!LayoutComponentRules.canBeOverridden(targetItemId)) {
            showNotification("Element can not be overridden", null);
            return;
        }

        if (sourceItemId != null && !LayoutComponentRules.isUniqueInLayout(targetItemId, sourceItemId)) {
            showNotification(
                    String.format("Element with the same name(%s) already exists in layout",
                            sourceItemId.getClass().getSimpleName()), null);
            return;
        }


        // Per the log, an item whose parent is the RootComponent is the root layout itself, which
        // never moves.
        if (sourceItemId.getParent() instanceof RootComponent) {
            log.trace("handleInternalDrop : can't drop root Layout");
            return;
        }
        // These container checks run only for MIDDLE, the one location where the target becomes
        // the new parent.
        if (dropLocation == VerticalDropLocation.MIDDLE) {
            if (targetItemId instanceof SelectiveContainer && !((SelectiveContainer) targetItemId).canContain(sourceItemId)) {
                // Try to drop into incorrect SelectiveContainer
                log.trace("handleInternalDrop : SelectiveContainer mismatch : sourceItemId={}, targetItemId={}", sourceItemId, targetItemId);
                return;
            }
            if (sourceItemId instanceof InternalPart &&
                    !((InternalPart) sourceItemId).isSuitableFor(targetItemId)) {
                log.trace("handleInternalDrop : InternalPart mismatch : sourceItemId={}, targetItemId={}", sourceItemId, targetItemId);
                return;
            }
        }

        // Children of a Panel are never moved out of it.
        if (sourceItemId.getParent() instanceof Panel) {
            log.trace("handleInternalDrop : parent is Panel : sourceItemId={}", sourceItemId);
            return;
        }

        // Walks up from the target's parent; meeting the source means the target lies inside the
        // source. Example: source V contains H, which contains target T; walking from H reaches V,
        // so the move is refused, as it would make V its own descendant.
        if (sourceItemId instanceof ComponentContainer || sourceItemId instanceof SingleComponentContainer) {
            if (targetItemId instanceof ComponentContainer || targetItemId instanceof SingleComponentContainer) {
                Component newParent = targetItemId.getParent();
                while (newParent != null) {
                    if (newParent == sourceItemId) {
                        // Target layout is inside source layout
                        log.trace("handleInternalDrop : outer layout into inner layout : sourceItemId={}, targetItemId={}", sourceItemId, targetItemId);
                        return;
                    }
                    newParent = newParent.getParent();
                }
            }
        }

        log.trace("handleInternalDrop : dropping : details={}", details);

        // Drop
        // Get components
        ComponentContainer sourceItemIdParent = (ComponentContainer) sourceItemId.getParent();

        // Alignment is read from the old parent before detaching so it can be reapplied at the new
        // place; rows and parents without alignment fall back to TOP_LEFT.
        Alignment targetAlignment = Alignment.TOP_LEFT;
        if (sourceItemIdParent instanceof AlignmentHandler && !(sourceItemId instanceof GridRow)) {
            targetAlignment = ((AlignmentHandler) sourceItemIdParent).getComponentAlignment(sourceItemId);
        }
        HasComponents targetItemIdParent = targetItemId.getParent();

        // Rows only move among rows of their own grid, meaning the target's parent must be the
        // source's parent.
        if (sourceItemId instanceof GridRow && targetItemIdParent != sourceItemIdParent) {
            log.trace("handleInternalDrop : dropping GridRow outside of it's grid : sourceItemId={}, targetItemId={}", sourceItemId, targetItemId);
            return;
        }

        // A MIDDLE drop on an item that cannot have children becomes a drop after it. A GridRow
        // keeps MIDDLE, and the MIDDLE branch below skips rows, so such a drop moves nothing.
        if (dropLocation == VerticalDropLocation.MIDDLE &&
                !(sourceItemId instanceof GridRow) && !tree.areChildrenAllowed(targetItemId)) {
            dropLocation = VerticalDropLocation.BOTTOM;
        }

        // Drop right on an item -> make it a child
        if (dropLocation == VerticalDropLocation.MIDDLE) {
            // Validate target item
            if (targetItemId instanceof HasComponents && !(sourceItemId instanceof GridRow)) {
                // Ordered layouts take the component straight from its old parent (see below); the
                // other containers detach it explicitly first.
                if (targetItemId instanceof AbstractOrderedLayout) {
                    AbstractOrderedLayout layout = (AbstractOrderedLayout) targetItemId;

                    try {
                        // addComponent takes the item from its old parent only once the layout
                        // accepts it, so a refused item stays where it was.
                        layout.addComponent(sourceItemId);
                    } catch (Exception ex) {
                        componentCouldNotBeDroppedThere();
                        return;
                    }

                } else if (targetItemId instanceof GridLayout) {
                    sourceItemIdParent.removeComponent(sourceItemId);

                    GridLayout layout = (GridLayout) targetItemId;

                    layout.addComponent(sourceItemId);
                } else if (targetItemId instanceof GridRow) {
                    // The first LayoutPlaceHolder cell in the target row takes the component.
                    // Example: 3 columns with row cells [Button, placeholder, placeholder] gives
                    // column 1. With no placeholder the method returns before detaching, so the
                    // component stays where it was.
                    GridLayout layout = (GridLayout) targetItemId.getParent();
                    GridRow row = (GridRow) targetItemId;
                    int rowIndex = layout.getGridRows().indexOf(row);
                    boolean inserted = false;
                    for (int col = 0; col < layout.getColumns(); col++) {
                        Component component = layout.getComponent(col, rowIndex);
                        if (component instanceof LayoutPlaceHolder) {
                            sourceItemIdParent.removeComponent(sourceItemId);
                            layout.addComponent(sourceItemId, col, rowIndex);
                            layout.setComponentAlignment(sourceItemId, targetAlignment);
                            inserted = true;
                            break;
                        }
                    }
                    if (!inserted) {
                        log.trace("handleInternalDrop : target GridRow doesn't have space for new component");
                        return;
                    }
                } else if (targetItemId instanceof ComponentContainer) {
                    sourceItemIdParent.removeComponent(sourceItemId);

                    ComponentContainer componentContainer = (ComponentContainer) targetItemId;

                    componentContainer.addComponent(sourceItemId);
                } else if (targetItemId instanceof ScrollBoxPanel) {
                    sourceItemIdParent.removeComponent(sourceItemId);

                    ScrollBoxPanel scrollBoxPanel = (ScrollBoxPanel) targetItemId;

                    scrollBoxPanel.addComponent(sourceItemId);
                }

                // Reapplies the alignment captured from the old parent when the new parent
                // supports alignment.
                if (targetItemId instanceof AlignmentHandler) {
                    AlignmentHandler alignmentHandler = (AlignmentHandler) targetItemId;
                    alignmentHandler.setComponentAlignment(sourceItemId, targetAlignment);
                }
            }
            // Drop at the top of a subtree -> make it previous
        } else if (dropLocation == VerticalDropLocation.TOP) {
            // The target is a direct child of the source; placing the source beside its own child
            // is refused.
            if (targetItemIdParent == sourceItemId) {
                log.trace("handleInternalDrop : dropping into itself : sourceItemId={}, targetItemId={}", sourceItemId, targetItemId);
                return;
            }

            // A Tab only sits inside a TabSheet. Neither this branch nor the BOTTOM branch has a
            // TabSheet case; tab reordering happens in dropForTabSheet further down.
            if (sourceItemId instanceof Tab && !(targetItemIdParent instanceof TabSheet)) {
                log.trace("handleInternalDrop : dropping tab  to invalid container : sourceItemId={}, targetItemId={}", sourceItemId, targetItemId);
                return;
            }

            if (targetItemIdParent instanceof AbstractOrderedLayout) {
                AbstractOrderedLayout layout = (AbstractOrderedLayout) targetItemIdParent;

                sourceItemIdParent.removeComponent(sourceItemId);
                // The target index is read after the source is removed, so moving within one
                // layout needs no correction. Example: [A, B, C], drop C on top of A: removing C
                // gives [A, B], A is at 0, and inserting there gives [C, A, B].
                layout.addComponent(sourceItemId, layout.getComponentIndex(targetItemId));
                layout.setComponentAlignment(sourceItemId, targetAlignment);
            } else if (targetItemIdParent instanceof AbstractSplitPanel) {
                AbstractSplitPanel splitPanel = (AbstractSplitPanel) targetItemIdParent;

                // Only the swap of second and first component is handled; any other TOP drop
                // inside a split panel changes nothing.
                if (sourceItemId == splitPanel.getSecondComponent()
                        && targetItemId == splitPanel.getFirstComponent()) {
                    splitPanel.removeComponent(sourceItemId);
                    splitPanel.removeComponent(targetItemId);

                    splitPanel.setFirstComponent(sourceItemId);
                    splitPanel.setSecondComponent(targetItemId);
                }

            } else if (targetItemIdParent instanceof GridLayout) {
                GridLayout layout = (GridLayout) targetItemIdParent;

                // Simply reorder Row
                if (sourceItemId instanceof GridRow
                        && targetItemId instanceof GridRow
                        && targetItemId.getParent() == sourceItemId.getParent()) {
                    reorderRows((GridLayout) targetItemIdParent,
                            (GridRow) sourceItemId, (GridRow) targetItemId, dropLocation);
                } else {
                    // targetRow is -1 because the target's row is found by scanning the grid
                    // cells.
                    boolean isFit = handleInternalDropForGrid(
                            layout, sourceItemId, targetItemId, targetAlignment, dropLocation, -1);
                    if (!isFit) {
                        showNotification("Layout error", "There is no space in this row");
                    } else {
                        // compress runs only after a successful fit; a failed fit leaves the grid
                        // as the helper left it.
                        layout.compress();
                    }
                }
            }
        }
        // Drop below an item -> make it next
        else {
            if (targetItemIdParent == sourceItemId) {
                log.trace("handleInternalDrop : dropping into itself : sourceItemId={}, targetItemId={}", sourceItemId, targetItemId);
                return;
            }
            if (sourceItemId instanceof Tab && !(targetItemIdParent instanceof TabSheet)) {
                log.trace("handleInternalDrop : dropping tab  to invalid container : sourceItemId={}, targetItemId={}", sourceItemId, targetItemId);
                return;
            }
            // The target is the top-level layout, so the source is appended at the end of the
            // root's ordered layout.
            if (targetItemIdParent instanceof RootComponent) {
                sourceItemIdParent.removeComponent(sourceItemId);

                AbstractOrderedLayout rootLayout = (AbstractOrderedLayout) ((RootComponent) targetItemIdParent).getRoot();

                rootLayout.addComponent(sourceItemId);
                rootLayout.setComponentAlignment(sourceItemId, targetAlignment);
            } else if (targetItemIdParent instanceof AbstractOrderedLayout) {
                AbstractOrderedLayout layout = (AbstractOrderedLayout) targetItemIdParent;

                sourceItemIdParent.removeComponent(sourceItemId);
                // The index is read after removal, plus one for "after". Example: [A, B, C], drop
                // A below B: removing A gives [B, C], B is at 0, and inserting at 1 gives [B, A,
                // C].
                layout.addComponent(sourceItemId, layout.getComponentIndex(targetItemId) + 1);
                layout.setComponentAlignment(sourceItemId, targetAlignment);
            } else if (targetItemIdParent instanceof GridLayout) {
                GridLayout layout = (GridLayout) targetItemIdParent;

                // Simply reorder Row
                if (sourceItemId instanceof GridRow
                        && targetItemId instanceof GridRow &&
                         targetItemId.getParent() == sourceItemId.getParent()) {
                    reorderRows((GridLayout) targetItemIdParent,
                            (GridRow) sourceItemId, (GridRow) targetItemId, dropLocation);
                } else {
                    boolean isFit = handleInternalDropForGrid(
                            layout, sourceItemId, targetItemId, targetAlignment, dropLocation, -1);

                    if (!isFit) {
                        showNotification("Layout error", "There is no space in this row");
                    } else {
                        layout.compress();
                    }
                }
            }
        }

        // Runs after the location branches, which do nothing for a TabSheet parent, so moves
        // between tabs are done only here.
        if (sourceItemId instanceof Tab && targetItemId instanceof Tab &&
                targetItemIdParent instanceof TabSheet && sourceItemIdParent instanceof TabSheet) {
            dropForTabSheet((Tab) sourceItemId, (Tab) targetItemId, dropLocation, (TabSheet) targetItemIdParent, (TabSheet) sourceItemIdParent);
        }

        // Also reached by drops that changed nothing, such as a split panel drop that is not a
        // swap; the source is still selected.
        designer.getEditorTools().setActiveComponent(sourceItemId);
    }

    /**
     * Reorders a tab within or across tab sheets. Both positions are found before removal. When
     * the sheet is the same and the source sat before the insert point, removal shifts later tabs
     * left, so the position drops by one. Example: [T0, T1, T2, T3], T0 dropped below T2: target
     * 2, source 0, position 3, which becomes 2 after removal, giving [T1, T2, T0, T3].
     */
    private void dropForTabSheet(Tab sourceItemId, Tab targetItemId, VerticalDropLocation dropLocation, TabSheet targetTabSheet, TabSheet sourceTabSheet){
        // A MIDDLE drop of a tab on a tab does not reorder.
        if (dropLocation == VerticalDropLocation.MIDDLE) {
            return;
        }

        int targetPos = getComponentPos(targetItemId, targetTabSheet);
        int sourcePos = getComponentPos(sourceItemId, sourceTabSheet);

        sourceTabSheet.removeComponent(sourceItemId);

        int position = dropLocation == VerticalDropLocation.TOP ? targetPos : targetPos + 1;
        // The count is taken after removal; positions below zero or past it are clamped to an
        // append.
        int itemCount = targetTabSheet.getComponentCount();
        if (sourceTabSheet == targetTabSheet && sourcePos < position) {
            position--;
        }

        targetTabSheet.addTab(sourceItemId, sourceItemId.getCaption(), null, position < 0 || position > itemCount ? itemCount : position);
    }

    /**
     * Index of the component in the sheet's iteration order; if it is absent, the result equals
     * the number of components.
     */
    private int getComponentPos(Component componentToFind, TabSheet tabSheet) {
        int i = 0;
        for (Component component : tabSheet) {
            if (component == componentToFind) {
                break;
            }
            i++;
        }
        return i;
    }

    /**
     * Replaces the first LayoutPlaceHolder in the given row with the component. Returns false when
     * the row has no placeholder; any exception from the grid is also reported as false.
     */
    private boolean insertLazy(GridLayout layout, int row, Component component) {
        try {
            for (int col = 0; col < layout.getColumns(); col++) {
                Component copmponentLay = layout.getComponent(col, row);
                if (copmponentLay instanceof LayoutPlaceHolder) {
                    layout.replaceComponent(copmponentLay, component);
                    return true;
                }
            }
        } catch (Exception ex) {
            return false;
        }
        return false;
    }

    /**
     * Places a component in a grid row relative to the target cell and returns whether it was
     * placed. In shift mode it inserts at the target column and moves later cells right. When the
     * grid has spans or the drop is MIDDLE, it only fills a placeholder in the target row, or in
     * targetRow when the target is not a cell.
     */
    private boolean handleInternalDropForGrid(GridLayout layout, Component sourceItemId,
                                             Component targetItemId, Alignment targetAlignment,
                                             VerticalDropLocation dropLocation, int targetRow) {
        // The cur values stay -1 when the source is not in this grid (a new palette component);
        // the found values stay -1 when the target is not a cell, for example a GridRow.
        int curRow = -1;
        int curCol = -1;
        int foundRow = -1;
        int foundCol = -1;
        for (int row = 0; row < layout.getRows(); row++) {
            for (int col = 0; col < layout.getColumns(); col++) {
                if (layout.getComponent(col, row) == sourceItemId) {
                    curRow = row;
                    curCol = col;
                } else if (layout.getComponent(col, row) == targetItemId) {
                    foundRow = row;
                    foundCol = col;
                }
            }
        }

        // A spanned grid breaks the one-cell-per-component layout that shifting relies on, and
        // MIDDLE means "into the row", so both use placeholder filling.
        boolean spanned = existingColspanOrRowspan(layout) || dropLocation == VerticalDropLocation.MIDDLE;

        if (!spanned) {
            // If the target is not a cell of this grid, nothing is placed and true is returned.
            if (foundRow > -1 && foundCol > -1) {
                if (dropLocation == VerticalDropLocation.BOTTOM) {
                    // BOTTOM means after the target, so the insert column moves right. Example:
                    // target in column 1 with BOTTOM gives column 2.
                    foundCol++;
                }
                // True when the source has no cell in this grid, so there is no old cell to clear
                // or restore.
                boolean createLazyComponent = !(curCol != -1 && curRow != -1);
                try {
                    if (isPossibleInsert(layout, foundRow, foundCol, curRow)) {
                        if (!createLazyComponent) {
                            // Clears the source's old cell. If it sat left of the insert point in
                            // the same row, the loop below closes the gap by pulling each later
                            // occupied cell left into the nearest empty or placeholder cell.
                            layout.removeComponent(curCol, curRow);
                            boolean compressedGrid = false;
                            if (foundRow == curRow && curCol < foundCol) {
                                for (int col = 0; col < layout.getColumns(); col++) {
                                    Component componentLay = layout.getComponent(col, foundRow);
                                    if (componentLay instanceof LayoutPlaceHolder || componentLay == null) {
                                        for (int nextCol = col + 1; nextCol < layout.getColumns(); nextCol++) {
                                            Component nextComponent = layout.getComponent(nextCol, foundRow);
                                            if (!(nextComponent instanceof LayoutPlaceHolder) && nextComponent != null) {
                                                try {
                                                    Alignment shiftedAlignment = layout.getComponentAlignment(nextComponent);
                                                    layout.removeComponent(nextComponent);
                                                    layout.addComponent(nextComponent, col, foundRow);
                                                    layout.setComponentAlignment(nextComponent, shiftedAlignment);
                                                    if (!compressedGrid) {
                                                        // The insert point shifts left once the cell just
                                                        // before it is filled by a pulled component.
                                                        // Example: [A, B, C, ph], A dropped below B: insert
                                                        // col 2, A removed, B and C pulled to give [B, C, -,
                                                        // ph], C now sits at col 1, so the insert col
                                                        // becomes 1.
                                                        compressedGrid = nextComponent.equals(layout.getComponent(foundCol - 1, foundRow));
                                                    }
                                                } catch (com.vaadin.ui.GridLayout.OverlapsException oex) {
                                                    // cell is occupied, leave the component where it is
                                                }
                                                // Stops at the first occupied cell, so each empty
                                                // cell pulls in at most one component.
                                                break;
                                            }
                                        }
                                    }
                                }
                                if (compressedGrid) {
                                    foundCol--;
                                }
                            }
                        }
                        // Components from the insert column rightward are lifted out with their
                        // alignment, the source goes into the insert column, and they return one
                        // column further right, in order. Example: [A, B, ph, ph], X dropped on
                        // top of B: B is lifted, X goes to col 1 and B to col 2, giving [A, X, B,
                        // ph].
                        java.util.List<Component> toTail = new ArrayList<Component>();
                        java.util.Map<Component, Alignment> tailAlignments = new java.util.HashMap<>();
                        for (int col = foundCol; col < layout.getColumns(); col++) {
                            Component componentLay = layout.getComponent(col, foundRow);
                            if (componentLay != null && !(componentLay instanceof LayoutPlaceHolder)) {
                                tailAlignments.put(componentLay, layout.getComponentAlignment(componentLay));
                                layout.removeComponent(componentLay);
                                toTail.add(componentLay);
                            }
                        }

                        layout.addComponent(sourceItemId, foundCol, foundRow);
                        layout.setComponentAlignment(sourceItemId, targetAlignment);
                        int fromCol = foundCol + 1;
                        for (Component componentTmp : toTail) {
                            layout.addComponent(componentTmp, fromCol, foundRow);
                            layout.setComponentAlignment(componentTmp, tailAlignments.get(componentTmp));
                            fromCol++;
                        }
                        return true;
                    } else {
                        // Fallback when shifting cannot fit: the source is cleared from its cell
                        // and put into a placeholder of the target row; if none is free, it goes
                        // back to its old cell.
                        if (!createLazyComponent) {
                            layout.removeComponent(curCol, curRow);
                        }
                        boolean result = insertLazy(layout, foundRow, sourceItemId);
                        if (!result) {
                            layout.addComponent(sourceItemId, curCol, curRow);
                        }
                        return result;
                    }
                } catch (Exception ex) {
                    return false;
                }
            }
            return true;
        }

        // Placeholder mode: the target's row when the target is a cell, otherwise targetRow, where
        // -1 means no row and gives false.
        if (foundRow != -1) {
            return insertLazy(layout, foundRow, sourceItemId);
        }
        return targetRow != -1 && insertLazy(layout, targetRow, sourceItemId);
    }

    /**
     * Without spans every cell holds one component, placeholders included, so the count equals
     * rows times columns. Example: 2 rows of 3 hold 6; one component spanning two cells leaves 5,
     * which counts as spanned.
     */
    private boolean existingColspanOrRowspan(com.vaadin.ui.GridLayout layout) {
        return (layout.getColumns() * layout.getRows()) != layout.getComponentCount();
    }

    /**
     * latestIndex ends at the last column whose cell is not a placeholder, or 0 if all are.
     * Insertion is possible when a free column remains after it, or the source already sits in
     * this row, and the column is in range. Example: 4 columns, [A, B, ph, ph] gives 1 < 3, true
     * for col < 4; BOTTOM on the last column gives col 4, which fails.
     */
    private boolean isPossibleInsert(com.vaadin.ui.GridLayout layout, int row, int col, int curRow) {
        int latestIndex = 0;
        int columns = layout.getColumns();
        for (int i = 0; i < columns; i++) {
            if (!(layout.getComponent(i, row) instanceof LayoutPlaceHolder)) {
                latestIndex = i;
            }
        }
        return (latestIndex < columns - 1 || curRow == row) && col < columns;
    }

    /**
     * Moves a whole row by swapping it with its neighbour one row at a time; replaceComponent
     * swaps two components already in the container. The GridRow list is then reordered to match
     * and listeners are told.
     */
    private void reorderRows(GridLayout layout, GridRow sourceItemId, GridRow targetItemId, VerticalDropLocation dropLocation) {
        int sourceRowIndex = layout.getGridRows().indexOf(sourceItemId);
        int targetRowIndex = layout.getGridRows().indexOf(targetItemId);
        boolean down = targetRowIndex > sourceRowIndex;
        switch (dropLocation) {
            // Moving down onto the top of a row ends just above it; moving up onto its bottom ends
            // just below it. Example: rows R0..R3, R0 on top of R3: the target becomes 2, and
            // swaps 0-1 and 1-2 bring R0's cells to row 2.
            case TOP:
                if (down)
                    targetRowIndex--;
                break;
            case BOTTOM:
                if (!down)
                    targetRowIndex++;
                break;
        }
        if (down) {
            for (int i = sourceRowIndex; i < targetRowIndex; i++) {
                for (int j = 0; j < layout.getColumns(); j++) {
                    Component cur = layout.getComponent(j, i);
                    layout.replaceComponent(layout.getComponent(j, i + 1), cur);
                }
            }
        } else {
            for (int i = sourceRowIndex; i > targetRowIndex; i--) {
                for (int j = 0; j < layout.getColumns(); j++) {
                    Component cur = layout.getComponent(j, i);
                    layout.replaceComponent(layout.getComponent(j, i - 1), cur);
                }
            }
        }
        // The target index is read after removing the source. In the example above R3 is then at
        // 2, and TOP inserts at 2, giving [R1, R2, R0, R3].
        layout.getGridRows().remove(sourceItemId);
        int targetIndex = layout.getGridRows().indexOf(targetItemId);
        if (dropLocation == VerticalDropLocation.BOTTOM) {
            targetIndex++;
        }
        layout.getGridRows().add(targetIndex, sourceItemId);
        layout.fireRowOrderChanged();
    }

    /**
     * Casts the current UI to App directly, unlike showNotification, which checks the type first.
     */
    private void componentCouldNotBeDroppedThere() {
        App app = (App) UI.getCurrent();
        app.showNotification("Layout error", "Could not drop that item there");
    }

    /**
     * Creates a component from a palette icon and inserts it. The parent comes from the first
     * matching case: MIDDLE on a container, the tree's into-item if it is a container, a
     * ScrollBoxPanel's internal layout (for MIDDLE or as into-item), a Layout with no into-item,
     * or the root layout for a drop on empty space. Otherwise the drop is refused with a
     * notification.
     */
    private void handleDropFromComponentPalette(DragAndDropEvent event) {
        Tree.TreeTargetDetails details = (Tree.TreeTargetDetails) event.getTargetDetails();

        Object targetItemId = details.getItemIdOver();
        Object parentItemId = details.getItemIdInto();
        VerticalDropLocation dropLocation = details.getDropLocation();

        ComponentContainer parent; // The parent where the component is placed

        if (targetItemId instanceof ComponentContainer
                && dropLocation == VerticalDropLocation.MIDDLE) {
            parent = (ComponentContainer) targetItemId;
        } else if (parentItemId instanceof ComponentContainer) {
            parent = (ComponentContainer) parentItemId;
        } else if (targetItemId instanceof ScrollBoxPanel
                && dropLocation == VerticalDropLocation.MIDDLE) {
            parent = ((ScrollBoxPanel) targetItemId).getInternalLayout();
        } else if (parentItemId instanceof ScrollBoxPanel) {
            parent = ((ScrollBoxPanel) parentItemId).getInternalLayout();
        } else if (targetItemId instanceof Layout && parentItemId == null) {
            parent = (Layout) targetItemId;
        } else if (parentItemId == null && targetItemId == null
                && tree.getLayout() != null) {
            // An empty-space drop becomes a MIDDLE drop onto the root layout, so the later
            // placement appends to it.
            parent = tree.getLayout();
            targetItemId = parent;
            dropLocation = VerticalDropLocation.MIDDLE;
        } else {
            componentCouldNotBeDroppedThere();
            return;
        }

        // The palette puts its icon under the "component" key of the transferable.
        ComponentIcon icon = (ComponentIcon) event.getTransferable().getData("component");

        Component component;
        // Addon icons are built from a class name; all others from the component class and its
        // caption provider.
        if (icon instanceof AddonComponentIcon) {
            component = ComponentInitializer.initializeAddon(((AddonComponentIcon) icon).getClassName());
        } else {
            component = ComponentInitializer.createNewComponent(icon.getComponentClass(), icon.getLocCaptionProvider());
        }

        // A Tab dropped onto a Tab goes into the enclosing container, so tabs end up as siblings,
        // not nested.
        if (parent instanceof Tab && component instanceof Tab) {
            parent = (ComponentContainer) parent.getParent();
        }

        if (!LayoutComponentRules.canBeOverridden(parent)) {
            showNotification("Element can not be overridden", null);
            return;
        }

        if (component != null && !LayoutComponentRules.isUniqueInLayout(parent, component)) {
            showNotification(
                    String.format("Element with the same name(%s) already exists in layout",
                            component.getClass().getSimpleName()), null);
            return;
        }

        // A refused SelectiveContainer or InternalPart match returns with no notification, as in
        // the move path.
        if (parent instanceof SelectiveContainer && !((SelectiveContainer) parent).canContain(component)) {
            return;
        }

        if (component instanceof InternalPart &&
                !((InternalPart) component).isSuitableFor(parent)) {
            return;
        }

        if (parent instanceof AbstractOrderedLayout) {
            if (!addComponentToOrderedLayout(details, parent, targetItemId, component, (AbstractOrderedLayout) parent))
                return;


        } else if (parent instanceof ScrollBox) {
            // A ScrollBox is filled through its internal ordered layout, while the checks above
            // still use the ScrollBox itself.
            if (!addComponentToOrderedLayout(details, parent, targetItemId, component, ((ScrollBox) parent).getInternalLayout()))
                return;
        } else if (parent instanceof GridLayout) {
            // Components go into grid rows, never straight into the grid.
            App.showGlobalNotification("Layout error", "Please add component to a row");
            return;

        } else if (parent instanceof GridRow) {
            // The new component has no cell in the grid, so the helper places it without clearing
            // an old cell. The row index is passed as targetRow, so a MIDDLE drop on the row fills
            // its first placeholder.
            GridRow row = (GridRow) parent;
            GridLayout layout = row.getParent();
            Component targetComp = (Component) targetItemId;

            boolean handled = false;
            int curRow = layout.getGridRows().indexOf(row);
            handled = handleInternalDropForGrid(layout, component, targetComp, Alignment.TOP_LEFT, dropLocation, curRow);

            if (!handled) {
                showNotification("Layout error", "There is no space in this row");
                return;
            } else {
                layout.compress();
            }

        } else if (parent instanceof TabSheet) {
            // A new tab fills its sheet. It is appended when dropped on the sheet itself,
            // otherwise placed after the tree's item-after, or first when there is none. Its
            // caption is always "Tab".
            component.setSizeFull();
            TabSheet tst = (TabSheet) parent;
            if (parent == targetItemId) {
                tst.addTab(component, "Tab", null);
            } else {
                if (details.getItemIdAfter() == null) {
                    tst.addTab(component, "Tab", null, 0);
                } else {
                    tst.addTab(component, "Tab", null,
                            (tst.getTabPosition(tst.getTab((Component) details.getItemIdAfter())) + 1));
                }
            }

        } else {
            // Other containers append; a refusing container gives the standard drop error.
            try {
                parent.addComponent(component);
            } catch (Exception ex) {
                componentCouldNotBeDroppedThere();
                return;
            }
        }

        // Only reached after a successful insert, so the new component becomes the active one.
        designer.getEditorTools().setActiveComponent(component);
    }

    /**
     * A drop onto the parent itself appends. Otherwise the component goes after the tree's
     * item-after, or first when there is none. parent is the container the tree shows, and
     * componentContainer is the layout that actually receives the component. Returns false after
     * notifying when the layout refuses it.
     */
    private boolean addComponentToOrderedLayout(Tree.TreeTargetDetails details, ComponentContainer parent, Object targetItemId, Component component, AbstractOrderedLayout componentContainer) {
        try {
            if (parent == targetItemId) {
                componentContainer.addComponent(component);
            } else {
                if (details.getItemIdAfter() == null) {
                    componentContainer.addComponentAsFirst(component);
                } else {
                    componentContainer.addComponent(component, componentContainer.getComponentIndex((Component) details.getItemIdAfter()) + 1);
                }
            }
        } catch (Exception ex) {
            componentCouldNotBeDroppedThere();
            return false;
        }
        return true;
    }


    @Override
    public void drop(DragAndDropEvent event) {
        Transferable transferable = event.getTransferable();
        if (transferable.getSourceComponent() == tree) {
            handleInternalDrop(event);
        } else if (transferable.getSourceComponent() instanceof ComponentPaletteContent ) {
            handleDropFromComponentPalette(event);
        }
        if (tree.getTools().isScreenExtends()) {
            tree.getInheritanceManager().applyInheritance(
                    tree.getTools().getAncestorModel(),
                    tree.getTools().getRootComponent());
        }
    }

    @Override
    public AcceptCriterion getAcceptCriterion() {
        Tree.TargetItemAllowsChildren targetItemAllowsChildren = Tree.TargetItemAllowsChildren.get();
        // Target is on the vertical middle of target tree item
        // That makes it the target parent of the drop
        And targetParent= new And(AbstractSelect.VerticalLocationIs.MIDDLE);

        // Target is not a root layout
        Not isRootLayout = new Not(tree.getIsRootCriterion());

        Not isRootComponent = new Not(tree.getIsChildOfRootCriterion());

        Not targetItemAllowChild = new Not(targetItemAllowsChildren);

        Or optionalTargets = new Or(targetParent, new And(targetItemAllowChild, isRootComponent, new Or(AbstractSelect.VerticalLocationIs.BOTTOM, AbstractSelect.VerticalLocationIs.TOP)));

        Not sourceIsTarget = new Not(ItemSourceIsTarget.get());
        // And the source is not transferred from wysiwyg
        Not sourceIsSelectedInWysiwyg = new Not(ItemSourceIsWysiwyg.get());

        // Target is not GridLayout if is middle
        Not targetIsNotGridLayout = new Not(new And(TargetIsGridLayout.get(), AbstractSelect.VerticalLocationIs.MIDDLE));

        // Component hierarchy inherited
        And componentHierarchyInherited = new And(ComponentHierarchyInherited.get());

        Or optional = new Or(
                new And(isRootLayout, optionalTargets, sourceIsTarget, componentHierarchyInherited, targetIsNotGridLayout, sourceIsSelectedInWysiwyg),
                TargetIsEmptyPlaceOnTree.get()
        );

        return new And(optional, new AutoScrollOnTree("v-component-hierarchy-panel"));
    }

    /**
     * A null description gives a caption-only notification. When the tree's UI is not an App, the
     * global notification is used instead.
     */
    private void showNotification(String caption, @Nullable String description) {
        UI ui = tree.getUI();
        if (ui instanceof App) {
            if (description == null) {
                ((App) ui).showCaptionNotification(caption);
            } else {
                ((App) ui).showNotification(caption, description);
            }
        } else {
            App.showGlobalNotification(caption, description);
        }
    }
}
