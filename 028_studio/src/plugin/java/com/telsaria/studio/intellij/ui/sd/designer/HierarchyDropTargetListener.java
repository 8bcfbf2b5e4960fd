/*
 * Turns the drag location over the component hierarchy tree into an insertion-point highlight
 * while something is dragged onto it. Each drag move or change of drop action recomputes a row and
 * column from the tree row nearest the cursor and passes them to the hierarchy's
 * markInsertionPoint. Leaving the tree or dropping clears the highlight. The listener only
 * highlights: the drop is accepted or rejected by the superclass or other code.
 */
package com.telsaria.studio.intellij.ui.sd.designer;

import com.telsaria.studio.ui.sd.layout.gui.BlackBox;
import com.telsaria.studio.ui.sd.layout.gui.SelectiveContainer;
import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;

import javax.swing.tree.TreePath;

import org.jetbrains.annotations.Nullable;

public class HierarchyDropTargetListener extends DropTargetAdapter {

    private ComponentHierarchy componentHierarchy;

    HierarchyDropTargetListener(ComponentHierarchy componentHierarchy) {
        this.componentHierarchy = componentHierarchy;
    }

    @Override
    public void dragOver(DropTargetDragEvent dtde) {
        super.dragOver(dtde);
        // Recomputed on every drag move, so the highlight follows the cursor row by row.
        updateHighlighting(dtde.getLocation());
    }

    @Override
    public void dropActionChanged(DropTargetDragEvent dtde) {
        super.dropActionChanged(dtde);
        updateHighlighting(dtde.getLocation());
    }

    @Override
    public void dragExit(DropTargetEvent dte) {
        // The highlight is cleared when the drag leaves the tree, so no marker is left behind.
        componentHierarchy.clearInsertionPoint();
    }

    @Override
    public void drop(DropTargetDropEvent dtde) {
        // The drop itself is not handled here; this only removes the highlight.
        componentHierarchy.clearInsertionPoint();
    }

    /**
     * Computes insertion row and column for the specified point.
     * Updates tree cell highlighting.
     *
     * @param loc drop target location
     */
    private void updateHighlighting(@Nullable Point loc) {
        // A missing location cannot be mapped to a row, so any current highlight is removed.
        if (loc == null) {
            componentHierarchy.clearInsertionPoint();
            return;
        }

        // determine the closest path
        TreePath closestPath = componentHierarchy.getClosestPathForLocation(loc.x, loc.y);
        // no path near the point
        if (closestPath == null) {
            componentHierarchy.clearInsertionPoint();
            return;
        }

        Rectangle pathBounds = componentHierarchy.getPathBounds(closestPath);

        // The nearest path can lie above or below the cursor; the highlight goes on that row only
        // when the cursor's y falls inside its bounds, e.g. bounds y=40, height=20 match y 40 to
        // 59.
        if (pathBounds != null
                && pathBounds.y <= loc.y && loc.y < pathBounds.y + pathBounds.height) {

            Object closestNode = closestPath.getLastPathComponent();
            if (closestNode instanceof ComponentTreeNode) {
                Component component = ((ComponentTreeNode) closestNode).getComponent();

                int row = componentHierarchy.getRowForPath(closestPath);
                int column = 0;
                // Column 1 is chosen for components that hold children, except BlackBox, and for a
                // SelectiveContainer only when canContain accepts; every other component gets
                // column 0.
                if (component instanceof HasComponents && !(component instanceof BlackBox)) {
                    boolean isContainer = true;

                    if (component instanceof SelectiveContainer) {
                        isContainer = ((SelectiveContainer) component).canContain(component);
                    }

                    if (isContainer) {
                        column = 1;
                    }
                }
                componentHierarchy.markInsertionPoint(row, column);
            }
        } else {
            // A cursor outside the nearest row's bounds, or with no bounds, falls back to row 0,
            // column 1.
            componentHierarchy.markInsertionPoint(0, 1);
        }
    }
}
