/*
 * Gives tree entries style names: "package" for package nodes, "service" for services, and
 * "service opened-in-designer" for the service object open in a ServiceDesignPage, matched by
 * reference against owner.currentView; other ids get an empty style.
 */
package com.telsaria.studio.ui.service;

import com.telsaria.studio.ui.serviced.ServiceDesignPage;
import com.telsaria.studio.ui.util.TreeNode;
import com.vaadin.ui.Tree;
import com.vaadin.ui.Tree.ItemStyleGenerator;

class TreeItemStyleGenerator implements ItemStyleGenerator {
	
	final ServicesNavigator owner;
    
    TreeItemStyleGenerator(ServicesNavigator owner) {
		this.owner = owner;
	}

	@Override
	public String getStyle(Tree source, Object itemId) {
        if (itemId instanceof ServiceItem) {
            if (owner.currentView instanceof ServiceDesignPage &&
                    ((ServiceItem) itemId).getService() == ((ServiceDesignPage) owner.currentView).getService()) {
                return "service opened-in-designer";
            }

            return "service";
        } else if (itemId instanceof TreeNode) {
            return "package";
        }
        return "";
	}
    
}
