/*
 * Supplies a navigator tree over a project's services and entity listeners, plus its transaction
 * listeners when the project's base group supports them. The roots are item-key descriptors built
 * once in the constructor. Each descriptor's children are computed on demand as its sorted
 * sub-descriptors followed by leaf nodes for its items. Every leaf carries the descriptor it was
 * created under, which getParent returns, so moving upward needs no stored map.
 */
package com.telsaria.studio.ui.rest;

import com.telsaria.studio.ui.serviced.MiddlewareNavigatorContent;
import com.telsaria.studio.backend.project.ProjectGroups;
import com.telsaria.studio.common.model.EntityListener;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Service;
import com.telsaria.studio.common.model.ItemKey;
import com.telsaria.studio.common.model.TransactionListener;
import com.telsaria.studio.ui.BaseTreeContainer;
import com.telsaria.studio.ui.NavigatorItem;
import com.telsaria.studio.ui.tree.ItemKeyDescriptor;
import com.telsaria.studio.ui.tree.ItemKeyDescriptorBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

class ServiceTreeContainer extends BaseTreeContainer {

    final MiddlewareNavigatorContent owner;

    private List<ItemKeyDescriptor<ItemKey>> rootItems;
    /**
     * Decided once from the project's base group; it controls both gathering transaction listeners
     * and showing them as children.
     */
    private boolean baseProjects;

    ServiceTreeContainer(MiddlewareNavigatorContent owner, Project project) {
        this.owner = owner;
        baseProjects = ProjectGroups.supportsTransactionListeners(project.getBaseProjectsGroup());
        List<ItemKey> itemKeys = new ArrayList<>();
        itemKeys.addAll(project.getServices());
        itemKeys.addAll(project.getEntityListeners());
        if (baseProjects) {
            itemKeys.addAll(project.getTransactionListeners());
        }
        // Roots are computed once from this list; rootItemIds returns the same list on every call.
        rootItems = new ItemKeyDescriptorBuilder<ItemKey>(itemKeys, true, true).build();
    }

    @Override
    public Collection<?> getChildren(Object o) {
        if (o instanceof ItemKeyDescriptor) {
            ItemKeyDescriptor<ItemKey> itemKeyDescriptor = (ItemKeyDescriptor<ItemKey>) o;
            // Copied before sorting so the descriptor's own collection is not reordered.
            ArrayList<ItemKeyDescriptor<ItemKey>> itemKeyNodes = new ArrayList<>(itemKeyDescriptor.getChildDescriptors());
            Collections.sort(itemKeyNodes);
            // Child order is fixed: sub-descriptors, then services, entity listeners and
            // transaction listeners, each group in its natural order.
            List<Object> children = new ArrayList<>();
            children.addAll(itemKeyNodes);
            List<Service> services = itemKeyDescriptor.getItems().stream()
                    .filter(item -> item instanceof Service)
                    .map(item -> (Service) item)
                    .sorted()
                    .collect(Collectors.toList());
            for (Service service : services) {
                // A new node is made on every call; BeanNode's equality on bean and descriptor
                // makes nodes from separate calls for the same service compare equal.
                children.add(new BeanNode(service, itemKeyDescriptor));
            }
            List<EntityListener> models = itemKeyDescriptor.getItems().stream()
                    .filter(item -> item instanceof EntityListener)
                    .map(item -> (EntityListener) item)
                    .sorted()
                    .collect(Collectors.toList());
            for (EntityListener model : models) {
                children.add(new ClassNode(model, itemKeyDescriptor));
            }
            // Matches the constructor, which gathers transaction listeners only under the same
            // condition.
            if (baseProjects) {
                List<TransactionListener> listeners = itemKeyDescriptor.getItems().stream()
                        .filter(item -> item instanceof TransactionListener)
                        .map(item -> (TransactionListener) item)
                        .sorted()
                        .collect(Collectors.toList());
                for (TransactionListener listener : listeners) {
                    children.add(new ListenerNode(listener, itemKeyDescriptor));
                }
            }
            return children;
        }
        return Collections.emptyList();
    }

    @Override
    public Object getParent(Object o) {
        if (o instanceof NavigatorItem) {
            // A leaf's parent is the descriptor it was created under in getChildren.
            return ((NavigatorItem) o).getDescriptor();
        }
        if (o instanceof ItemKeyDescriptor) {
            return ((ItemKeyDescriptor) o).getParent();
        }
        return null;
    }

    @Override
    public Collection<?> rootItemIds() {
        return rootItems;
    }

    @Override
    public boolean areChildrenAllowed(Object o) {
        return o instanceof ItemKeyDescriptor;
    }

    @Override
    public boolean isRoot(Object o) {
        // Only top-level descriptors are roots; leaves never are.
        return o instanceof ItemKeyDescriptor && ((ItemKeyDescriptor) o).getParent() == null;
    }

    @Override
    public boolean hasChildren(Object o) {
        // Every descriptor reports children, even one that turns out to have none; leaves report
        // none.
        return o instanceof ItemKeyDescriptor;
    }
}
