/*
 * Supplies the hierarchy for the entity tree. Packages sit at the root and hold entities, editable
 * enums and a messages node; views hang under entities, and a view that extends another view is
 * nested under it. The constructor builds the package tree once and records each entity's views by
 * fully qualified name. getChildren creates fresh node objects on every call, which is why the
 * node classes compare by content. getParent, areChildrenAllowed and hasChildren answer from the
 * same node types, and findChildViews serves both nesting and the child checks.
 */
package com.telsaria.studio.ui.entitytree;

import com.google.common.base.Strings;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.EnumType;
import com.telsaria.studio.common.model.ModelElement;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.ui.BaseTreeContainer;
import com.telsaria.studio.ui.TreeNode;
import com.telsaria.studio.ui.tree.PackageNode;
import com.telsaria.studio.ui.tree.PackageTreeBuilder;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

class EntityTreeContentProvider extends BaseTreeContainer {
    /**
     * Holds the root package nodes, replaced in the constructor by the builder's output.
     */
    private List<PackageNode<ModelElement>> rootItems = new ArrayList<>();
    /**
     * Filled once in the constructor and read by getChildren. findChildViews and the child checks
     * call entity.getViews() directly instead.
     */
    private Map<String, List<View>> viewsByFqn = new HashMap<>();

    EntityTreeContentProvider(Project project) {
        List<Entity> entities = new ArrayList<>(project.getEntities());
        entities.forEach(entity -> viewsByFqn.put(entity.getFqn(), entity.getViews()));

        // Only enums with editing support appear in the tree; the rest are dropped before the
        // packages are built.
        List<EnumType> enums = project.getEnums().stream()
                .filter(EnumType::isEditingSupport)
                .collect(Collectors.toList());

        List<ModelElement> elements = new ArrayList<>(entities);
        elements.addAll(enums);

        PackageTreeBuilder<ModelElement> builder = new PackageTreeBuilder<>(elements, true, true);
        this.rootItems = builder.build();
    }

    @Override
    public Collection<?> getChildren(Object itemId) {
        if (itemId instanceof PackageNode) {
            PackageNode<ModelElement> packageNode = (PackageNode<ModelElement>) itemId;
            // The elements from getEntities are added unwrapped and sorted, ahead of the wrapped
            // items. Both sorts rely on the elements' natural order.
            List<ModelElement> modelElementNodes = new ArrayList<>(packageNode.getEntities());
            Collections.sort(modelElementNodes);

            List<ModelElement> allItems = new ArrayList<>(packageNode.getItems());
            List<Object> children = new ArrayList<>(modelElementNodes);

            allItems.stream()
                    .sorted()
                    .forEach(element -> {
                        // Items that are neither an entity nor an enum get no node.
                        if (element instanceof Entity) {
                            children.add(new EntityNode((Entity) element, packageNode));
                        } else if (element instanceof EnumType) {
                            children.add(new EnumNode((EnumType) element, packageNode));
                        }
                    });

            // The messages path comes from the module of the first entity in the items' unsorted
            // order. A package holding only enums gets no messages node, and neither does one
            // whose path lookup returns null.
            Stream<Entity> entityStream = allItems.stream().filter(e -> e instanceof Entity).map(e -> (Entity) e);
            Optional<Entity> entity = entityStream.findFirst();
            if (entity.isPresent()) {
                Path messagesPath = Messages.getMessagesPath(entity.get().getModule(), packageNode.getPackagePath());
                if (messagesPath != null) {
                    children.add(new MessagesNode(messagesPath, packageNode));
                }
            }

            return children;
        } else if (itemId instanceof EntityNode) {
            Entity entity = ((EntityNode) itemId).getEntity();
            // An entity missing from the map yields no children rather than an error.
            List<View> entityViews = viewsByFqn.get(entity.getFqn());
            if (entityViews == null)
                return Collections.emptyList();

            List<Object> children = new ArrayList<>();
            for (View view : entityViews) {
                // The built-in views _local and _minimal are never listed. A view sits directly
                // under the entity when it has no parent, extends a built-in, extends a view the
                // entity cannot find, or names itself as its parent. For example, "browse"
                // extending "_local" sits under the entity, while "edit" extending "browse" is
                // nested under browse.
                if (!"_local".equals(view.getName()) && !"_minimal".equals(view.getName()))
                    if (Strings.isNullOrEmpty(view.getParentName()) || "_local".equals(view.getParentName()) ||
                            "_minimal".equals(view.getParentName()) || entity.findView(view.getParentName()) == null ||
                            view.getName().equals(view.getParentName()))
                        children.add(new ViewNode(view, (EntityNode) itemId, null));
            }

            return children;
        } else if (itemId instanceof ViewNode) {
            View view = ((ViewNode) itemId).getView();
            List<Object> children = new ArrayList<>();
            // Each child keeps the same entity node and records this view node as its parent view,
            // so getParent can walk back up.
            for (View childView : findChildViews(view)) {
                children.add(new ViewNode(childView, ((ViewNode) itemId).getParentEntity(), (ViewNode) itemId));
            }

            return children;
        } else {
            return Collections.emptyList();
        }
    }

    public Object getParent(Object itemId) {
        if (itemId instanceof PackageNode) {
            return ((PackageNode) itemId).getParent();
        }

        // A nested view reports its parent view; a top-level view reports its entity node.
        if (itemId instanceof ViewNode) {
            if (((ViewNode) itemId).getParentView() != null)
                return ((ViewNode) itemId).getParentView();
            else
                return ((ViewNode) itemId).getParentEntity();
        }

        // ViewNode passes null to its superclass as parent, so it must be handled before this
        // general branch. The remaining nodes report the package node they were built with.
        if (itemId instanceof TreeNode) {
            return ((TreeNode) itemId).getParent();
        }

        // Unknown item types have no parent.
        return null;
    }

    @Override
    public Collection<?> rootItemIds() {
        return rootItems;
    }

    public boolean areChildrenAllowed(Object itemId) {
        // The count includes _local and _minimal, which are never listed. An entity with only
        // those two views is therefore not expandable, while a third view makes it expandable.
        if (itemId instanceof EntityNode && ((EntityNode) itemId).getEntity().getViews().size() > 2)
            return true;
        if (itemId instanceof ViewNode && !findChildViews(((ViewNode) itemId).getView()).isEmpty())
            return true;
        if (itemId instanceof PackageNode)
            return true;
        return false;
    }

    private Collection<View> findChildViews(View view) {
        Entity entity = view.getEntity();
        List<View> childViews = new ArrayList<>();
        List<View> viewList = entity.getViews();
        for (View childView : viewList) {
            // Only views of the same entity are searched. A view that names itself as parent is
            // excluded, so no view becomes its own child.
            if (view.getName().equals(childView.getParentName()) && !view.getName().equals(childView.getName()))
                childViews.add(childView);
        }
        return childViews;
    }

    public boolean isRoot(Object itemId) {
        // Only a package node with no parent counts as a root.
        return itemId instanceof PackageNode && (((PackageNode) itemId).getParent() == null);
    }

    @Override
    public boolean hasChildren(Object itemId) {
        // Uses the same three rules as areChildrenAllowed, and the two methods need to stay
        // identical.
        return ((itemId instanceof EntityNode && ((EntityNode) itemId).getEntity().getViews().size() > 2) ||
                (itemId instanceof ViewNode && !findChildViews(((ViewNode) itemId).getView()).isEmpty())) ||
                itemId instanceof PackageNode;
    }
}
