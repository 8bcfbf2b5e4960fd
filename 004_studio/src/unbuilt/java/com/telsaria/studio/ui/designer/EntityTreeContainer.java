/*
 * Read-only hierarchical container that feeds the entity tree with four kinds of item: package
 * TreeNodes, entity MetaClassHolders, messages PathHolders and view ViewHolders. Package nodes are
 * built once in the constructor. Children are computed fresh on every request from the node kind,
 * and getParent mirrors that structure. hasChildren and areChildrenAllowed share the same
 * expansion rules. getItemIds and containsId walk the whole tree from the roots. Property and
 * mutation methods do no work: they return null, false or zero, or throw.
 */
package com.telsaria.studio.ui.designer;

import com.google.common.base.Strings;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ViewDescriptor;
import com.telsaria.studio.ui.util.TreeBuilder;
import com.telsaria.studio.ui.util.TreeNode;
import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItem;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class EntityTreeContainer implements Container.Hierarchical {

    /**
     * Top-level package nodes produced by TreeBuilder; returned as they are by rootItemIds.
     */
    private List<TreeNode<Entity>> rootItems = new ArrayList<>();

    /**
     * Each entity's view list keyed by fqn; if two entities share an fqn, put keeps the later
     * one's views.
     */
    private Map<String, List<ViewDescriptor>> viewsByEntityFqn = new HashMap<>();

    EntityTreeContainer(Project project) {
        List<Entity> entities = new ArrayList<>(project.getEntities());
        for (Entity entity : entities) {
            viewsByEntityFqn.put(entity.getFqn(), entity.getViews());
        }
        rootItems = new TreeBuilder<Entity>(entities, true, true).getRoots();
    }

    /**
     * A package node yields its sorted subpackages, then its sorted entities wrapped in
     * MetaClassHolder, then at most one PathHolder. An entity yields its top-level views, a view
     * yields the views that extend it, and any other item yields nothing.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Collection<?> getChildren(Object itemId) {
        if (itemId instanceof TreeNode) {
            TreeNode parent = (TreeNode) itemId;
            ArrayList<TreeNode<Entity>> nodes = new ArrayList<>(parent.getChildren());
            Collections.sort(nodes);
            ArrayList<Entity> items = new ArrayList<>(parent.getItems());
            Collections.sort(items);
            List<Object> children = new ArrayList<>(nodes);
            for (Entity entity : items) {
                children.add(new MetaClassHolder(entity, parent));
            }
            // The path lookup runs only when the package holds at least one entity, and it uses
            // the first sorted entity's module together with the package's full name.
            if (!items.isEmpty()) {
                Path path = Messages.findPath(items.get(0).getModule(), parent.getFullName());
                if (path != null) {
                    children.add(new PathHolder(path, parent));
                }
            }
            return children;
        }

        if (itemId instanceof MetaClassHolder) {
            Entity metaClass = ((MetaClassHolder) itemId).getMetaClass();
            List<ViewDescriptor> views = viewsByEntityFqn.get(metaClass.getFqn());
            // An entity whose fqn is absent from the map gets no view children.
            if (views == null) {
                return Collections.emptyList();
            }
            List<ViewHolder> children = new ArrayList<>();
            for (ViewDescriptor viewDescriptor : views) {
                // _local and _minimal are never listed. A view is top level when it has no parent,
                // extends _local or _minimal, names a parent the entity does not have, or names
                // itself; for example, browse extending _local appears here, while edit extending
                // browse appears under browse instead.
                if (!"_local".equals(viewDescriptor.getName())
                        && !"_minimal".equals(viewDescriptor.getName())
                        && (Strings.isNullOrEmpty(viewDescriptor.getParentName())
                        || "_local".equals(viewDescriptor.getParentName())
                        || "_minimal".equals(viewDescriptor.getParentName())
                        || metaClass.findView(viewDescriptor.getParentName()) == null
                        || viewDescriptor.getName().equals(viewDescriptor.getParentName())
                )
                        ) {
                    // A null parent view marks this holder as top level, so getParent returns the
                    // entity holder for it.
                    children.add(new ViewHolder(viewDescriptor, (MetaClassHolder) itemId, null));
                }
            }
            return children;
        }

        if (itemId instanceof ViewHolder) {
            ViewDescriptor viewDescriptor = ((ViewHolder) itemId).getView();
            List<ViewHolder> children = new ArrayList<>();
            for (ViewDescriptor descriptor : findChildViews(viewDescriptor)) {
                children.add(new ViewHolder(descriptor, ((ViewHolder) itemId).getMetaClassHolder(), ((ViewHolder) itemId)));
            }
            return children;
        }

        return Collections.emptyList();
    }

    @Override
    public Object getParent(Object o) {
        if (o instanceof TreeNode) {
            return ((TreeNode) o).getParent();
        }

        if (o instanceof MetaClassHolder) {
            return ((MetaClassHolder) o).getHolder();
        }

        if (o instanceof PathHolder) {
            return ((PathHolder) o).getParentNode();
        }

        if (o instanceof ViewHolder) {
            if (((ViewHolder) o).getParentView() != null) {
                return ((ViewHolder) o).getParentView();
            } else {
                return ((ViewHolder) o).getMetaClassHolder();
            }
        }

        return null;
    }

    @Override
    public Collection<?> rootItemIds() {
        return rootItems;
    }

    /**
     * Structure is fixed by the project model; setParent and setChildrenAllowed throw, and the add
     * and remove methods return null or false without changing anything.
     */
    @Override
    public boolean setParent(Object o, Object o1) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    /**
     * An entity can expand only when it has more than two views; with views _local and _minimal
     * the count is 2, so no expander appears. Path holders never expand.
     */
    @Override
    public boolean areChildrenAllowed(Object itemId) {
        if (itemId instanceof MetaClassHolder && ((MetaClassHolder) itemId).getMetaClass().getViews().size() > 2) {
            return true;
        }

        if (itemId instanceof ViewHolder && !findChildViews(((ViewHolder) itemId).getView()).isEmpty()) {
            return true;
        }

        if (itemId instanceof TreeNode) {
            return true;
        }

        return false;
    }

    /**
     * Direct children only: views of the same entity whose parent name equals this view's name,
     * excluding a view that names itself as its parent.
     */
    private Collection<ViewDescriptor> findChildViews(ViewDescriptor viewDescriptor) {
        Entity entity = viewDescriptor.getEntity();
        List<ViewDescriptor> children = new ArrayList<>();
        for (ViewDescriptor view : entity.getViews()) {
            if (viewDescriptor.getName().equals(view.getParentName())
                    && !viewDescriptor.getName().equals(view.getName())
            ) {
                children.add(view);
            }
        }
        return children;
    }

    @Override
    public boolean setChildrenAllowed(Object o, boolean b) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isRoot(Object o) {
        // Only package nodes without a parent are roots, which matches the contents of rootItems.
        return o instanceof TreeNode && ((TreeNode) o).getParent() == null;
    }

    @Override
    public boolean hasChildren(Object itemId) {
        return itemId instanceof MetaClassHolder && ((MetaClassHolder) itemId).getMetaClass().getViews().size() > 2
                || itemId instanceof ViewHolder && !findChildViews(((ViewHolder) itemId).getView()).isEmpty()
                || itemId instanceof TreeNode;
    }

    @Override
    public Item getItem(Object itemId) {
        // Wraps the id itself in a new BeanItem on each call, so the tree reads the holder's bean
        // properties.
        return itemId == null ? null : new BeanItem(itemId);
    }

    @Override
    public Collection<?> getContainerPropertyIds() {
        return null;
    }

    /**
     * Rebuilds the full id set by walking from the roots and recomputing children each time;
     * containsId depends on this, so its cost grows with the size of the tree.
     */
    @Override
    public Collection<?> getItemIds() {
        Set<Object> itemIds = new HashSet<>();
        for (Object rootItemId : rootItemIds()) {
            collectItemIds(rootItemId, itemIds);
        }
        return itemIds;
    }

    private void collectItemIds(Object itemId, Set<Object> itemIds) {
        itemIds.add(itemId);

        if (hasChildren(itemId)) {
            for (Object childItemId : getChildren(itemId)) {
                collectItemIds(childItemId, itemIds);
            }
        }
    }

    @Override
    public Property getContainerProperty(Object itemId, Object propertyId) {
        return null;
    }

    @Override
    public Class<?> getType(Object propertyId) {
        return null;
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public boolean containsId(Object itemId) {
        return getItemIds().contains(itemId);
    }

    @Override
    public Item addItem(Object itemId) throws UnsupportedOperationException {
        return null;
    }

    @Override
    public Object addItem() throws UnsupportedOperationException {
        return null;
    }

    @Override
    public boolean removeItem(Object itemId) throws UnsupportedOperationException {
        return false;
    }

    @Override
    public boolean addContainerProperty(Object propertyId, Class<?> type, Object defaultValue) throws UnsupportedOperationException {
        return false;
    }

    @Override
    public boolean removeContainerProperty(Object propertyId) throws UnsupportedOperationException {
        return false;
    }

    @Override
    public boolean removeAllItems() throws UnsupportedOperationException {
        return false;
    }
}
