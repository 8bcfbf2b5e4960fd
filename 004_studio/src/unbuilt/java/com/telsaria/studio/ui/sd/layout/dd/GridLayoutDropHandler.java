/*
 * Handles drops onto cells of an editable grid layout in the designer. The component to place
 * comes from one of four sources: the grid itself (a move), the palette (a new instance), the
 * hierarchy, or another drag-and-drop layout. The last two detach it from its source first. A
 * centre drop, or any drop on an empty grid, puts it in the hovered cell with the alignment it had
 * before. Otherwise only a move within the grid is put back at its old area. The accept criterion
 * lets centre drops over empty cells or placeholders through, plus any move.
 */
package com.telsaria.studio.ui.sd.layout.dd;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.ComponentHierarchy;
import com.telsaria.studio.ui.sd.layout.ComponentInitializer;
import com.telsaria.studio.ui.sd.layout.ComponentPaletteContent;
import com.telsaria.studio.ui.sd.layout.ScreenLayoutDesigner;
import com.telsaria.studio.ui.sd.layout.components.AddonComponentIcon;
import com.telsaria.studio.ui.sd.layout.components.ComponentIcon;
import com.telsaria.studio.ui.sd.layout.components.LayoutPlaceHolder;
import com.telsaria.studio.ui.sd.layout.layouts.EditableGridLayout;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.DropHandler;
import com.vaadin.event.dd.acceptcriteria.AcceptCriterion;
import com.vaadin.event.dd.acceptcriteria.And;
import com.vaadin.event.dd.acceptcriteria.Or;
import com.vaadin.event.dd.acceptcriteria.TargetDetailIs;
import com.vaadin.shared.ui.dd.HorizontalDropLocation;
import com.vaadin.shared.ui.dd.VerticalDropLocation;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Layout;

import fi.jasoft.dragdroplayouts.DDGridLayout;
import fi.jasoft.dragdroplayouts.events.LayoutBoundTransferable;

public class GridLayoutDropHandler implements DropHandler {
    @Override
    public void drop(DragAndDropEvent event) {
        // Both casts assume the handler is attached to an EditableGridLayout reporting grid target
        // details.
        final DDGridLayout.GridLayoutTargetDetails targetDetails = (DDGridLayout.GridLayoutTargetDetails)event.getTargetDetails();
        final EditableGridLayout target = (EditableGridLayout)targetDetails.getTarget();

        final Component sourceComponent = event.getTransferable().getSourceComponent();
        final int overRow = targetDetails.getOverRow();
        final int overColumn = targetDetails.getOverColumn();
        final HorizontalDropLocation ldrop = targetDetails.getHorizontalDropLocation();
        final VerticalDropLocation vdrop = targetDetails.getVerticalDropLocation();

        Component toInsert = null;
        // Replaced by the component's alignment in its previous layout when that layout reports
        // one.
        Alignment alignment = Alignment.TOP_LEFT;
        // Set only for moves inside this grid; restoreComponent uses it to put the component back
        // where it was.
        GridLayout.Area oldArea = null;

        // A centre drop on a cell holding a real component other than the moved one is refused
        // before the component leaves its source. A placeholder may be replaced.
        Component overComponent = target.getComponent(overColumn, overRow);
        // The exception for the moved component itself lets a component be dropped back on its own
        // cell.
        if (overComponent != null
                && !(overComponent instanceof LayoutPlaceHolder)
                && !(event.getTransferable() instanceof LayoutBoundTransferable
                        && ((LayoutBoundTransferable) event.getTransferable()).getComponent() == overComponent)
                && vdrop == VerticalDropLocation.MIDDLE && ldrop == HorizontalDropLocation.CENTER) {
            App.showGlobalTrayMessage("Layout error", "Could not drop that item there");
            return;
        }

        if (target == sourceComponent) {
            toInsert = ((LayoutBoundTransferable)event.getTransferable()).getComponent();
            // Alignment and area are read before removal, while the grid still knows the
            // component.
            alignment = target.getComponentAlignment(toInsert);
            oldArea = target.getComponentArea(toInsert);
            target.removeComponent(toInsert);
        } else if (sourceComponent instanceof ComponentPaletteContent) {
            final ComponentIcon ci = (ComponentIcon) event.getTransferable().getData("component");
            if (ci instanceof AddonComponentIcon) {
                toInsert = ComponentInitializer.initializeAddon(((AddonComponentIcon)ci).getClassName());
            } else {
                toInsert = ComponentInitializer.initializeComponent(ci.getComponentClass());
            }
        } else if (sourceComponent instanceof ComponentHierarchy) {
            // The hierarchy passes the dragged component as the "itemId" data.
            toInsert = (Component) event.getTransferable().getData("itemId");

            if (toInsert == target)
                return;

            // not within if
            Component parent = target.getParent();
            while (parent != null) {
                if (parent == toInsert) {
                    return;
                }

                parent = parent.getParent();
            }

            // Detached from the source before being placed in the grid.
            if (sourceComponent instanceof ComponentContainer) {
                ((ComponentContainer)sourceComponent).removeComponent(toInsert);
            }
        } else if (event.getTransferable() instanceof LayoutBoundTransferable) {
            toInsert = ((LayoutBoundTransferable) event.getTransferable()).getComponent();

            if (toInsert == target)
                return;

            // not within if
            Component parent = target.getParent();
            while (parent != null) {
                if (parent == toInsert) {
                    return;
                }

                parent = parent.getParent();
            }
            if (sourceComponent instanceof ComponentContainer) {
                ComponentContainer container = (ComponentContainer)sourceComponent;
                // Keeps the component's alignment from its old layout when that layout supports
                // alignments.
                if (container instanceof Layout.AlignmentHandler) {
                    alignment = ((Layout.AlignmentHandler) container).getComponentAlignment(toInsert);
                }
                container.removeComponent(toInsert);
            }
        } else {
            // Drags from any other kind of source are refused with a tray message.
            App.showGlobalTrayMessage("Layout error", "Could not drop that item there");
            return;
        }

        // Guards against an initializer that produced no component.
        if (toInsert == null)
            return;

        // An empty grid takes the component at the hovered cell, whatever the drop location.
        if (!target.iterator().hasNext()) {
            target.addComponent(toInsert, overColumn, overRow);
            target.setComponentAlignment(toInsert, alignment);
            ScreenLayoutDesigner.getCurrent(toInsert).getEditorTools().setActiveComponent(toInsert);
            return;
        }
        if (vdrop == VerticalDropLocation.MIDDLE && ldrop == HorizontalDropLocation.CENTER) {
            target.addComponent(toInsert, overColumn, overRow);
            target.setComponentAlignment(toInsert, alignment);
            ScreenLayoutDesigner.getCurrent(toInsert).getEditorTools().setActiveComponent(toInsert);
        } else {
            // An off-centre drop is not placed in a cell; oldArea is null for every source but
            // this grid, so the call then adds nothing.
            restoreComponent(target, toInsert, oldArea, alignment);
        }
    }

    /**
     * Re-adds component over its previous span, from column1/row1 to column2/row2, with the given
     * alignment; a null area leaves the grid unchanged.
     */
    private static void restoreComponent(EditableGridLayout target, Component component, GridLayout.Area area,
            Alignment alignment) {
        if (area != null) {
            target.addComponent(component, area.getColumn1(), area.getRow1(), area.getColumn2(), area.getRow2());
            target.setComponentAlignment(component, alignment);
        }
    }

    @Override
    public AcceptCriterion getAcceptCriterion() {
        // Accepts a centre-and-middle drop over an empty cell or a placeholder widget, or any drop
        // whose "isMove" detail is true.
        TargetDetailIs overEmptyLayout = new TargetDetailIs("overEmpty", true);
        TargetDetailIs overPlaceholder = new TargetDetailIs("overClass", "com.telsaria.studio.ui.client.placeholder.LayoutPlaceHolderWidget");
        TargetDetailIs horizontalOk = new TargetDetailIs("hdetail", HorizontalDropLocation.CENTER.toString());
        TargetDetailIs verticalOk = new TargetDetailIs("vdetail", VerticalDropLocation.MIDDLE.toString());
        And commonOkCriterion = new And(horizontalOk, verticalOk);
        And toPlaceholder = new And(commonOkCriterion, overPlaceholder);
        And toEmptyCell = new And(commonOkCriterion, overEmptyLayout);
        TargetDetailIs moved = new TargetDetailIs("isMove", true);

        return new Or(toPlaceholder, toEmptyCell, moved);
    }
}
