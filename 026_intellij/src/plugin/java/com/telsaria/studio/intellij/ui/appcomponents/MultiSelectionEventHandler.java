/*
 * Keeps the selected cells of an add-ons panel and drives selection from mouse and keys. connect
 * must be given the panel before any event that reads its cells. addAll attaches the shared mouse
 * and key listeners to a cell and to every component inside it, so a click on a child counts too.
 * mySelection is ordered: its first element anchors Shift ranges and handles keys and popup menus
 * for the whole selection, and its last is where Up and Down move from.
 */
package com.telsaria.studio.intellij.ui.appcomponents;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.DefaultActionGroup;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Selects the list cells of an add-ons panel: a click selects a cell (with Ctrl or Cmd it is added
 * to or taken from the selection, with Shift the range up to it is selected), Up and Down move the
 * selection, other keys go to the selected cells, and a right click shows their popup menu.
 */
public class MultiSelectionEventHandler extends EventHandler {
    /**
     * Set by connect; the listeners and initialSelection read its cells, so it must be set before
     * they run.
     */
    private AppComponentsPanel myPanel;
    /**
     * Cells in the order they were selected, not panel order; each cell's look is kept in step
     * through setSelection calls.
     */
    private final List<AppComponentCell> mySelection = new ArrayList<>();

    private final MouseAdapter myMouseListener = new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent e) {
            // Events come from whichever child was clicked, so the cell is found by walking up the
            // parents; clicks outside any cell are ignored.
            AppComponentCell cell = getCell(e.getComponent());
            if (cell == null) {
                return;
            }
            if (SwingUtilities.isRightMouseButton(e)) {
                // A right click inside an existing selection keeps it, so the menu covers every
                // selected cell; otherwise only this cell is selected.
                if (!mySelection.contains(cell)) {
                    select(cell);
                }
                showPopup(cell, e);
            } else if (e.isControlDown() || e.isMetaDown()) {
                // Ctrl or Cmd toggles this cell and leaves the others; remove returning true means
                // the cell was selected.
                if (mySelection.remove(cell)) {
                    cell.setSelection(SelectionType.NONE, false);
                } else {
                    mySelection.add(cell);
                    cell.setSelection(SelectionType.SELECTION, false);
                }
            } else if (e.isShiftDown() && !mySelection.isEmpty()) {
                // Shift selects the inclusive range between the anchor and this cell in panel
                // order, e.g. anchor at index 5 and a click at 2 selects 2, 3, 4 and 5. The
                // selection is rebuilt in panel order, so the lowest cell becomes the new anchor.
                List<AppComponentCell> cells = myPanel.getCells();
                int from = cells.indexOf(mySelection.get(0));
                int to = cells.indexOf(cell);
                clearSelection();
                for (int i = Math.min(from, to); i <= Math.max(from, to); i++) {
                    // indexOf gives -1 for a cell no longer in the panel; skipping negative
                    // indices then selects from the first cell up to the other end, e.g. from -1
                    // to 3 selects 0 through 3.
                    if (i >= 0) {
                        mySelection.add(cells.get(i));
                        cells.get(i).setSelection(SelectionType.SELECTION, false);
                    }
                }
            } else {
                select(cell);
            }
        }
    };

    private final KeyAdapter myKeyListener = new KeyAdapter() {
        @Override
        public void keyPressed(KeyEvent e) {
            if (mySelection.isEmpty()) {
                return;
            }
            int code = e.getKeyCode();
            if (code == KeyEvent.VK_UP || code == KeyEvent.VK_DOWN) {
                List<AppComponentCell> cells = myPanel.getCells();
                // Moves from the most recently added cell, e.g. last selected at index 4 with Up
                // selects index 3 alone. If that cell is gone, indexOf gives -1, so Down selects
                // index 0 and Up does nothing.
                int index = cells.indexOf(mySelection.get(mySelection.size() - 1)) + (code == KeyEvent.VK_UP ? -1 : 1);
                if (index >= 0 && index < cells.size()) {
                    select(cells.get(index));
                }
            } else {
                // Other keys go to the first selected cell with a copy of the selection, so later
                // changes to mySelection do not alter the list it received.
                mySelection.get(0).handleKeyAction(code, new ArrayList<>(mySelection));
            }
        }
    };

    @Override
    void connect(AppComponentsPanel panel) {
        myPanel = panel;
    }

    @Override
    void removeCell(AppComponentCell cell) {
        // Drops a cell that leaves the panel, so it is no longer selected or sent keys; its
        // selection look is not reset here.
        mySelection.remove(cell);
    }

    @Override
    void addAll(Component component) {
        component.addMouseListener(myMouseListener);
        component.addKeyListener(myKeyListener);
        // Recurses so that every nested child forwards its mouse and key events.
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                addAll(child);
            }
        }
    }

    @Override
    void setSelection(AppComponentCell cell) {
        select(cell);
    }

    @Override
    void initialSelection() {
        List<AppComponentCell> cells = myPanel.getCells();
        if (!cells.isEmpty()) {
            select(cells.get(0));
        }
    }

    @Override
    void clear() {
        // Forgets the selection without resetting the cells' selection state, unlike
        // clearSelection.
        mySelection.clear();
    }

    private void select(AppComponentCell cell) {
        clearSelection();
        mySelection.add(cell);
        // Only this single-cell path passes true; the toggle and range paths pass false.
        cell.setSelection(SelectionType.SELECTION, true);
    }

    private void clearSelection() {
        for (AppComponentCell selected : mySelection) {
            selected.setSelection(SelectionType.NONE, false);
        }
        mySelection.clear();
    }

    private void showPopup(AppComponentCell cell, MouseEvent e) {
        DefaultActionGroup group = new DefaultActionGroup();
        cell.createPopupMenu(group, new ArrayList<>(mySelection));
        // No menu appears when the cell adds no actions for this selection.
        if (group.getChildren(null).length > 0) {
            ActionManager.getInstance().createActionPopupMenu("AppComponents", group)
                    .getComponent().show(e.getComponent(), e.getX(), e.getY());
        }
    }

    private static AppComponentCell getCell(Component component) {
        // Returns null when no ancestor is a cell, including for a null start.
        while (component != null && !(component instanceof AppComponentCell)) {
            component = component.getParent();
        }
        return (AppComponentCell) component;
    }
}
