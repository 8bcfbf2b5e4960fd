package com.telsaria.studio.ui.client.componenthierarchy;

import com.telsaria.studio.ui.sd.layout.ComponentHierarchy;
import com.vaadin.client.ApplicationConnection;
import com.vaadin.client.UIDL;
import com.vaadin.client.ValueMap;
import com.vaadin.client.ui.VTree;
import com.vaadin.client.ui.tree.TreeConnector;
import com.vaadin.shared.ui.Connect;

/**
 * Client side of the designer's hierarchy: a tree, whose light paint (doNotRepaint, sent when the canvas selects a
 * component or a component's id changes) carries only the selected item's key (selectedId) and new item captions
 * (updateItemCaptions), which are applied to the nodes already shown.
 */
@Connect(ComponentHierarchy.class)
public class ComponentHierarchyConnector extends TreeConnector {

    @Override
    public void updateFromUIDL(UIDL uidl, ApplicationConnection client) {
        if (!uidl.hasAttribute("doNotRepaint")) {
            super.updateFromUIDL(uidl, client);
            return;
        }
        VTree tree = getWidget();
        if (uidl.hasAttribute("selectedId")) {
            tree.deselectAll();
            VTree.TreeNode node = tree.getNodeByKey(uidl.getStringAttribute("selectedId"));
            if (node != null) {
                node.setSelected(true);
                tree.selectedIds.add(node.key);
            }
        }
        if (uidl.hasAttribute("updateItemCaptions")) {
            ValueMap captions = uidl.getMapAttribute("updateItemCaptions");
            for (String key : captions.getKeySet()) {
                VTree.TreeNode node = tree.getNodeByKey(key);
                if (node != null) {
                    node.setText(captions.getString(key));
                }
            }
        }
    }
}
