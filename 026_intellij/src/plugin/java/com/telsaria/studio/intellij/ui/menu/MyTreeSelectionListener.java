/*
 * Pushes every tree selection change into the editor's item edit panel. It passes the selected
 * node only when that node is not inherited, and null otherwise, so inherited items are never
 * offered for editing.
 */
package com.telsaria.studio.intellij.ui.menu;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

class MyTreeSelectionListener implements TreeSelectionListener {

    final MenuConfigEditor editor;

    MyTreeSelectionListener(MenuConfigEditor editor) {
        this.editor = editor;
    }

    @Override
    public void valueChanged(TreeSelectionEvent e) {
        MenuTreeNode selectedNode = editor.getSelectedNode();
        editor.menuItemEditPanel.activate(editor.menuTreeModel,
                selectedNode != null && !selectedNode.isInherited() ? selectedNode : null);
    }
}
