/*
 * Hierarchical data source for the entity navigator tree, built from a project in the constructor.
 * The constructor indexes views and REST queries by entity FQN. It also collects the entities, the
 * enums with editing support and the base-project entities into category nodes through
 * CategoryTreeBuilder. The tree methods then answer from those indexes and from the live entity
 * views. Categories hold sub-categories, model items and an optional messages-file node; entity
 * nodes hold top-level views and REST queries; view nodes hold their sub-views.
 */
package com.telsaria.studio.ui.explorer;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.ComponentDescriptor;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.SourceFile;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.base.BaseEntity;
import com.telsaria.studio.ui.AbstractHierarchicalContainer;
import com.telsaria.studio.ui.NavigatorItem;
import com.telsaria.studio.ui.container2.CategoryNode;
import com.telsaria.studio.ui.container2.CategoryTreeBuilder;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.ObjectUtils;

class EntityTreeContainer extends AbstractHierarchicalContainer {
    private Project project;
    private List<CategoryNode<SourceFile>> rootItems = new ArrayList<>();
    /**
     * Views of each project entity keyed by FQN, holding the lists that getViews returned at
     * construction.
     */
    private Map<String, List<View>> viewsByFqn = new HashMap<>();
    /**
     * Views from project.getAllViews(true) whose entity is a BaseEntity, grouped by that entity's
     * FQN; only base-project nodes read this map.
     */
    private Map<String, List<View>> baseViewsByFqn = new HashMap<>();
    /**
     * REST query descriptors grouped by the FQN of their entity; descriptors without an entity are
     * left out.
     */
    private Map<String, List<ComponentDescriptor>> restQueriesByFqn = new HashMap<>();

    EntityTreeContainer(Project project) {
        this.project = project;

        List<Entity> entities = new ArrayList<>(project.getEntities());
        for (Entity entity: entities) {
            viewsByFqn.put(entity.getFqn(), entity.getViews());
        }

        // Only enums with editing support get a node in the tree.
        List<com.telsaria.studio.common.model.Enum> enums = project.getEnums()
                .stream()
                .filter(com.telsaria.studio.common.model.Enum::isEditingSupport)
                .collect(Collectors.toList());

        // A set, so an entity referenced by several base views or queries is added once for each
        // equal entity.
        Set<Entity> baseProjectEntities = new HashSet<>();
        project.getAllViews(true).stream()
                .filter(view -> view.getEntity() instanceof BaseEntity)
                .forEach(baseView -> {
                    String entityFqn = baseView.getEntity().getFqn();
                    baseViewsByFqn.computeIfAbsent(entityFqn, fqn -> new ArrayList<>())
                            .add(baseView);
                    baseProjectEntities.add(baseView.getEntity());
                });

        project.getRestQueries().forEach(component -> {
            Entity e = component.getEntity();
            if (e != null) {
                restQueriesByFqn.computeIfAbsent(e.getFqn(), fqn -> new ArrayList<>())
                        .add(component);
                // A base entity that has REST queries but no views still gets a tree node.
                if (e instanceof BaseEntity) {
                    baseProjectEntities.add(e);
                }
            }
        });

        List<SourceFile> allModelItems = new ArrayList<>(entities);
        allModelItems.addAll(enums);
        allModelItems.addAll(baseProjectEntities);
        rootItems = new CategoryTreeBuilder<>(allModelItems, true, true)
                .getRoots();
    }

    @Override
    public Collection<?> getChildren(Object itemId) {
        if (itemId instanceof CategoryNode) {
            CategoryNode category = (CategoryNode) itemId;

            // Sub-categories come first in their natural order, then the model items sorted the
            // same way, then the messages node last.
            List<CategoryNode<SourceFile>> subCategories = new ArrayList<>(category.getChildren());
            Collections.sort(subCategories);

            List<SourceFile> categoryItems = new ArrayList<>(category.getItems());

            List<Object> treeItems = new ArrayList<>(subCategories);
            categoryItems.stream().sorted().forEach(modelItem -> {
                // The BaseEntity test comes first, so base entities get a BaseProjectEntityNode
                // even if they would also pass the Entity test.
                if (modelItem instanceof BaseEntity) {
                    treeItems.add(new BaseProjectEntityNode((BaseEntity) modelItem, category));
                } else if (modelItem instanceof Entity) {
                    treeItems.add(new EntityItem((Entity) modelItem, category));
                } else if (modelItem instanceof com.telsaria.studio.common.model.Enum) {
                    treeItems.add(new EnumItem((com.telsaria.studio.common.model.Enum) modelItem, category));
                }
            });

            // Only a non-base entity is used to locate the messages file. A category that holds
            // only enums or base entities gets no messages node, and a null result from
            // findMessagesFile adds none either.
            Entity anyEntityInCategory = categoryItems.stream()
                    .filter(modelItem -> modelItem instanceof Entity && !(modelItem instanceof BaseEntity))
                    .map(modelItem -> (Entity) modelItem)
                    .findFirst()
                    .orElse(null);

            if (anyEntityInCategory != null) {
                Path messagesPropertiesFile = Messages.findMessagesFile(anyEntityInCategory.getModule(), category.getPath());
                if (messagesPropertiesFile != null) {
                    treeItems.add(new PathItem(messagesPropertiesFile, category));
                }
            }

            return treeItems;
        }
        if (itemId instanceof EntityItem) {
            boolean isBaseProjectItem = itemId instanceof BaseProjectEntityNode;
            Entity entity = ((EntityItem)itemId).getEntity();
            // Base nodes take views from the base project views and other nodes from their own. No
            // entry means no views, and only the REST queries are listed.
            List<View> modelViews = isBaseProjectItem ? baseViewsByFqn.get(entity.getFqn()) : viewsByFqn.get(entity.getFqn());
            if (modelViews == null) {
                modelViews = Collections.emptyList();
            }
            List<Object> viewItems = new ArrayList<>();
            // Example: for views a with no parent and b with parent a, only a is added here, and b
            // appears as a child of a's ViewItem.
            for (View view: modelViews) {
                // system views and views nested under a listed parent view are not shown at this level
                if (!view.isSystem()
                        && (Strings.isNullOrEmpty(view.getParentName())
                        || "_local".equals(view.getParentName()) || "_minimal".equals(view.getParentName()) || "_base".equals(view.getParentName())
                        || entity.findView(view.getParentName()) == null
                        || !modelViews.contains(view.getParent()))) {
                    viewItems.add(new ViewItem(view, (EntityItem) itemId, null));
                }
            }
            // REST query nodes follow the view nodes under the same entity item.
            if (restQueriesByFqn.containsKey(entity.getFqn())) {
                restQueriesByFqn.get(entity.getFqn()).forEach(descriptor -> viewItems.add(new QueryItem(descriptor, (EntityItem) itemId)));
            }
            return viewItems;
        } else if (itemId instanceof ViewItem) {
            View parentView = ((ViewItem) itemId).getView();
            // Children of a view are built anew on each call; the third ViewItem argument links
            // each child back to this node, which getParent returns.
            Collection<View> subViews = getSubViews(parentView);
            List<Object> nodes = new ArrayList<>();
            for (View view: subViews)
                nodes.add(new ViewItem(view, ((ViewItem) itemId).getEntityItem(), (ViewItem)itemId));
            return nodes;
        }
        return Collections.emptyList();
    }

    @Override
    public Object getParent(Object itemId) {
        // ViewItem and QueryItem are tested before NavigatorItem, so they resolve through their
        // own links. A nested view returns its parent ViewItem and a top-level view its entity
        // item; a root category and any unmatched item return null.
        if (itemId instanceof CategoryNode) {
            return ((CategoryNode) itemId).getParent();
        } else if (itemId instanceof ViewItem) {
            if (((ViewItem) itemId).getParent() != null)
                return ((ViewItem) itemId).getParent();
            else
                return ((ViewItem) itemId).getEntityItem();
        } else if (itemId instanceof QueryItem) {
            return ((QueryItem) itemId).getEntityItem();
        } else if (itemId instanceof NavigatorItem) {
            return ((NavigatorItem) itemId).getDescriptor();
        }
        return null;
    }

    @Override
    public Collection<?> rootItemIds() {
        return rootItems;
    }

    @Override
    public boolean areChildrenAllowed(Object itemId) {
        // Entity nodes allow children only when isExpandable holds; unlike hasChildren, this
        // method gives base-project nodes no blanket true.
        if (itemId instanceof EntityItem && isExpandable((EntityItem) itemId)) {
            return true;
        }
        if (itemId instanceof ViewItem && !getSubViews(((ViewItem)itemId).getView()).isEmpty()) {
            return true;
        }
        if (itemId instanceof CategoryNode) {
            return true;
        }
        return false;
    }

    /**
     * Returns direct children only. Example: with views a, b (parent a) and c (parent b), the
     * sub-views of a are [b], and c appears under b. A view that names itself as parent is
     * skipped, so a node never lists itself.
     */
    private Collection<View> getSubViews(View parent) {
        Entity entity = parent.getEntity();
        List<View> subViews = new ArrayList<>();
        for (View view : entity.getViews()) {
            if (parent.getName().equals(view.getParentName()) && !parent.getName().equals(view.getName())) {
                subViews.add(view);
            }
        }
        return subViews;
    }

    @Override
    public boolean isRoot(Object itemId) {
        return itemId instanceof CategoryNode && ((CategoryNode) itemId).getParent() == null;
    }

    @Override
    public boolean hasChildren(Object itemId) {
        // Base-project nodes always report children, even when they have no views or queries.
        if (itemId instanceof BaseProjectEntityNode)
            return true;
        if (itemId instanceof EntityItem && isExpandable((EntityItem) itemId))
            return true;

        if (itemId instanceof ViewItem &&
                !getSubViews(((ViewItem)itemId).getView()).isEmpty())
            return true;

        return itemId instanceof CategoryNode;
    }

    /**
     * Example: an entity with 3 views and no REST queries is expandable only when the project's
     * base-projects group is not empty; 4 views, or any REST query for the entity, are always
     * enough. The counts cover every view the entity returns.
     */
    private boolean isExpandable(EntityItem itemId) {
        Entity entity = itemId.getEntity();
        return project.getRestQueries().stream()
                .anyMatch(component -> ObjectUtils.equals(component.getEntity(), entity))
                || entity.getViews().size() > 3
                || (entity.getViews().size() > 2 && !BaseProjectVersions.isEmpty(project.getBaseProjectsGroup()));
    }
}
