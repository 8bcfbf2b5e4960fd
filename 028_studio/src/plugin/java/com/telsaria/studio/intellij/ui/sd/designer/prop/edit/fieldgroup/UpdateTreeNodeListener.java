/*
 * Property-change listener that tells the tree model the selected node has changed, so its label
 * is redrawn after an id or property edit; the form being edited is always the selected node's.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.fieldgroup;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class UpdateTreeNodeListener implements PropertyChangeListener {

    final FieldGroupEditor editor;

    UpdateTreeNodeListener(FieldGroupEditor editor) {
        this.editor = editor;
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        FieldGroupTree.FieldGroupTreeNode node = editor.tree.getSelectedNode();
        // With nothing selected, there is no node to refresh.
        if (node != null) {
            editor.tree.getModel().nodeChanged(node);
        }
    }
}
