/*
 * Supplies a navigator tree over a project's data model, with packages at the top, then entities,
 * editable enums and embedded entities, then their views nested by parent name. The constructor
 * gathers the leaf objects and view lists once, and TreeBuilder groups the leaves into ItemContent
 * package nodes. getChildren wraps objects on demand. Packages yield sorted sub-packages followed
 * by entity, embedded-entity or enum nodes and an optional messages-file node. Entity nodes yield
 * their top-level views, and view items yield the views whose parent name matches. getParent
 * reverses these links, while hasChildren and areChildrenAllowed decide which nodes can expand.
 */
package com.telsaria.studio.ui.datamodel;

import com.google.common.base.Strings;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EnumModel;
import com.telsaria.studio.common.model.ModelElement;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.embedded.EmbeddedEntity;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.ui.AbstractTreeProvider;
import com.telsaria.studio.ui.NavigatorItem;
import com.telsaria.studio.ui.tree.ItemContent;
import com.telsaria.studio.ui.tree.TreeBuilder;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@SuppressWarnings("unchecked")
class EntityTreeProvider extends AbstractTreeProvider {

    private List<ItemContent<ModelElement>> rootItems = new ArrayList<>();
    /**
     * Views of each project entity, keyed by fully qualified name and captured when the provider
     * is built.
     */
    private Map<String, List<View>> entityViews = new HashMap<>();
    /**
     * Views of embedded entities, keyed by fully qualified name, kept only for views whose view
     * config belongs to one of the project's modules.
     */
    private Map<String, List<View>> extendedViews = new HashMap<>();

    EntityTreeProvider(Project project) {
        List<Entity> entities = new ArrayList(project.getEntities());
        for (Entity entity : entities) {
            entityViews.put(entity.getFqn(), entity.getViews());
        }

        // Only enums with editing support appear in the tree.
        List<EnumModel> enums = project.getEnums().stream()
                .filter(EnumModel::isEditingSupport)
                .collect(Collectors.toList());

        // A set, so an embedded entity with several matching views is listed once.
        HashSet<EmbeddedEntity> embeddables = new HashSet<>();
        ArrayList<String> viewConfigs = new ArrayList<>();
        project.getModules().forEach(m -> viewConfigs.addAll(m.getViewConfigForProjectModule()));

        project.getViews().stream().filter(view ->
                view.getEntity() instanceof EmbeddedEntity && viewConfigs.contains(view.getViewConfig())).forEach(view -> {
            String fqn = view.getEntity().getFqn();
            extendedViews.computeIfAbsent(fqn, k -> new ArrayList<>());
            extendedViews.get(fqn).add(view);
            embeddables.add((EmbeddedEntity) view.getEntity());
        });

        List<Object> items = new ArrayList<>(entities);
        items.addAll(enums);
        items.addAll(embeddables);

        rootItems = new TreeBuilder<>(items, true, true).build();
    }

    @Override
    public Collection<?> getChildren(Object entity) {
        if (entity instanceof ItemContent) {
            ItemContent item = (ItemContent) entity;

            List<ItemContent> itemContents = new ArrayList<>(item.getSubItems());
            Collections.sort(itemContents);

            List<Object> leafItems = new ArrayList<>(item.getElements());
            List<Object> children = new ArrayList(itemContents);
            // Leaves are sorted by natural order, so every element must be comparable with the
            // others. EmbeddedEntity is tested before Entity because embedded entities also count
            // as Entity, as the filter below shows, and would otherwise become plain EntityNode
            // items.
            leafItems.stream().sorted().forEach(it -> {
                if (it instanceof EmbeddedEntity) {
                    EntityNode entityNode = new ExtendedEntityNode((EmbeddedEntity) it, item);
                    children.add(entityNode);
                } else if (it instanceof Entity) {
                    EntityNode entityNode = new EntityNode((Entity) it, item);
                    children.add(entityNode);
                } else if (it instanceof EnumModel) {
                    EnumNode enumNode = new EnumNode((EnumModel) it, item);
                    children.add(enumNode);
                }
            });

            // The first plain, non-embedded entity supplies the module used to look up the
            // package's messages file. Packages holding only enums or embedded entities get no
            // messages node, and when the node is present it comes after the entity and enum
            // nodes.
            Entity e = (Entity) leafItems.stream().filter(it -> it instanceof Entity && !(it instanceof EmbeddedEntity)).map(it -> (Entity) it).findFirst().orElse(null);
            if (e != null) {
                Path messagesPath = Messages.findMessagesFile(e.getModule(), item.getPackageName());
                if (messagesPath != null) {
                    children.add(new ModuleFileNode(messagesPath, item));
                }
            }

            return children;

        } else if (entity instanceof EntityNode) {
            // ExtendedEntityNode is an EntityNode, so embedded entities arrive here and take their
            // views from extendedViews instead.
            boolean embedded = entity instanceof ExtendedEntityNode;
            List<View> entityViews = null;
            Entity e = ((EntityNode) entity).getEntity();
            if (embedded) {
                entityViews = extendedViews.get(e.getFqn());
            } else {
                entityViews = this.entityViews.get(e.getFqn());
            }
            // A fully qualified name missing from the map gives an empty child list rather than
            // null.
            if (entityViews == null)
                return Collections.emptyList();

            List<Object> viewsTree = new ArrayList<>();
            for (View view : entityViews) {
                // A view is listed here when it is neither _local nor _minimal and its parent is
                // empty, _local, _minimal, unknown to the entity or absent from this list. For
                // example, orderEdit with parent _local is listed, while orderFull with parent
                // orderEdit in the same list is left for orderEdit's own children.
                if (!"_local".equals(view.getName()) && !"_minimal".equals(view.getName()) &&
                        (Strings.isNullOrEmpty(view.getParentName()) ||
                                "_local".equals(view.getParentName()) ||
                                "_minimal".equals(view.getParentName()) ||
                                e.findView(view.getParentName()) == null ||
                                !entityViews.contains(view.getParent()))) {
                    // Top-level items have no parent view item, so getParent returns their entity
                    // node.
                    viewsTree.add(new ViewTreeItem(view, (EntityNode) entity, null));
                }
            }
            return viewsTree;

        } else if (entity instanceof ViewTreeItem) {
            View view = ((ViewTreeItem) entity).getView();
            List<ViewTreeItem> childrenViews = new ArrayList<>();
            for (View childView : childViews(view)) {
                // Children keep the same entity node and point back to this item, which gives
                // getParent its chain.
                childrenViews.add(new ViewTreeItem(childView, ((ViewTreeItem) entity).getEntityNode(), (ViewTreeItem) entity));
            }
            return childrenViews;

        } else {
            return Collections.emptyList();
        }
    }

    public Object getParent(Object item) {
        if (item instanceof ItemContent) {
            ItemContent c = (ItemContent) item;
            return c.getParent();
        } else if (item instanceof ViewTreeItem) {
            // This branch is checked ahead of the general NavigatorItem one because ViewTreeItem
            // extends NavigatorItem. A nested view answers with its parent view item, a top-level
            // one with its entity node.
            if (((ViewTreeItem) item).getParentView() != null)
                return ((ViewTreeItem) item).getParentView();
            else
                return ((ViewTreeItem) item).getEntityNode();
        } else if (item instanceof NavigatorItem) {
            return ((NavigatorItem) item).getTarget();
        } else
            return null;
    }

    @Override
    public Collection<?> rootItemIds() {
        return rootItems;
    }

    public boolean areChildrenAllowed(Object item) {
        // An entity node may expand only when its entity has more than two views, e.g. three. The
        // count covers all of the entity's views, not the filtered list that getChildren shows.
        if (item instanceof EntityNode && ((EntityNode) item).getEntity().getViews().size() > 2)
            return true;

        if (item instanceof ViewTreeItem) {
            return !childViews(((ViewTreeItem) item).getView()).isEmpty();
        }

        if (item instanceof ItemContent)
            return true;

        return false;
    }

    /**
     * Collects views of the same entity whose parent name equals this view's name. A view naming
     * itself as parent is skipped so it is not nested inside itself endlessly.
     */
    private Collection<View> childViews(View view) {
        Entity entity = view.getEntity();
        List<View> childViews = new ArrayList<>();
        for (View v : entity.getViews()) {
            if (view.getName().equals(v.getParentName()) && !view.getName().equals(v.getName())) {
                childViews.add(v);
            }
        }
        return childViews;
    }

    /**
     * Only package items with no parent count as roots.
     */
    public boolean isRoot(Object item) {
        if (item instanceof ItemContent) {
            ItemContent itemContent = (ItemContent) item;
            return itemContent.getParent() == null;
        }
        return false;
    }

    @Override
    public boolean hasChildren(Object item) {
        // Matches areChildrenAllowed, except that every ExtendedEntityNode is reported as having
        // children whatever its view count.
        return item instanceof ExtendedEntityNode
                || item instanceof EntityNode && ((EntityNode) item).getEntity().getViews().size() > 2
                || item instanceof ViewTreeItem && !childViews(((ViewTreeItem) item).getView()).isEmpty()
                || item instanceof ItemContent;
    }
}
