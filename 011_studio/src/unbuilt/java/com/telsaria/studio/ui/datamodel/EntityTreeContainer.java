/*
 * Hierarchical data source for the data model navigator tree, built once from a project. The
 * constructor indexes views and REST queries by entity FQN. It builds the root nodes from
 * entities, editable enums and the external entities the project references. getChildren expands
 * tree nodes into entity, enum and resource nodes, entity nodes into views and queries, and views
 * into the views that extend them. getParent follows the same links back, and hasChildren and
 * areChildrenAllowed decide which items can expand.
 */
package com.telsaria.studio.ui.datamodel;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.Enum;
import com.telsaria.studio.common.model.NamedItem;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SelectableModel;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.external.ExternalEntity;
import com.telsaria.studio.ui.AbstractHierarchicalContainer;
import com.telsaria.studio.ui.NavigatorItem;
import com.telsaria.studio.ui.tree.EntityTreeNode;
import com.telsaria.studio.ui.tree.TreeBuilder;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.ObjectUtils;

class EntityTreeContainer extends AbstractHierarchicalContainer {

    private Project project;

    private List<EntityTreeNode<SelectableModel>> rootItems = new ArrayList<>();
    /**
     * Each project entity's own view list keyed by its FQN, used for ordinary entity nodes.
     */
    private Map<String, List<View>> viewsByEntityFqn = new HashMap<>();
    /**
     * Views of external entities whose view config belongs to a project module, keyed by entity
     * FQN and used for ViewEntityNode children.
     */
    private Map<String, List<View>> projectViewsByFqn = new HashMap<>();
    /**
     * REST queries grouped by the FQN of the entity they reference; queries without an entity are
     * never recorded.
     */
    private Map<String, List<NamedItem>> restQueriesByFqn = new HashMap<>();

    EntityTreeContainer(Project project) {
        this.project = project;

        List<EntityModel> entities = new ArrayList<>(project.getEntities());
        for (EntityModel entity : entities) {
            viewsByEntityFqn.put(entity.getFqn(), entity.getViews());
        }

        List<Enum> enums = new ArrayList<>(project.getEnums())
                .stream().filter(Enum::isEditingSupport).collect(Collectors.toList());

        // external entities are shown only when the project defines views or REST queries for them
        Set<EntityModel> projectEntities = new HashSet<>();

        // View configs are gathered from every module first, so the filter below tests each view
        // against the whole set.
        ArrayList<String> projectModuleViewsConfigs = new ArrayList<>();
        project.getModules().forEach(module -> projectModuleViewsConfigs.addAll(module.getViewConfigForProjectModule()));

        project.getViews().stream()
                .filter(v -> v.getEntity() instanceof ExternalEntity && projectModuleViewsConfigs.contains(v.getViewConfig()))
                .forEach(v -> {
                    String entityFqn = v.getEntity().getFqn();
                    projectViewsByFqn.computeIfAbsent(entityFqn, k -> new ArrayList<>()).add(v);
                    projectEntities.add(v.getEntity());
                });

        project.getRestQueries().forEach(q -> {
            EntityModel entity = q.getEntity();
            // Queries without an entity are skipped. A query on an external entity also makes that
            // entity a root item, even if no view refers to it.
            if (entity != null) {
                restQueriesByFqn.computeIfAbsent(entity.getFqn(), k -> new ArrayList<>()).add(q);
                if (entity instanceof ExternalEntity) {
                    projectEntities.add(entity);
                }
            }
        });

        // The Set keeps an external entity from being added twice when both a view and a query
        // refer to it.
        List<SelectableModel> rootEntities = new ArrayList<>(entities);
        rootEntities.addAll(enums);
        rootEntities.addAll(projectEntities);

        rootItems = new TreeBuilder<>(rootEntities, true, true).build();
    }

    @Override
    public Collection<?> getChildren(Object itemId) {
        // Sorted child tree nodes come first, then the node's items, sorted and wrapped by type,
        // and last an optional messages-file node. ExternalEntity is tested before EntityModel, so
        // an item matching both becomes a ViewEntityNode.
        if (itemId instanceof EntityTreeNode) {
            EntityTreeNode node = (EntityTreeNode) itemId;
            ArrayList childrenNodes = new ArrayList<>(node.getChildNodes());
            Collections.sort(childrenNodes);
            List<Object> items = new ArrayList<>(node.getItems());

            List<Object> result = new ArrayList<>(childrenNodes);
            items.stream().sorted().forEach(c -> {
                if (c instanceof ExternalEntity) {
                    result.add(new ViewEntityNode((ExternalEntity) c, node));
                } else if (c instanceof EntityModel) {
                    result.add(new EntityNode((EntityModel) c, node));
                } else if (c instanceof Enum) {
                    result.add(new EnumNode((Enum) c, node));
                }
            });

            // The messages file is looked up under the node's name in the module of the first
            // non-external entity here. Nodes holding only enums or external entities get no
            // resource node.
            Optional<EntityModel> entityOpt = items.stream()
                    .filter(i -> i instanceof EntityModel
                            && !(i instanceof ExternalEntity))
                    .map(i -> (EntityModel) i)
                    .findFirst();

            if (entityOpt.isPresent()) {
                Path resourcesPath = com.telsaria.studio.common.Messages.findMessagesFile(entityOpt.get().getModule(), node.getName());
                if (resourcesPath != null) {
                    result.add(new ResourcePathNode(resourcesPath, node));
                }
            }

            return result;
        } else if (itemId instanceof EntityNode) {
            // ViewEntityNode children come from the module-filtered external views; all other
            // entity nodes use the entity's own views.
            boolean projectEntityNode = itemId instanceof ViewEntityNode;
            EntityModel entity = ((EntityNode) itemId).getEntity();

            List<View> views;
            if (projectEntityNode) {
                views = projectViewsByFqn.get(entity.getFqn());
            } else {
                views = viewsByEntityFqn.get(entity.getFqn());
            }
            // With no views recorded for the FQN, the entity gets only its REST queries as
            // children.
            if (views == null) {
                views = Collections.emptyList();
            }

            // views extending another listed view are shown under their parent view
            List<Object> childNodes = new ArrayList<>();
            // "_local" and "_minimal" are never listed. A view is listed when it has no parent,
            // extends "_local" or "_minimal", or its parent is missing from the entity or from
            // this list. For example, with views "a" (parent "_local") and "b" (parent "a"), only
            // "a" is listed here, and "b" appears when "a" is expanded.
            for (View view : views) {
                if (!"_local".equals(view.getName()) && !"_minimal".equals(view.getName()) &&
                        (Strings.isNullOrEmpty(view.getParentName()) ||
                                "_local".equals(view.getParentName()) ||
                                "_minimal".equals(view.getParentName()) ||
                                entity.findView(view.getParentName()) == null || !views.contains(view.getParent()))) {
                    childNodes.add(new ViewNode(view, (EntityNode) itemId, null));
                }
            }

            // REST query nodes follow the view nodes.
            if (restQueriesByFqn.containsKey(entity.getFqn())) {
                restQueriesByFqn.get(entity.getFqn())
                        .forEach(q -> childNodes.add(new RestQueryNode(q, (EntityNode) itemId)));
            }

            return childNodes;
        } else if(itemId instanceof ViewNode) {
            View view = ((ViewNode) itemId).getView();
            List<Object> childNodes = new ArrayList<>();
            for (View child : findChildViews(view)) {
                childNodes.add(new ViewNode(child, ((ViewNode) itemId).getEntityNode(), ((ViewNode) itemId)));
            }
            return childNodes;
        }
        return Collections.emptyList();
    }

    /**
     * ViewNode and RestQueryNode are tested before the general NavigatorItem case because they
     * pass null as the parent to NavigatorItem and keep their parents in their own fields.
     */
    public Object getParent(Object itemId) {
        if (itemId instanceof EntityTreeNode) {
            return ((EntityTreeNode) itemId).getParent();
        } else if(itemId instanceof ViewNode) {
            if (((ViewNode) itemId).getParentViewNode() != null) {
                return ((ViewNode) itemId).getParentViewNode();
            } else {
                return ((ViewNode) itemId).getEntityNode();
            }
        } else if(itemId instanceof RestQueryNode) {
            return ((RestQueryNode) itemId).getEntityNode();
        } else if (itemId instanceof NavigatorItem) {
            return ((NavigatorItem) itemId).getParentNode();
        } else {
            return null;
        }
    }

    @Override
    public Collection<?> rootItemIds() {
        return rootItems;
    }

    public boolean areChildrenAllowed(Object itemId) {
        if (itemId instanceof EntityNode && hasExpandableChildren((EntityNode) itemId)) {
            return true;
        }

        if (itemId instanceof ViewNode && !findChildViews(((ViewNode) itemId).getView()).isEmpty()) {
            return true;
        }

        if (itemId instanceof EntityTreeNode) {
            return true;
        }

        return false;
    }

    /**
     * Searches the full view list of the view's entity, not the filtered maps, for views naming
     * this one as parent. A view naming itself as parent is skipped.
     */
    private Collection<View> findChildViews(View v) {
        EntityModel entity = v.getEntity();
        List<View> childViews = new ArrayList<>();
        for (View view : (List<View>) entity.getViews()) {
            if (v.getName().equals(view.getParentName()) && !v.getName().equals(view.getName())) {
                childViews.add(view);
            }
        }
        return childViews;
    }

    /**
     * Only tree nodes without a parent count as roots; any item that is not an EntityTreeNode
     * never does.
     */
    public boolean isRoot(Object itemId) {
        if (itemId instanceof EntityTreeNode && ((EntityTreeNode) itemId).getParent() == null) {
            return true;
        }
        return false;
    }

    @Override
    public boolean hasChildren(Object itemId) {
        // External entity nodes always report children, even when expanding them yields no views
        // or queries.
        if (itemId instanceof ViewEntityNode) {
            return true;
        }

        if (itemId instanceof EntityNode && hasExpandableChildren((EntityNode) itemId)) {
            return true;
        }

        if (itemId instanceof ViewNode && !findChildViews(((ViewNode) itemId).getView()).isEmpty()) {
            return true;
        }

        if (itemId instanceof EntityTreeNode) {
            return true;
        }

        return false;
    }

    /**
     * True when any project REST query references the entity (compared with null-safe equality) or
     * the entity has more than two views. An entity with exactly two views and no query reports
     * false.
     */
    private boolean hasExpandableChildren(EntityNode entityNode) {
        EntityModel entity = entityNode.getEntity();
        return project.getRestQueries()
                .stream()
                .anyMatch(q -> ObjectUtils.equals(q.getEntity(), entity))
                || entity.getViews().size() > 2;
    }
}
