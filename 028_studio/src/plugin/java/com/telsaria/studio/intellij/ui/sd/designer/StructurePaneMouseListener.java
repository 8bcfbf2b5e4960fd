/*
 * Opens the hierarchy's context popup for the component under the mouse. The popup check runs on
 * press, release and single clicks because platforms differ in which event reports isPopupTrigger;
 * double clicks never reach it. Clicks outside a row, or on nodes other than ComponentTreeNode,
 * show nothing.
 */
package com.telsaria.studio.intellij.ui.sd.designer;

import com.vaadin.ui.Component;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.tree.TreePath;

class StructurePaneMouseListener extends MouseAdapter {

    final ComponentHierarchy hierarchy;

    StructurePaneMouseListener(ComponentHierarchy hierarchy) {
        this.hierarchy = hierarchy;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() != 2) {
            handlePopup(e);
        }
    }

    @Override
    public void mousePressed(MouseEvent e) {
        handlePopup(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        handlePopup(e);
    }

    private void handlePopup(MouseEvent event) {
        if (!event.isPopupTrigger()) {
            return;
        }
        TreePath path = hierarchy.getPathForLocation(event.getX(), event.getY());
        if (path != null) {
            Object node = path.getLastPathComponent();
            if (node instanceof ComponentTreeNode) {
                Component selectedComponent = ((ComponentTreeNode) node).getComponent();
                hierarchy.actionManager.showPopup(event, selectedComponent);
            }
        }
    }
}
