/*
 * Gives each tree item a style name chosen by its node type, and adds opened-in-designer when the
 * node's item is the one being edited in the owning tree's active editor.
 */
package com.telsaria.studio.ui.tree;

import com.telsaria.studio.ui.listener.ListenerEditor;
import com.telsaria.studio.ui.nodes.PackageNode;
import com.telsaria.studio.ui.service.ServiceEditor;
import com.vaadin.ui.Tree;

class DesignerTreeStyleGenerator implements Tree.ItemStyleGenerator {
    final DesignerTree owner;

    DesignerTreeStyleGenerator(DesignerTree designerTree) {
        this.owner = designerTree;
    }

    @Override
    public String getStyle(Tree tree, Object o) {
        if (o instanceof ServiceNode) {
            // An identity comparison: the node must hold the same item object as the editor, not
            // just an equal one.
            if (owner.activeEditor instanceof ServiceDesigner &&
                    ((ServiceNode) o).getItem() == ((ServiceDesigner) owner.activeEditor).getEditedItem()) {
                return "service opened-in-designer";
            }
            return "service";
        }
        if (o instanceof ListenerNode) {
            if (owner.activeEditor instanceof ListenerEditor &&
                    ((ListenerNode) o).getItem() == ((ListenerEditor) owner.activeEditor).getEditedItem()) {
                return "listener opened-in-designer";
            }
            return "listener";
        }
        // Service listener nodes are checked against a ServiceEditor rather than a ListenerEditor,
        // but they get the same listener styles.
        if (o instanceof ServiceListenerNode) {
            if (owner.activeEditor instanceof ServiceEditor &&
                    ((ServiceListenerNode) o).getItem() == ((ServiceEditor) owner.activeEditor).getEditedItem()) {
                return "listener opened-in-designer";
            }
            return "listener";
        }
        if (o instanceof PackageNode) {
            return "package";
        }
        // Any other item gets an empty style string.
        return "";
    }
}
