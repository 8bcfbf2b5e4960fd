/*
 * Supplies the navigator tree of services, entity listeners and, for base-projects groups only,
 * transaction listeners. The constructor groups these models into ItemContent roots with
 * TreeBuilder. getChildren expands a content into its sorted sub-contents followed by node objects
 * for its models, and getParent walks back from a node to its target and from a content to its
 * parent content. Only contents can have children, and node objects are always leaves.
 */
package com.telsaria.studio.ui.servicedesign;

import com.telsaria.studio.backend.project.ProjectGroupUtils;
import com.telsaria.studio.common.model.EntityListener;
import com.telsaria.studio.common.model.ItemModel;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Service;
import com.telsaria.studio.common.model.TransactionListener;
import com.telsaria.studio.ui.AbstractTreeProvider;
import com.telsaria.studio.ui.NavigatorItem;
import com.telsaria.studio.ui.tree.ItemContent;
import com.telsaria.studio.ui.tree.TreeBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

class ServiceTreeContainer extends AbstractTreeProvider {
    final MiddlewareNavigatorContent view;
    /**
     * Built once in the constructor and never reassigned.
     */
    private List<ItemContent<ItemModel>> rootItems;
    /**
     * Decided once at construction; it controls whether transaction listeners enter both the tree
     * build and getChildren.
     */
    private boolean baseProject;

    ServiceTreeContainer(MiddlewareNavigatorContent view, Project project) {
        this.view = view;
        baseProject = ProjectGroupUtils.isBaseProjectsGroup(project.getBaseProjectsGroup());
        List<ItemModel> list = new ArrayList<>();
        list.addAll(project.getServices());
        list.addAll(project.getEntityListeners());
        if (baseProject) {
            list.addAll(project.getTransactionListeners());
        }
        rootItems = new TreeBuilder<>(list, true, true).build();
    }

    @Override
    public Collection<?> getChildren(Object itemId) {
        if (itemId instanceof ItemContent) {
            ItemContent content = (ItemContent) itemId;
            ArrayList sorted = new ArrayList<>(content.getItems());
            Collections.sort(sorted);

            List<Object> children = new ArrayList<>(sorted);
            for (Service service : (List<Service>) content.getModels().stream()
                    .filter(item -> item instanceof Service)
                    .map(item -> ((Service) item))
                    .sorted()
                    .collect(Collectors.toList())) {
                children.add(new ServiceNode(service, content));
            }
            for (EntityListener listener : (List<EntityListener>) content.getModels().stream()
                    .filter(item -> item instanceof EntityListener)
                    .map(item -> ((EntityListener) item))
                    .sorted()
                    .collect(Collectors.toList())) {
                children.add(new EntityListenerItem(listener, content));
            }
            if (baseProject) {
                for (TransactionListener listener : (List<TransactionListener>) content.getModels().stream()
                        .filter(item -> item instanceof TransactionListener)
                        .map(item -> ((TransactionListener) item))
                        .sorted()
                        .collect(Collectors.toList())) {
                    children.add(new TransactionListenerNode(listener, content));
                }
            }
            return children;
        }
        return Collections.emptyList();
    }

    public Object getParent(Object itemId) {
        if (itemId instanceof NavigatorItem) return ((NavigatorItem) itemId).getTarget();
        if (itemId instanceof ItemContent) return ((ItemContent) itemId).getParentContent();
        return null;
    }

    @Override
    public Collection<?> rootItemIds() {
        return rootItems;
    }

    public boolean areChildrenAllowed(Object itemId) {
        // True for every content, even one with no items or models.
        return itemId instanceof ItemContent;
    }

    public boolean isRoot(Object itemId) {
        // A root is a content with no parent content.
        return itemId instanceof ItemContent && ((ItemContent) itemId).getParentContent() == null;
    }

    @Override
    public boolean hasChildren(Object itemId) {
        // Like areChildrenAllowed, true for every content, even an empty one.
        return itemId instanceof ItemContent;
    }
}
