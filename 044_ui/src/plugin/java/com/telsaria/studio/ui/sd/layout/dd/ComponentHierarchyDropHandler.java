/*
 * Handles drops onto the screen designer's component hierarchy tree. It either moves items already
 * in the tree or inserts new components dragged from the palette. drop sends tree drags to
 * handleInternalDrop, which checks every selected component against the target and then moves them
 * according to the vertical drop location and the parent's container type. Palette drags go to
 * handleDropFromComponentPalette, which builds the component and places it. Non-visual components
 * are placed in section containers under the root window, which are created when needed in a fixed
 * order. Most model edits go through the tree's shared DesignerComponentProcessor, and
 * getAcceptCriterion supplies the client-side rules for where a drag may land.
 */
package com.telsaria.studio.ui.sd.layout.dd;

import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.ui.sd.layout.ComponentHierarchy;
import com.telsaria.studio.ui.sd.layout.ComponentInitializer;
import com.telsaria.studio.ui.sd.layout.ComponentPaletteContent;
import com.telsaria.studio.ui.sd.layout.DesignerComponentProcessor;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.RootComponent;
import com.telsaria.studio.ui.sd.layout.ScreenLayoutDesigner;
import com.telsaria.studio.ui.sd.layout.components.AddonComponentIcon;
import com.telsaria.studio.ui.sd.layout.components.ComponentIcon;
import com.telsaria.studio.ui.sd.layout.components.LayoutPlaceHolder;
import com.telsaria.studio.ui.sd.layout.dd.criterions.AutoScrollOnTree;
import com.telsaria.studio.ui.sd.layout.dd.criterions.ComponentHierarchyInherited;
import com.telsaria.studio.ui.sd.layout.dd.criterions.DatasourceCriterion;
import com.telsaria.studio.ui.sd.layout.dd.criterions.ItemSourceIsFormColumn;
import com.telsaria.studio.ui.sd.layout.dd.criterions.ItemSourceIsTarget;
import com.telsaria.studio.ui.sd.layout.dd.criterions.ItemSourceIsWysiwyg;
import com.telsaria.studio.ui.sd.layout.dd.criterions.NoGuiDraggedComponent;
import com.telsaria.studio.ui.sd.layout.dd.criterions.TargetIsEmptyPlaceOnTree;
import com.telsaria.studio.ui.sd.layout.dd.criterions.TargetIsFormColumn;
import com.telsaria.studio.ui.sd.layout.dd.criterions.TargetIsGridLayout;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComponentHierarchyDropHandler implements DropHandler {

    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * The tree this handler serves; drags whose source is this tree count as internal moves, and
     * it also supplies the main layout, the selection and the component processor.
     */
    private ComponentHierarchy tree;
    /**
     * Read from the tree in the constructor, so both share one instance; most adds, removes and
     * tab inserts go through it, while some grid, form and split panel edits call the containers
     * directly.
     */
    private final DesignerComponentProcessor componentProcessor;
    /**
     * Used after a successful drop to make the dropped or moved components active in the editor
     * tools.
     */
    private ScreenLayoutDesigner designer;
    /**
     * Order of the section containers among the root window's children. processChildRootComponent
     * counts the earlier classes that are already present to find where a new section goes; e.g.
     * with Data and Actions present, a new Timers section is inserted at index 1 because only Data
     * precedes it and exists.
     */
    static private final Class<?>[] ORDER_ROOT_COMPONENT_CLASSES = {
            Data.class, DsContext.class, Timers.class, Actions.class, DialogMode.class
    };

    public ComponentHierarchyDropHandler(ComponentHierarchy tree, ScreenLayoutDesigner designer) {
        this.tree = tree;
        componentProcessor = tree.componentProcessor;
        this.designer = designer;
    }

    /**
     * Moves items dragged within the tree. First it collects the moved set, then checks each
     * component against the target and returns false on the first failure, before any model
     * change. Next it acts on the drop location: MIDDLE puts the components into the target, TOP
     * before it and BOTTOM after it. Tabs are then reordered, and the moved components become the
     * active selection.
     */
    private boolean handleInternalDrop(DragAndDropEvent event) {
        Tree.TreeTargetDetails targetDetails = (Tree.TreeTargetDetails) event.getTargetDetails();
        DataBoundTransferable transferable = (DataBoundTransferable) event.getTransferable();
        log.trace("handleInternalDrop : begin : details={}", targetDetails);
        // drop already routes only tree-sourced drags here; this repeats that check for any other
        // caller.
        if (transferable.getSourceComponent() != tree) {
            log.trace("handleInternalDrop : sourceComponent != tree : transferable={}", transferable);
            return false;
        }

        // The tree's item ids are the model components themselves, so both are cast straight to
        // Component; the target is null when nothing lies under the cursor.
        Component sourceItemId = (Component) transferable.getItemId();
        Component targetItemId = (Component) targetDetails.getItemIdOver();
        VerticalDropLocation dropLocation = targetDetails.getDropLocation();

        // A LinkedHashSet keeps selection order, which fixes placement order later and lets the
        // BOTTOM branches reverse it predictably.
        Set<Component> components = new LinkedHashSet<>();
        Set<Component> treeValue = ((Set<Component>) tree.getValue());

        // Dragging a selected item carries the whole multi-selection; dragging an unselected item
        // moves only that item, whatever else is selected.
        if (treeValue.contains(sourceItemId)) {
            components.addAll(treeValue);
        } else {
            components.add(sourceItemId);
        }

        // Alignments captured from the old parent and reapplied after the move; a component
        // without an entry gets TOP_LEFT.
        Map<Component, Alignment> componentAlignments = new HashMap<>();
        // The root window does not take visual components directly, so with no target, or with any
        // GuiComponent in the selection dropped on the root window, the drop becomes a MIDDLE drop
        // into the main layout.
        if (targetItemId == null || (targetItemId instanceof RootWindow &&
                StreamEx.of(treeValue).select(GuiComponent.class).anyMatch(Objects::nonNull))) {
            //no target, or gui items dropped onto the root window: insert to main layout
            targetItemId = tree.getLayout();
            dropLocation = VerticalDropLocation.MIDDLE;
        }

        // This Panel check applies only to the dragged item, not to the other selected components.
        if (sourceItemId.getParent() instanceof Panel) {
            log.trace("handleInternalDrop : parent is Panel : sourceItemId={}", sourceItemId);
            return false;
        }

        // Both variables hold the same parent. sourceParent is the cast view used for removals and
        // same-parent checks, and the cast throws ClassCastException if the parent is not a
        // ComponentContainer. sourceItemIdParent is used to choose the TOP and BOTTOM branches.
        ComponentContainer sourceParent = (ComponentContainer) ModelHelper.getParent(sourceItemId);
        HasComponents sourceItemIdParent = ModelHelper.getParent(sourceItemId);

        // These flags are overwritten on each pass of the loop, so after checking they describe
        // the last component of the selection.
        boolean sourceIsGridRow = false;
        boolean sourceIsTab = false;
        boolean sourceIsFormColumn = false;

        for (Component component : components) {

            sourceIsGridRow = component instanceof GridRow;
            sourceIsTab = component instanceof Tab;
            sourceIsFormColumn = component instanceof FormColumn;

            // Every moved component must share one parent, so that a single removal source and one
            // reorder frame apply to all of them.
            if ((ComponentContainer) ModelHelper.getParent(component) != sourceParent) {
                log.trace("handleInternalDrop : can't drag items from different parents");
                return false;
            }

            // Grid rows and form columns are structural parts, so no alignment is captured for
            // them.
            if (sourceParent instanceof AlignmentHandler && !sourceIsGridRow && !sourceIsFormColumn) {
                componentAlignments.put(component, ((AlignmentHandler) sourceParent).getComponentAlignment(component));
            }

            if (targetItemId == tree.getLayout() && tree.isComponentParent(component)) {
                showNotification("Element cannot be moved", null);
                return false;
            }

            // Each rejection shows a notification or logs, and aborts the whole drop even if
            // earlier components passed.
            if (!UiHelper.allowInsert(targetItemId)) {
                showNotification("Element can not be overridden", null);
                return false;
            }
            if (!UiHelper.allowInsertToMainWindowLayout(targetItemId, component)) {
                showNotification(String.format("Element with the same name(%s) already exists in layout", component.getClass().getSimpleName()), null);
                return false;
            }

            // A direct child of a RootComponent is never moved; the log names it the root layout.
            if (component.getParent() instanceof RootComponent) {
                log.trace("handleInternalDrop : can't drop root Layout");
                return false;
            }

            if (component instanceof DialogMode) {
                showNotification("Dialog mode cannot be moved", null);
                return false;
            }

            // equalsOrHasParent accepts the section itself or anything inside it, so dropping an
            // Action next to another Action inside Actions passes.
            if (component instanceof Action && !equalsOrHasParent(targetItemId, Actions.class)) {
                showNotification("Action can only be moved to the Actions section", null);
                return false;
            }

            // A FormColumn may land only on a Form or on another FormColumn; on a FormColumn the
            // MIDDLE check below allows only TOP and BOTTOM, which reorder.
            if (component instanceof FormColumn && !(targetItemId instanceof Form) && !(targetItemId instanceof FormColumn)) {
                showNotification("FormColumn can only be moved to the Form section", null);
                return false;
            }

            if (component instanceof Timer && !equalsOrHasParent(targetItemId, Timers.class)) {
                showNotification("Timer can only be moved to the Timers section", null);
                return false;
            }

            if (component instanceof AbstractDatasourceComponent && !equalsOrHasParent(targetItemId, DsContext.class)) {
                showNotification("Datasource component can only be moved to the DsContext section", null);
                return false;
            }

            if (component instanceof AbstractData && !equalsOrHasParent(targetItemId, Data.class)) {
                showNotification("Datasource component can only be moved to the Data section", null);
                return false;
            }

            // MIDDLE means dropping into the target, while TOP and BOTTOM place the item beside
            // it, so each case checks different rules.
            if (dropLocation == VerticalDropLocation.MIDDLE) {
                // validate drop over the middle of component
                if (!checkPopupButton(targetItemId, component)) {
                    return false;
                }

                if (targetItemId instanceof SelectiveContainer && !((SelectiveContainer) targetItemId).canContain(component)) {
                    log.trace("handleInternalDrop : SelectiveContainer mismatch : sourceItemId={}, targetItemId={}", component, targetItemId);
                    return false;
                }

                if (component instanceof InternalPart && !((InternalPart) component).isSuitableFor(targetItemId)) {
                    log.trace("handleInternalDrop : InternalPart mismatch : sourceItemId={}, targetItemId={}", component, targetItemId);
                    return false;
                }

                // A split panel holds at most two children; it is full when both its first and
                // second slots are set.
                if (targetItemId instanceof AbstractSplitPanel) {
                    if (((AbstractSplitPanel) targetItemId).getFirstComponent() != null && ((AbstractSplitPanel) targetItemId).getSecondComponent() != null) {
                        showNotification("Layout error", "There is no space in split panel");
                        return false;
                    }
                }

                if (targetItemId instanceof FormColumn && sourceIsFormColumn) {
                    log.trace("handleInternalDrop : dropping FormColumn on another FormColumn : sourceItemId={}, targetItemId={}", component, targetItemId);
                    return false;
                }

                // Once a Form has columns, plain components must go into a column, not into the
                // form itself.
                if (targetItemId instanceof Form) {
                    if (!(component instanceof FormColumn) && !((Form) targetItemId).getFormColumns().isEmpty()) {
                        showNotification("Layout error", "Please add component to a column");
                        return false;
                    }
                }
            } else {
                // Only another FormColumn may be placed beside a FormColumn, since a column's
                // siblings are columns.
                if (targetItemId instanceof FormColumn && !(component instanceof FormColumn)) {
                    showNotification("Layout error", "Please add component to a column");
                    return false;
                }
            }

            // check if we're trying to drop an outer layout into an inner one
            if ((component instanceof ComponentContainer || component instanceof SingleComponentContainer)
                    && (targetItemId instanceof ComponentContainer || targetItemId instanceof SingleComponentContainer)) {
                // Walks up from the target's parent; meeting the dragged container there means the
                // target lies inside it, and the move would nest the container in itself.
                Component pc = targetItemId.getParent();
                while (pc != null) {
                    if (pc == component) {
                        log.trace("handleInternalDrop : outer layout into inner layout : sourceItemId={}, targetItemId={}", component, targetItemId);
                        return false;
                    }
                    pc = pc.getParent();
                }
            }

            if (sourceIsGridRow && (sourceItemIdParent != sourceParent)) {
                log.trace("handleInternalDrop : dropping GridRow outside of it's grid : sourceItemId={}, targetItemId={}", component, targetItemId);
                return false;
            }

            if (sourceIsFormColumn && (sourceItemIdParent != sourceParent)) {
                log.trace("handleInternalDrop : dropping FormColumn outside of it's form : sourceItemId={}, targetItemId={}", component, targetItemId);
                return false;
            }
        }

        log.trace("handleInternalDrop : dropping : details={}", targetDetails);

        // A target that cannot hold children turns a MIDDLE drop into BOTTOM, so the items go
        // right after it; grid rows keep MIDDLE.
        if (dropLocation == VerticalDropLocation.MIDDLE && !sourceIsGridRow &&
                !(tree.areChildrenAllowed(targetItemId))) {
            dropLocation = VerticalDropLocation.BOTTOM;
        }

        // Grid rows and form columns fail the next condition, so for them a MIDDLE drop moves
        // nothing here.
        if (dropLocation == VerticalDropLocation.MIDDLE) {
            // we're dropping onto
            // check if the targetItem is allowed to have children
            if (targetItemId instanceof HasComponents && !sourceIsGridRow && !sourceIsFormColumn) {
                if (targetItemId instanceof AbstractOrderedLayout) {
                    AbstractOrderedLayout ol = (AbstractOrderedLayout) targetItemId;
                    boolean result = false;
                    for (Component component : components) {
                        // Adding takes each component from sourceParent only once the layout
                        // accepts it, so a refused one stays where it was. If an add fails, the
                        // components already moved stay moved. The method returns whether at least
                        // one add succeeded: with three components where the third fails, two are
                        // moved and true is returned.
                        try {
                            componentProcessor.add(component, ol);
                            result = true;
                        } catch (Exception e) {
                            componentCouldNotBeDroppedThere();
                            return result;
                        }
                    }
                } else if (targetItemId instanceof GridRow) {
                    // Dropping onto a grid row fills that row's placeholder cells from left to
                    // right, one per component, and fails before any change if there are fewer
                    // free cells than components. E.g. with 4 columns and placeholders at 1 and 3,
                    // two components go to columns 1 and 3.
                    GridRow row = (GridRow) targetItemId;
                    // A GridRow's parent is its GridLayout; rowNum is the row's index in that
                    // grid's row list.
                    GridLayout targetGridLayout = (GridLayout) row.getParent();
                    int rowNum = targetGridLayout.getGridRows().indexOf(row);
                    int colNum = targetGridLayout.getColumns();

                    List<Integer> columnsAvailable = new ArrayList<>();
                    for (int k = 0; k < colNum; k++) {
                        if (targetGridLayout.getComponent(k, rowNum) instanceof LayoutPlaceHolder) {
                            columnsAvailable.add(k);
                        }
                    }
                    if (columnsAvailable.size() < components.size()) {
                        log.trace("handleInternalDrop : target GridRow doesn't have space for new component(s)");
                        return false;
                    }
                    Iterator<Integer> it = columnsAvailable.iterator();
                    for (Component component : components) {
                        componentProcessor.remove(component, sourceParent, false);
                        componentProcessor.add(component, targetGridLayout, it.next(), rowNum);
                        targetGridLayout.setComponentAlignment(component, componentAlignments.getOrDefault(component, Alignment.TOP_LEFT));
                    }
                } else if (targetItemId instanceof FormColumn) {
                    // Dropping onto a form column puts each component into the column's empty rows
                    // in order, and grows the form when there are too few. E.g. with 3 rows where
                    // only row 2 is empty and 3 components, expandBy is 2, rows become 5, and the
                    // components go to rows 2, 3 and 4.
                    FormColumn column = (FormColumn) targetItemId;
                    Form targetForm = column.getForm();
                    int colNum = targetForm.getFormColumns().indexOf(column);
                    int rowNum = targetForm.getRows();
                    List<Integer> rowsAvailable = new ArrayList<>();
                    for (int k = 0; k < rowNum; k++) {
                        if (targetForm.getComponent(colNum, k) == null) {
                            rowsAvailable.add(k);
                        }
                    }
                    int expandBy = components.size() - rowsAvailable.size();
                    if (expandBy > 0) {
                        targetForm.setRows(rowNum + expandBy);
                        for (int i = expandBy; i > 0; i--) {
                            rowsAvailable.add(rowNum + expandBy - i);
                        }
                    }

                    Iterator<Integer> it = rowsAvailable.iterator();
                    for (Component component : components) {
                        componentProcessor.remove(component, sourceParent, false);
                        if (sourceParent instanceof Form) {
                            ((Form) sourceParent).compress();
                        }
                        componentProcessor.add(component, targetForm, colNum, it.next());
                        targetForm.setComponentAlignment(component, componentAlignments.getOrDefault(component, Alignment.TOP_LEFT));
                    }
                } else if (targetItemId instanceof ComponentContainer) {
                    // A split panel has two slots, so count is the number still free; e.g. one
                    // existing child leaves room for exactly one component.
                    if (targetItemId instanceof AbstractSplitPanel) {
                        AbstractSplitPanel sp = (AbstractSplitPanel) targetItemId;
                        int count = 2 - sp.getComponentCount();
                        if (components.size() > count) {
                            log.trace("handleInternalDrop : not enough space for components in SplitPanel");
                            return false; // source components can't fit there
                        }
                    }
                    for (Component component : components) {
                        componentProcessor.remove(component, sourceParent, false);
                        componentProcessor.add(component, (ComponentContainer) targetItemId);
                    }
                } else if (targetItemId instanceof ScrollBoxPanel) {
                    for (Component component : components) {
                        componentProcessor.remove(component, sourceParent, false);
                        componentProcessor.add(component, ((ScrollBoxPanel) targetItemId).getInternalLayout());
                    }
                }

                // Reapplies each component's captured alignment on the new parent, with TOP_LEFT
                // when none was captured.
                if (targetItemId instanceof AlignmentHandler) {
                    for (Component component : components) {
                        ((AlignmentHandler) targetItemId).setComponentAlignment(component,
                                componentAlignments.getOrDefault(component, Alignment.TOP_LEFT));
                    }
                }
            }
        } else if (dropLocation == VerticalDropLocation.TOP) {
            // TOP places the components before the target. Only the ordered-layout case looks at
            // the target's parent; the later cases choose by the dragged item's own parent.
            for (Component component : components) {
                if (sourceItemIdParent == component) {
                    log.trace("handleInternalDrop : dropping into itself : sourceItemId={}, targetItemId={}", component, targetItemId);
                    return false;
                }
                // Tabs may only be placed at TOP or BOTTOM when their parent is a TabSheet.
                if (sourceIsTab && !(sourceItemIdParent instanceof TabSheet)) {
                    log.trace("handleInternalDrop : dropping tab  to invalid container : sourceItemId={}, targetItemId={}", component, targetItemId);
                    return false;
                }
            }

            // Each component goes in at the target's current index, which pushes the target down.
            // The index is read again after every removal and insert, so A and B above T end as A,
            // B, T. If the target is not found, getComponentIndex gives -1 and the component is
            // appended.
            HasComponents targetParent = ModelHelper.getParent(targetItemId);
            if (targetParent instanceof AbstractOrderedLayout) {
                AbstractOrderedLayout ol = (AbstractOrderedLayout) targetParent;
                for (Component component : components) {
                    componentProcessor.remove(component, sourceParent, false);
                    int index = ol.getComponentIndex(targetItemId);
                    if (index == -1) {
                        componentProcessor.add(component, ol);
                    } else {
                        componentProcessor.add(component, ol, index);
                    }
                    ol.setComponentAlignment(component, componentAlignments.getOrDefault(component, Alignment.TOP_LEFT));
                }
            } else if (sourceItemIdParent instanceof AbstractSplitPanel) {
                if (components.size() > 1) {
                    log.trace("handleInternalDrop : not enough space for components in SplitPanel");
                    return false;
                }
                AbstractSplitPanel sp = (AbstractSplitPanel) sourceItemIdParent;
                Component component = components.iterator().next();
                if (component == sp.getSecondComponent() && targetItemId == sp.getFirstComponent()) {
                    componentProcessor.remove(Arrays.asList(component, targetItemId), sp, false);
                    sp.setFirstComponent(component);
                    sp.setSecondComponent(targetItemId);
                }
            } else if (sourceItemIdParent instanceof GridLayout) {
                // dropped over a cell of a GridLayout
                GridLayout grid = (GridLayout) sourceItemIdParent;
                // Rows of the same grid are reordered as whole rows. Anything else is placed by
                // cell, and the grid is compressed after each successful placement.
                if (sourceIsGridRow && targetItemId instanceof GridRow && ((GridRow) targetItemId).getParent() == sourceParent) {
                    for (Component component : components) {
                        reorderRows(((GridLayout) sourceItemIdParent), (GridRow) component, (GridRow) targetItemId, dropLocation);
                    }
                } else {
                    for (Component component : components) {
                        if (!handleInternalDropForGrid(grid, component, targetItemId, componentAlignments.getOrDefault(component, Alignment.TOP_LEFT), dropLocation, -1)) {
                            showNotification("Layout error", "There is no space in this row");
                        } else {
                            grid.compress();
                        }
                    }
                }
            } else if (sourceItemIdParent instanceof Form) {
                Form form = (Form) sourceItemIdParent;

                // Columns of the same form are reordered as whole columns; anything else is placed
                // through handleInternalDropForForm.
                if (sourceIsFormColumn && targetItemId instanceof FormColumn && ((FormColumn) targetItemId).getForm() == sourceParent) {
                    for (Component component : components) {
                        reorderColumns(form, (FormColumn) component, (FormColumn) targetItemId, dropLocation);
                    }
                } else {
                    for (Component component : components) {
                        if (!handleInternalDropForForm(form, component, targetItemId, componentAlignments.getOrDefault(component, Alignment.TOP_LEFT), dropLocation, -1)) {
                            showNotification("Layout error", null);
                        }
                    }
                }
            }
        } else {
            // BOTTOM places the components after the target, with the same tab and self-drop
            // checks as TOP.
            for (Component component : components) {
                if (sourceItemIdParent == component) {
                    log.trace("handleInternalDrop : dropping into itself : sourceItemId={}, targetItemId={}", component, targetItemId);
                    return false;
                }
                if (sourceIsTab && !(sourceItemIdParent instanceof TabSheet)) {
                    log.trace("handleInternalDrop : dropping tab  to invalid container : sourceItemId={}, targetItemId={}", component, targetItemId);
                    return false;
                }
            }

            // Dropping beside a child of a RootComponent appends to that root's ordered layout
            // instead of placing relative to the target.
            if (sourceItemIdParent instanceof RootComponent) {
                for (Component component : components) {
                    componentProcessor.remove(component, sourceParent, false);
                    AbstractOrderedLayout root = ((RootComponent) sourceItemIdParent).getRoot();
                    componentProcessor.add(component, root);
                    root.setComponentAlignment(component, componentAlignments.getOrDefault(component, Alignment.TOP_LEFT));
                }
            } else if (sourceItemIdParent instanceof AbstractOrderedLayout) {
                // Each component is inserted directly after the target, so going in reverse keeps
                // the original order: for A and B after T, B goes in first (T, B), then A (T, A,
                // B).
                List<Component> rComponentsList = new ArrayList<>(components);
                Collections.reverse(rComponentsList);
                for (Component component : rComponentsList) {
                    AbstractOrderedLayout ol = (AbstractOrderedLayout) sourceItemIdParent;
                    componentProcessor.remove(component, sourceParent, false);
                    int index = ol.getComponentIndex(targetItemId);
                    componentProcessor.add(component, ol, index + 1);
                    ol.setComponentAlignment(component, componentAlignments.getOrDefault(component, Alignment.TOP_LEFT));
                }
            } else if (sourceItemIdParent instanceof GridLayout) {
                // dropped over a cell of a GridLayout
                GridLayout grid = (GridLayout) sourceItemIdParent;
                if (sourceIsGridRow && targetItemId instanceof GridRow && ((GridRow) targetItemId).getParent() == sourceParent) {
                    // Reversed for the same reason: each row is placed directly after the target
                    // row.
                    List<Component> rComponentsList = new ArrayList<>(components);
                    Collections.reverse(rComponentsList);
                    for (Component component : rComponentsList) {
                        reorderRows(((GridLayout) sourceItemIdParent), (GridRow) component, (GridRow) targetItemId, dropLocation);
                    }
                } else {
                    for (Component component : components) {
                        if (!handleInternalDropForGrid(grid, component, targetItemId, componentAlignments.getOrDefault(component, Alignment.TOP_LEFT), dropLocation, -1)) {
                            showNotification("Layout error", "There is no space in this row");
                        } else {
                            grid.compress();
                        }
                    }
                }
            } else if (sourceItemIdParent instanceof Form) {
                Form form = (Form) sourceItemIdParent;

                if (sourceIsFormColumn && targetItemId instanceof FormColumn && ((FormColumn) targetItemId).getForm() == sourceParent) {
                    List<Component> rComponentsList = new ArrayList<>(components);
                    Collections.reverse(rComponentsList);
                    for (Component component : rComponentsList) {
                        reorderColumns(form, (FormColumn) component, (FormColumn) targetItemId, dropLocation);
                    }
                } else {
                    for (Component component : components) {
                        if (!handleInternalDropForForm(form, component, targetItemId, componentAlignments.getOrDefault(component, Alignment.TOP_LEFT), dropLocation, -1)) {
                            showNotification("Layout error", null);
                        }
                    }
                }
            }
        }

        // Tab reordering runs after the location branches. For TOP each tab lands directly before
        // the target, so selection order already gives the right result. For BOTTOM each lands
        // directly after it, so the list is reversed. MIDDLE drops are ignored by dropForTabSheet.
        if (sourceIsTab && targetItemId instanceof Tab &&
                (sourceItemIdParent instanceof TabSheet) &&
                (sourceParent instanceof TabSheet)) {
            List<Component> rComponentsList = new ArrayList<>(components);
            if (dropLocation == VerticalDropLocation.BOTTOM) {
                Collections.reverse(rComponentsList);
            }

            for (Component component : rComponentsList) {
                dropForTabSheet((Tab) component, (Tab) targetItemId, dropLocation, (TabSheet) sourceItemIdParent, (TabSheet) sourceParent);
            }
        }

        // The moved components become the editor's active selection before success is reported.
        designer.getEditorTools().setActiveComponent(components);
        return true;
    }

    /**
     * True when the item or any ancestor is an instance of type; e.g. both Actions and an Action
     * inside it match Actions.class. The recursion stops at a null parent.
     */
    private boolean equalsOrHasParent(Component item, Class<?> type) {
        if (type.isAssignableFrom(item.getClass())) {
            return true;
        }

        HasComponents parent = item.getParent();
        return parent != null && equalsOrHasParent(parent, type);
    }

    /**
     * Moves tab to just before (TOP) or just after (BOTTOM) overTab. Positions are read before
     * removal, and when both sheets are the same and the tab came from before the target slot, the
     * removal shifts that slot left by one. E.g. with tabs T0 to T3 and T0 dropped below T2,
     * overIndex is 2 and newTabIndex is 3, less one gives 2, so the order becomes T1, T2, T0, T3.
     * Out-of-range indexes append.
     */
    private void dropForTabSheet(Tab tab, Tab overTab, VerticalDropLocation dropLocation, TabSheet overTabSheet, TabSheet tabSheet) {
        if (dropLocation == VerticalDropLocation.MIDDLE) {
            return;
        }

        int overIndex = getComponentPos(overTab, overTabSheet);
        int tabIndex = getComponentPos(tab, tabSheet);

        componentProcessor.remove(tab, tabSheet, false);

        int newTabIndex = dropLocation == VerticalDropLocation.TOP ? overIndex : overIndex + 1;
        int componentCount = overTabSheet.getComponentCount();
        if (tabSheet == overTabSheet && tabIndex < newTabIndex) {
            newTabIndex--;
        }

        if (newTabIndex < 0 || newTabIndex > componentCount) {
            newTabIndex = componentCount;
        }

        componentProcessor.addTab(tab, overTabSheet, tab.getCaption(), newTabIndex);
    }

    /**
     * Position of the tab in the sheet's iteration order; if it is absent the result equals the
     * component count.
     */
    private int getComponentPos(Tab overTab, TabSheet overTabSheet) {
        int index = 0;
        for (Iterator<Component> iterator = overTabSheet.iterator(); iterator.hasNext(); ) {
            Component current = iterator.next();
            if (current == overTab) {
                break;
            }
            index++;
        }

        return index;
    }

    /**
     * Places sourceItem in the grid next to targetItem after finding both cells by scanning every
     * cell. With spanned cells or a MIDDLE drop it only tries insertLazy, on the target's row or
     * else on rowToInsert, and returns false when neither row is known. Otherwise it inserts at
     * the target's column, or one to the right for BOTTOM, and shifts the rest of the row right.
     * It returns true without changes when the target cell is not found.
     */
    private boolean handleInternalDropForGrid(GridLayout grid, Component sourceItem, Component targetItem, Alignment alignment,
                                              VerticalDropLocation dropLocation, int rowToInsert) {
        int sourceRow = -1;
        int sourceColumn = -1;
        int targetRow = -1;
        int targetColumn = -1;

        boolean inTheGrid = true;
        // An item that is not in the grid, such as a new palette component, leaves its coordinates
        // at -1.
        for (int i = 0; i < grid.getRows(); ++i) {
            for (int j = 0; j < grid.getColumns(); ++j) {
                if (grid.getComponent(j, i) == sourceItem) {
                    sourceRow = i;
                    sourceColumn = j;
                } else if (grid.getComponent(j, i) == targetItem) {
                    targetRow = i;
                    targetColumn = j;
                }
            }
        }

        // Relies on every cell holding one component, placeholders included; e.g. a 3x2 grid with
        // 5 components counts as having a span. In that case, as for MIDDLE, only a lazy row
        // insert is tried.
        if (existingColspanOrRowspan(grid) || dropLocation == VerticalDropLocation.MIDDLE) {
            if (targetRow != -1) {
                return componentProcessor.insertLazy(grid, targetRow, sourceItem);
            } else if (rowToInsert != -1) {
                return componentProcessor.insertLazy(grid, rowToInsert, sourceItem);
            }
            return false;
        }

        if (targetRow > -1 && targetColumn > -1) {
            if (dropLocation == VerticalDropLocation.BOTTOM) {
                targetColumn++;
            }
            // A source not found in the grid, such as a palette drop, skips the removal and
            // compaction steps below.
            if (sourceColumn == -1 || sourceRow == -1) {
                inTheGrid = false;
            }
            try {
                // Shifting is tried only when the row has a free trailing cell or the source is in
                // the same row, and the column lies inside the grid, so the shift stays within the
                // grid's columns.
                if (isPossibleInsert(grid, targetRow, targetColumn, sourceRow)) {
                    if (inTheGrid) {
                        // Removing the source first frees its cell, which gives the row room for
                        // the shift.
                        grid.removeComponent(sourceColumn, sourceRow);
                        // When moving right within one row, the freed cell leaves a hole, so later
                        // components are pulled left one cell at a time. If the component that sat
                        // at the insert column moves into the column before it, the column is
                        // lowered by one so the insert still follows the same neighbour. E.g. with
                        // row A, B, C, D and A dropped below C, targetColumn is 3. B, C and D
                        // shift to columns 0 to 2, so the target becomes 2 and the row ends B, C,
                        // A, D.
                        if (targetRow == sourceRow && sourceColumn < targetColumn) {
                            boolean componentMoved = false;
                            for (int i = 0; i < grid.getColumns(); i++) {
                                Component component = grid.getComponent(i, targetRow);
                                if (component instanceof LayoutPlaceHolder || component == null) {
                                    for (int k = i + 1; k < grid.getColumns(); k++) {
                                        Component newComp = grid.getComponent(k, targetRow);
                                        if (newComp != null && !(newComp instanceof LayoutPlaceHolder)) {
                                            try {
                                                Alignment shiftedAlignment = grid.getComponentAlignment(newComp);
                                                grid.removeComponent(newComp);
                                                componentProcessor.add(newComp, grid, i, targetRow);
                                                grid.setComponentAlignment(newComp, shiftedAlignment);
                                                if (!componentMoved) {
                                                    componentMoved = newComp.equals(grid.getComponent(targetColumn - 1, targetRow));
                                                }
                                            } catch (OverlapsException ignored) {
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                            if (componentMoved) {
                                targetColumn--;
                            }
                        }
                    }

                    // Lifts everything from the target column rightwards, keeping alignments,
                    // places sourceItem at that column, then puts the lifted components back in
                    // the following columns. Placeholders are skipped, so gaps in the tail close;
                    // e.g. at column 1 of X, Y, _, Z the row becomes X, src, Y, Z.
                    List<Component> remainingInRow = new ArrayList<>();
                    Map<Component, Alignment> remainingAlignments = new HashMap<>();
                    for (int i = targetColumn; i < grid.getColumns(); ++i) {
                        Component c = grid.getComponent(i, targetRow);
                        if (c != null && !(c instanceof LayoutPlaceHolder)) {
                            remainingAlignments.put(c, grid.getComponentAlignment(c));
                            grid.removeComponent(c);
                            remainingInRow.add(c);
                        }
                    }

                    componentProcessor.add(sourceItem, grid, targetColumn, targetRow);
                    grid.setComponentAlignment(sourceItem, alignment);

                    int lastInRow = targetColumn;
                    for (Component c : remainingInRow) {
                        componentProcessor.add(c, grid, ++lastInRow, targetRow);
                        grid.setComponentAlignment(c, remainingAlignments.get(c));
                    }

                    return true;
                } else {
                    // Without room to shift, the source leaves its cell and is inserted lazily
                    // into the target row; if that insert fails it is put back at its old
                    // coordinates.
                    if (inTheGrid) {
                        grid.removeComponent(sourceColumn, sourceRow);
                    }
                    boolean result = componentProcessor.insertLazy(grid, targetRow, sourceItem);
                    if (!result) {
                        componentProcessor.add(sourceItem, grid, sourceColumn, sourceRow);
                    }
                    return result;
                }
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    /**
     * A shortfall between the cell count and the component count is read as at least one spanned
     * cell.
     */
    private boolean existingColspanOrRowspan(GridLayout layout) {
        return ((layout.getColumns() * layout.getRows()) != layout.getComponentCount());
    }

    /**
     * c ends as the last column of the row that does not hold a LayoutPlaceHolder, with empty
     * cells counting as occupied, or 0 if all cells are placeholders. E.g. with 4 columns and row
     * X, Y, placeholder, placeholder, c is 1, so an insert at column 2 passes.
     */
    private boolean isPossibleInsert(GridLayout layout, int row, int column, int sourceRow) {
        int c = 0;
        for (int i = 0; i < layout.getColumns(); i++) {
            Component component = layout.getComponent(i, row);
            if (!(component instanceof LayoutPlaceHolder)) {
                c = i;
            }
        }
        return (c < layout.getColumns() - 1 || sourceRow == row) && column < layout.getColumns();
    }

    /**
     * The form counterpart of the grid method: it finds the source and target cells, with -1 when
     * an item is not found. For MIDDLE it appends to the first free row of the target's column, or
     * of column index when the target is not in the form. TOP and BOTTOM are handed to
     * FormDropHandler with the found coordinates.
     */
    private boolean handleInternalDropForForm(Form form, Component sourceItem, Component targetItem, Alignment alignment,
                                              VerticalDropLocation dropLocation, int index) {
        int sourceRow = -1;
        int sourceColumn = -1;
        int targetRow = -1;
        int targetColumn = -1;

        for (int i = 0; i < form.getRows(); ++i) {
            for (int j = 0; j < form.getColumns(); ++j) {
                if (form.getComponent(j, i) == sourceItem) {
                    sourceRow = i;
                    sourceColumn = j;
                } else if (form.getComponent(j, i) == targetItem) {
                    targetRow = i;
                    targetColumn = j;
                }
            }
        }

        if (dropLocation == VerticalDropLocation.MIDDLE) {
            if (targetColumn != -1) {
                return insertLazy(form, targetColumn, sourceItem);
            } else if (index != -1) {
                return insertLazy(form, index, sourceItem);
            }
            return false;
        }

        return FormDropHandler.handleInternalDropForm(componentProcessor, form, sourceItem, sourceRow, sourceColumn, targetRow, targetColumn, alignment, dropLocation);
    }

    /**
     * Fills the first null cell of the column, scanning top to bottom. The loop also probes the
     * row index equal to the row count, and on reaching it grows the form by one row before
     * adding. E.g. with 3 full rows, the component goes to a new row 3.
     */
    public boolean insertLazy(Form form, int column, Component component) {
        for (int i = 0; i <= form.getRows(); ++i) {
            if (form.getComponent(column, i) == null) {
                if (i == form.getRows()) {
                    form.setRows(form.getRows() + 1);
                }
                componentProcessor.add(component, form, column, i);
                return true;
            }
        }
        return false;
    }

    /**
     * Moves a form column to just before (TOP) or after (BOTTOM) over. The column entry is removed
     * first, then replaceComponent is applied between neighbouring columns from the source toward
     * the target, carrying the moved column's cells step by step. Finally the column is reinserted
     * next to over. E.g. with column 0 dropped below column 2, the cells step 0 to 1 to 2. over's
     * index after removal is 1, plus one gives 2.
     */
    private void reorderColumns(Form form, FormColumn column, FormColumn over, VerticalDropLocation dropLocation) {
        int sourceIndex = form.getFormColumns().indexOf(column);
        int targetIndex = form.getFormColumns().indexOf(over);

        form.removeColumn(column);

        boolean increment = targetIndex > sourceIndex;

        switch (dropLocation) {
            case TOP:
                if (increment) {
                    targetIndex--;
                }
                break;
            case BOTTOM:
                if (!increment) {
                    targetIndex++;
                }
                break;
        }

        if (increment) {
            for (int i = sourceIndex; i < targetIndex; i++) {
                for (int j = 0; j < form.getRows(); j++) {
                    Component currentComponent = form.getComponent(i, j);
                    Component targetComponent = form.getComponent(i + 1, j);
                    form.replaceComponent(targetComponent, currentComponent);
                }
            }
        } else {
            for (int i = sourceIndex; i > targetIndex; i--) {
                for (int j = 0; j < form.getRows(); j++) {
                    Component currentComponent = form.getComponent(i, j);
                    Component targetComponent = form.getComponent(i - 1, j);
                    form.replaceComponent(targetComponent, currentComponent);
                }
            }
        }

        int addIndex = form.getFormColumns().indexOf(over);
        if (dropLocation == VerticalDropLocation.BOTTOM) addIndex++;
        form.addColumn(addIndex, column);
    }

    /**
     * Moves a grid row to just before (TOP) or after (BOTTOM) over. Cells are carried row by row
     * with replaceComponent between the source and target indexes. E.g. when row 3 is dropped
     * above row 1, targetIndex stays 1 and the cells step 3 to 2 to 1.
     */
    private void reorderRows(GridLayout grid, GridRow row, GridRow over, VerticalDropLocation dropLocation) {
        int sourceIndex = grid.getGridRows().indexOf(row);
        int targetIndex = grid.getGridRows().indexOf(over);

        boolean increment = targetIndex > sourceIndex;

        switch (dropLocation) {
            case TOP:
                if (increment) {
                    targetIndex--;
                }
                break;
            case BOTTOM:
                if (!increment) {
                    targetIndex++;
                }
                break;
        }

        if (increment) {
            for (int i = sourceIndex; i < targetIndex; i++) {
                for (int j = 0; j < grid.getColumns(); j++) {
                    Component currentComponent = grid.getComponent(j, i);
                    Component targetComponent = grid.getComponent(j, i + 1);
                    grid.replaceComponent(targetComponent, currentComponent);
                }
            }
        } else {
            for (int i = sourceIndex; i > targetIndex; i--) {
                for (int j = 0; j < grid.getColumns(); j++) {
                    Component currentComponent = grid.getComponent(j, i);
                    Component targetComponent = grid.getComponent(j, i - 1);
                    grid.replaceComponent(targetComponent, currentComponent);
                }
            }
        }

        // Once the cells are in place, the row objects are reordered to match and the change is
        // announced through fireRowOrderChanged.
        grid.getGridRows().remove(row);
        int addIndex = grid.getGridRows().indexOf(over);
        if (dropLocation == VerticalDropLocation.BOTTOM) addIndex++;
        grid.getGridRows().add(addIndex, row);
        grid.fireRowOrderChanged();
    }

    private void componentCouldNotBeDroppedThere() {
        CubaNotificationsManager.showNotification("Layout error", "Could not drop that item there");
    }

    /**
     * Creates a component from a palette icon and inserts it. The drop first resolves to a target
     * container. Non-visual components are then sent to their sections, while visual ones pass the
     * same insert checks as moves and are placed by container type.
     */
    private boolean handleDropFromComponentPalette(DragAndDropEvent event) {

        Tree.TreeTargetDetails targetDetails = (Tree.TreeTargetDetails) event.getTargetDetails();
        Object targetItemId = targetDetails.getItemIdOver(); // Item id over get item id
        Object intoItemId = targetDetails.getItemIdInto(); // get item id into
        VerticalDropLocation dropLocation = targetDetails.getDropLocation();

        ComponentContainer targetComponent;

        // Drops on or into the root window go to the main layout; non-visual components still
        // reach the root window's sections because processNoGuiComponent finds the root window
        // from that layout.
        if (targetItemId instanceof RootWindow || intoItemId instanceof RootWindow) {
            targetItemId = tree.getLayout();
            dropLocation = VerticalDropLocation.MIDDLE;
        }

        // A container under the cursor is used only for MIDDLE drops; otherwise the container the
        // drop falls into is used, and scroll box panels resolve to their internal layout.
        if (targetItemId instanceof ComponentContainer && dropLocation == VerticalDropLocation.MIDDLE) {
            targetComponent = (ComponentContainer) targetItemId;
        } else if (intoItemId instanceof ComponentContainer) {
            targetComponent = (ComponentContainer) intoItemId;
        } else if (targetItemId instanceof ScrollBoxPanel && dropLocation == VerticalDropLocation.MIDDLE) {
            targetComponent = ((ScrollBoxPanel) targetItemId).getInternalLayout();
        } else if (intoItemId instanceof ScrollBoxPanel) {
            targetComponent = ((ScrollBoxPanel) intoItemId).getInternalLayout();
        } else if (targetItemId instanceof Layout && intoItemId == null) {
            targetComponent = (Layout) targetItemId;
        } else if (intoItemId == null && targetItemId == null && tree.getLayout() != null) {
            targetComponent = tree.getLayout();
            targetItemId = targetComponent;
            dropLocation = VerticalDropLocation.MIDDLE;
        } else {
            componentCouldNotBeDroppedThere();
            return false;
        }

        Transferable transferable = event.getTransferable();
        // The palette puts its icon in the transferable under the key component; addon icons build
        // the component from a class name, and other icons build it from the icon itself.
        ComponentIcon componentIcon = (ComponentIcon) transferable.getData("component");

        Component component;
        if (componentIcon instanceof AddonComponentIcon) {
            component = ComponentInitializer.initializeAddon(((AddonComponentIcon) componentIcon).getClassName());
        } else {
            component = ComponentInitializer.createNewComponent(componentIcon);
        }

        // NO_PROCESSED means the component is not one of the routed non-visual kinds and carries
        // on down the visual path; the other two results end the drop.
        ProcessNoGuiComponent processResult;
        if (component instanceof NoGuiComponent &&
                (processResult = processNoGuiComponent(targetComponent, component)) != ProcessNoGuiComponent.NO_PROCESSED) {
            return processResult == ProcessNoGuiComponent.TRUE_PROCESSED;
        }

        // A tab dropped on a tab becomes its sibling in the enclosing TabSheet.
        if (targetComponent instanceof Tab && component instanceof Tab) {
            targetComponent = (ComponentContainer) targetComponent.getParent();
        }

        if (!UiHelper.allowInsert(targetComponent)) {
            showNotification("Element can not be overridden", null);
            return false;
        }
        if (component != null && !UiHelper.allowInsertToMainWindowLayout(targetComponent, component)) {
            showNotification(String.format("Element with the same name(%s) already exists in layout", component.getClass().getSimpleName()), null);
            return false;
        }

        if (!checkPopupButton(targetComponent, component)) {
            return false;
        }

        if (targetComponent instanceof SelectiveContainer && !((SelectiveContainer) targetComponent).canContain(component)) {
            return false;
        }

        if (component instanceof InternalPart && !((InternalPart) component).isSuitableFor(targetComponent)) {
            return false;
        }

        if (component instanceof FormColumn && !(targetComponent instanceof Form)) {
            showNotification("FormColumn can only be moved to the Form section", null);
            return false;
        }

        // Ordered layouts, and scroll boxes through their internal layout, insert at a position
        // taken from the tree's drop details.
        if (targetComponent instanceof AbstractOrderedLayout) {
            if (!addComponentToOrderedLayout(targetDetails, targetComponent, targetItemId, component, (AbstractOrderedLayout) targetComponent)) {
                return false;
            }
        } else if (targetComponent instanceof ScrollBox) {
            if (!addComponentToOrderedLayout(targetDetails, targetComponent, targetItemId, component, ((ScrollBox) targetComponent).getInternalLayout())) {
                return false;
            }
        } else if (targetComponent instanceof GridLayout) {
            // Grids accept palette components only through their rows.
            CubaNotificationsManager.showNotification("Layout error", "Please add component to a row");
            return false;
        } else if (targetComponent instanceof GridRow) {
            // rowNum is the fallback row for handleInternalDropForGrid when the item under the
            // cursor is not one of the grid's cells, e.g. when the row itself is the target.
            GridRow targetGridRow = (GridRow) targetComponent;
            GridLayout targetGridLayout = (GridLayout) targetGridRow.getParent();
            Component targetComponentAtDrop = (Component) targetItemId;
            int rowNum = targetGridLayout.getGridRows().indexOf(targetGridRow);
            if (!handleInternalDropForGrid(targetGridLayout, component, targetComponentAtDrop, Alignment.TOP_LEFT, dropLocation, rowNum)) {
                showNotification("Layout error", "There is no space in this row");
                return false;
            } else {
                targetGridLayout.compress();
            }
        } else if (targetComponent instanceof Form) {
            // A Form holds either columns or loose components. With no columns, a column is
            // accepted only while the form is empty, and any other component is added directly.
            // Once columns exist, only further columns are accepted.
            Form targetForm = (Form) targetComponent;
            if (targetForm.getFormColumns().isEmpty()) {
                if (component instanceof FormColumn) {
                    if (targetForm.getComponentCount() == 0) {
                        componentProcessor.addColumn((FormColumn) component, targetForm);
                    } else {
                        showNotification("Layout error", "Form should contain either columns or components, not both");
                        return false;
                    }
                } else {
                    componentProcessor.add(component, targetForm);
                }
            } else {
                if (component instanceof FormColumn) {
                    componentProcessor.addColumn((FormColumn) component, targetForm);
                } else {
                    showNotification("Layout error", "Please add component to a column");
                    return false;
                }
            }
        } else if (targetComponent instanceof FormColumn) {
            // colNum is the fallback column used when the drop lands on the column itself rather
            // than on a component in it.
            FormColumn targetFormColumn = (FormColumn) targetComponent;
            Form targetForm = targetFormColumn.getForm();
            Component targetComponentAtDrop = (Component) targetItemId;
            int colNum = targetForm.getFormColumns().indexOf(targetFormColumn);
            if (!handleInternalDropForForm(targetForm, component, targetComponentAtDrop, Alignment.TOP_LEFT, dropLocation, colNum)) {
                return false;
            }
        } else if (targetComponent instanceof TabSheet) {
            // New tab content is sized full. A drop on the sheet itself appends the tab; otherwise
            // it goes at index 0 when getItemIdAfter is null, or one past that item's tab
            // position.
            component.setSizeFull();
            TabSheet tabSheet = (TabSheet) targetComponent;
            if (targetComponent == targetItemId) {
                componentProcessor.addTab(component, tabSheet, "Tab", -1);
            } else {
                if (targetDetails.getItemIdAfter() == null) {
                    componentProcessor.addTab(component, tabSheet, "Tab", 0);
                } else {
                    int itemIdAfter = tabSheet.getTabPosition(tabSheet.getTab((Component) targetDetails.getItemIdAfter()));
                    componentProcessor.addTab(component, tabSheet, "Tab", itemIdAfter + 1);
                }
            }
        } else {
            // Any other container uses a plain add, and a failure shows the generic drop
            // notification.
            try {
                componentProcessor.add(component, targetComponent);
            } catch (Exception e) {
                componentCouldNotBeDroppedThere();
                return false;
            }
        }

        designer.getEditorTools().setActiveComponent(component);

        return true;
    }

    /**
     * Three-way result of processNoGuiComponent: handled and added, handled but refused, or not a
     * routed non-visual component.
     */
    public static enum ProcessNoGuiComponent {
        TRUE_PROCESSED, FALSE_PROCESSED, NO_PROCESSED
    }

    /**
     * Routes an Action to Actions, datasource components to DsContext, data components to Data
     * unless the target is itself a data component, and Timer to Timers; DialogMode is attached to
     * the root window directly.
     */
    public ProcessNoGuiComponent processNoGuiComponent(ComponentContainer targetComponent, Component component) {
        if (component instanceof Action) {
            return processNoGuiComponent(targetComponent, component, Actions.class) ? ProcessNoGuiComponent.TRUE_PROCESSED : ProcessNoGuiComponent.FALSE_PROCESSED;
        }
        if (component instanceof AbstractDatasourceComponent) {
            return processNoGuiComponent(targetComponent, component, DsContext.class) ? ProcessNoGuiComponent.TRUE_PROCESSED : ProcessNoGuiComponent.FALSE_PROCESSED;
        }
        if (component instanceof AbstractData && !(targetComponent instanceof AbstractData)) {
            return processNoGuiComponent(targetComponent, component, Data.class) ? ProcessNoGuiComponent.TRUE_PROCESSED : ProcessNoGuiComponent.FALSE_PROCESSED;
        }
        if (component instanceof Timer) {
            return processNoGuiComponent(targetComponent, component, Timers.class) ? ProcessNoGuiComponent.TRUE_PROCESSED : ProcessNoGuiComponent.FALSE_PROCESSED;
        }
        if (component instanceof DialogMode) {
            return processDialogMode(targetComponent, (DialogMode) component) ? ProcessNoGuiComponent.TRUE_PROCESSED : ProcessNoGuiComponent.FALSE_PROCESSED;
        }
        return ProcessNoGuiComponent.NO_PROCESSED;
    }

    /**
     * Adds a DialogMode only when the root window has none yet; a second one is refused with a
     * notification.
     */
    private boolean processDialogMode(ComponentContainer targetComponent, DialogMode component) {
        RootWindow rootWindow = ModelHelper.findRootWindowNN(targetComponent);
        if (rootWindow == null) {
            showNotification("DialogMode can not be added", "Root window element not found");
            return false;
        }

        if (hasRootComponent(rootWindow, DialogMode.class)) {
            showNotification("DialogMode can not be added", "DialogMode already exists");
            return false;
        }

        // DialogMode is inserted before the first Layout child of the root window; with no such
        // child the index is -1 and the component is appended.
        ComponentContainer root = findRootWindowChild(rootWindow, Layout.class);
        int index = root == null ? -1 : rootWindow.getComponentIndex(root);
        if (index == -1) {
            componentProcessor.add(component, rootWindow);
        } else {
            componentProcessor.add(component, rootWindow, index);
        }
        return true;
    }

    /**
     * Adds component to targetComponent when that already is the section, or else to the root
     * window's section of that class, which is created when missing. The finally block removes a
     * section left empty, so a failed add into a newly created section leaves no empty section
     * behind.
     */
    private boolean processNoGuiComponent(ComponentContainer targetComponent, Component component, Class<?> componentClass) {
        ComponentContainer target;
        if (componentClass.isAssignableFrom(targetComponent.getClass())) {
            target = targetComponent;
        } else {
            target = processChildRootComponent(targetComponent, componentClass);
        }

        try {
            componentProcessor.add(component, target);
        } catch (Exception e) {
            return false;
        } finally {
            if (target.getComponentCount() == 0 && target.getParent() instanceof ComponentContainer) {
                componentProcessor.remove(target, (ComponentContainer) target.getParent(), true);
            }
        }
        return true;
    }

    /**
     * Walks up the parents to the nearest RootWindow, or returns null when the chain ends without
     * one.
     */
    @Nullable
    private RootWindow findRootWindow(ComponentContainer component) {
        HasComponents hasComponents = component;
        while (hasComponents != null && !(hasComponents instanceof RootWindow)) {
            hasComponents = hasComponents.getParent();
        }

        return hasComponents == null ? null : (RootWindow) hasComponents;
    }

    /**
     * Returns the first direct child of the root window that is a container of targetType, or
     * null.
     */
    @Nullable
    private ComponentContainer findRootWindowChild(RootWindow rootWindow, Class<?> targetType) {
        for (Component root : rootWindow.getComponents()) {
            if (root instanceof ComponentContainer && targetType.isAssignableFrom(root.getClass())) {
                return (ComponentContainer) root;
            }
        }
        return null;
    }

    /**
     * Child root component: {@link Data}, {@link DsContext} ...
     */
    @NotNull
    private ComponentContainer processChildRootComponent(ComponentContainer component, Class<?> targetType) {
        // Returns the existing section of targetType, or else creates one at the position set by
        // ORDER_ROOT_COMPONENT_CLASSES.
        RootWindow rootWindow = ModelHelper.findRootWindowNN(component);
        ComponentContainer existComponent = findRootWindowChild(rootWindow, targetType);
        if (existComponent != null) {
            return existComponent;
        }

        /*Find order position for target type*/
        int index = 0;
        // index counts the sections ordered before targetType that are already present, so the new
        // one lands after them; a targetType not in the array counts every present section.
        for (int i = 0; i < ORDER_ROOT_COMPONENT_CLASSES.length; i++) {
            Class<?> clazz = ORDER_ROOT_COMPONENT_CLASSES[i];
            if (targetType.isAssignableFrom(clazz)) {
                break;
            }

            if (hasRootComponent(rootWindow, clazz)) {
                index++;
            }
        }

        // The new empty section is added to the root window at the computed index and returned to
        // receive the component.
        Component nComponent = ComponentInitializer.createNewComponent(targetType, null, null);
        componentProcessor.add(nComponent, rootWindow, index);
        return (ComponentContainer) nComponent;
    }

    /**
     * True when any direct child of the root window is an instance of clazz.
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
     * Dropping onto the container itself appends; otherwise position 0 is used when getItemIdAfter
     * is null, else the spot right after that item in target. For a ScrollBox, target is its
     * internal layout while targetComponent is the box used in the equality check. An item not in
     * target yields -1, so the component goes to index 0.
     */
    private boolean addComponentToOrderedLayout(Tree.TreeTargetDetails targetDetails, ComponentContainer targetComponent,
                                                Object targetItemId, Component component, AbstractOrderedLayout target) {
        try {
            if (targetComponent == targetItemId) {
                componentProcessor.add(component, target);
            } else if (targetDetails.getItemIdAfter() == null) {
                componentProcessor.add(component, target, 0);
            } else {
                int index = target.getComponentIndex((Component) targetDetails.getItemIdAfter());
                componentProcessor.add(component, target, index + 1);
            }
        } catch (Exception e) {
            componentCouldNotBeDroppedThere();
            return false;
        }
        return true;
    }

    /**
     * Chooses the handler by drag source, and drags from any other source are ignored. After a
     * successful drop the tree is told the screen changed, and for a screen that extends another
     * the inheritance state is recomputed against the ancestor model.
     */
    @Override
    public void drop(DragAndDropEvent event) {
        Transferable transferable = event.getTransferable();

        boolean dropSuccess = false;
        if (transferable.getSourceComponent() == tree) {
            dropSuccess = handleInternalDrop(event);
        } else if (transferable.getSourceComponent() instanceof ComponentPaletteContent) {
            dropSuccess = handleDropFromComponentPalette(event);
        }
        if (dropSuccess) {
            tree.screenChanged();
            if (tree.getTools().isScreenExtends()) {
                tree.getInheritanceManager().updateInheritanceState(tree.getTools().getAncestorModel(), tree.getTools().getRootComponent());
            }
        }
    }

    /**
     * Builds the client-side rule that decides where the tree shows a drop as allowed; the
     * handler's own checks still run on drop. A drop passes on empty tree space, or when all of
     * these hold: the target is not the root; the drop is MIDDLE, or above or below an item that
     * takes no children and is not a root child; it is not onto itself; the inheritance,
     * datasource and no-GUI criteria pass; it is not MIDDLE on a GridLayout; it does not come from
     * the WYSIWYG view; and the FormColumn rule holds.
     */
    @Override
    public AcceptCriterion getAcceptCriterion() {

        Tree.TargetItemAllowsChildren allowsChildren = Tree.TargetItemAllowsChildren.get();

        // A single-operand And, equal to the MIDDLE location test alone.
        And middleOfContainer = new And(AbstractSelect.VerticalLocationIs.MIDDLE);
        Not isNotRoot = new Not(tree.getIsRootCriterion());
        Not isNotChildOfRoot = new Not(tree.getIsChildOfRootCriterion());

        Not onComponent = new Not(allowsChildren);
        And besideAComponent = new And(onComponent, isNotChildOfRoot, new Or(AbstractSelect.VerticalLocationIs.BOTTOM, AbstractSelect.VerticalLocationIs.TOP));
        Or inOrOnContainer = new Or(middleOfContainer, besideAComponent);

        Not notOnItself = new Not(ItemSourceIsTarget.get());
        Not itemSourceIsNotWysiwyg = new Not(ItemSourceIsWysiwyg.get());
        Not targetIsNotGridLayout = new Not(new And(TargetIsGridLayout.get(), AbstractSelect.VerticalLocationIs.MIDDLE));
        Not noGuiNotIntoGuiComponent = new Not(NoGuiDraggedComponent.get());

        DatasourceCriterion datasourceCriterion = DatasourceCriterion.getInstance();
        And inheritedItemInContainer = new And(ComponentHierarchyInherited.get());

        // Passes when the dragged item is a FormColumn, the drop is MIDDLE, or the target is not a
        // FormColumn, so only columns may be placed beside columns.
        Or formColumnOnlyBesideFormColumn = new Or(ItemSourceIsFormColumn.get(), AbstractSelect.VerticalLocationIs.MIDDLE, new Not(TargetIsFormColumn.get()));

        Or result = new Or(
                new And(isNotRoot, inOrOnContainer, notOnItself, inheritedItemInContainer, targetIsNotGridLayout, itemSourceIsNotWysiwyg, noGuiNotIntoGuiComponent, datasourceCriterion, formColumnOnlyBesideFormColumn),
                TargetIsEmptyPlaceOnTree.get()
        );

        return new And(result, new AutoScrollOnTree("v-component-hierarchy-panel"));
    }

    /**
     * A null description is shown as an empty string through defaultString.
     */
    private void showNotification(String caption, @Nullable String description) {
        CubaNotificationsManager.showNotification(caption, StringUtils.defaultString(description));
    }

    /**
     * Checks if target component is {@link PopupButton}
     *
     * @param targetComponent target component
     * @param component       dropped component
     * @return true if check passed false otherwise
     */
    private boolean checkPopupButton(Component targetComponent, Component component) {
        // RelatedEntities, though a PopupButton, skips the canContain check.
        if (targetComponent instanceof PopupButton &&
                !(targetComponent instanceof RelatedEntities)) {
            if (!((PopupButton) targetComponent).canContain(component)) {
                showNotification("Element can't be added to PopupButton as it has actions defined or some component already added", null);
                return false;
            }
        }
        return true;
    }
}
