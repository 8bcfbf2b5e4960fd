/*
 * Builds a full property tree of the working view's entity and tracks, by fully qualified name,
 * which of its nodes the view includes and which count as already fetched. The constructor first
 * builds baseView (the entity's full view with the working view's settings applied). It then maps
 * the working view's own properties, the named views of class properties, the parent hierarchy and
 * the filters into the two maps. The mapping helpers resolve source properties by name into
 * baseView, so it must exist before any mapping runs. Public methods change the maps as the user
 * edits, reset swaps the parent hierarchy, and collectVisible returns copies of the branches that
 * are included and not wholly fetched.
 */
package com.telsaria.studio.ui.view.properties;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.entity.view.ModelBackend;
import com.telsaria.studio.common.ModelConstants;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.PropertyModel;
import com.telsaria.studio.common.model.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds and maintains tree of properties
 */
public class ViewPropertyTree {

    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Copy of the view passed to the tree. Used to build the base view and the initial tree.
     */
    private View workingView;

    /**
     * Parent of the working view, replaced on reset
     */
    private View parentView;

    /**
     * Full-entity tree built by buildBaseView; the mapping helpers look source properties up by
     * name in it, so the maps hold its nodes.
     */
    private View baseView;

    /**
     * Supplies full entity views, view property lists and child property lists for every walk.
     */
    private ModelBackend repository;

    /**
     * All properties that belong to [working view + parent hierarchy]
     */
    private Map<String, PropertyModel> viewProperties;

    /**
     * All properties that are already fetched between all views that belong to [working view + parent hierarchy].
     */
    private Map<String, PropertyModel> fetchedProperties;

    /**
     * Entries of the form entity name, dot, property name; properties matching an entry are put in
     * both maps by applyFilter.
     */
    private List<String> excludedPaths;

    public ViewPropertyTree(View view, ModelBackend repository, List<String> excludedPaths) {
        this.repository = repository;

        this.workingView = new View(view);
        // explicitly load the sub-properties of every property of the working view
        for (PropertyModel property : this.workingView.getProperties()) {
            repository.loadClassProperties(property, true);
        }
        // baseView has to exist before buildTree, and excludedPaths has to be set before it,
        // because applyFilters reads the list.
        this.baseView = buildBaseView();
        this.viewProperties = new HashMap<>();
        this.fetchedProperties = new HashMap<>();
        this.excludedPaths = excludedPaths;

        buildTree(workingView);
    }

    /**
     * The root view's properties go into viewProperties only. Each ancestor's go into both maps,
     * so inherited properties count as fetched. loadAllClasses runs in between and marks the
     * contents of named views on class properties.
     */
    private void buildTree(View rootView) {
        // map all root properties
        mapRootProperties(rootView, viewProperties);
        loadAllClasses();

        // Kept so that reset can later unmap exactly these ancestors.
        parentView = rootView.getParent();
        View hierarchyView = parentView;
        while (hierarchyView != null) {
            // properties of the parent hierarchy are shown as fetched
            mapRootProperties(hierarchyView, fetchedProperties);
            mapRootProperties(hierarchyView, viewProperties);
            hierarchyView = hierarchyView.getParent();
        }

        // Filters run last, so ignored and excluded fields end up in both maps whatever was mapped
        // before.
        applyFilters();
    }

    public boolean isFetched(PropertyModel property) {
        // Lookup is by FQN, so any PropertyModel with the same FQN matches, not only the stored
        // node.
        return fetchedProperties.containsKey(property.getFqn());
    }

    /**
     * Registers the property and loads its sub-properties. A class property whose entity has a minimal view gets
     * that view applied, otherwise the entity's children are loaded one by one.
     */
    public void loadProperty(PropertyModel property, Set<PropertyModel> visited) {
        viewProperties.put(property.getFqn(), property);

        PropertyModel source = property;
        if (property.isClass()) {
            Entity entity = property.getEntity();
            //fill sub-properties from the entity's full view
            View view = repository.createFullView(entity);
            Collection<PropertyModel> subProperties = source.getSubProperties();
            // Existing sub-properties are replaced on every call, even for an already visited
            // property; only the deeper loading below is guarded by visited.
            subProperties.clear();
            for (PropertyModel subProp : view.getProperties()) {
                PropertyModel prop = new PropertyModel(subProp);
                prop.setPath(property.getFqn());
                subProperties.add(prop);
            }

            //do not load subproperties multiple times
            if (!visited.contains(property)) {
                visited.add(property);
                // Passing null as originalSource makes refreshProperty take its sourceView branch
                // with the minimal view.
                View minimal = entity != null ? entity.findView("_minimal") : null;
                if (minimal != null) {
                    //set minimal view for new property, and treat it as if it is loaded from existing view
                    property.setView(minimal);
                    //load sub-entities, fetch with minimal
                    refreshProperty(property, null, minimal);
                } else if (entity != null) {
                    // Without a minimal view the children are loaded recursively with the same
                    // visited set.
                    loadChildren(property, visited);
                }
            }
        }
    }

    /**
     * Adds sub-properties taken from the property's view and then the remaining properties of its entity.
     *
     * @param property PropertyModel
     * @param visited Visited properties
     */
    private void loadSubProperties(PropertyModel property, Set<PropertyModel> visited) {
        // Does nothing when the property has no entity. Children named by the property's view come
        // first; the full entity view then adds only the names still missing. For example, a view
        // listing name on an entity with id, name and code gives the order name, id, code.
        View view = property.getView();
        if (property.getEntity() == null) {
            return;
        }

        //add children from view
        if (property.getView() != null) {
            for (PropertyModel subProp : repository.getViewProperties(view)) {
                PropertyModel prop = new PropertyModel(subProp);
                prop.setPath(property.getFqn());
                property.getSubProperties().add(prop);

                // Recursion happens only for children that the repository reports as having
                // children of their own; the child is marked visited after its subtree is loaded.
                if (!visited.contains(prop) && !repository.getChildProperties(prop).isEmpty()) {
                    loadSubProperties(prop, visited);
                    visited.add(prop);
                }
            }
        }
        // add immediate properties
        Entity entity = property.getEntity();
        View fullEntityView = repository.createFullView(entity);
        for (PropertyModel p : fullEntityView.getProperties()) {
            if (property.findSubProperty(p.getName()) == null) {
                PropertyModel prop = new PropertyModel(p);
                prop.setPath(property.getFqn());
                property.getSubProperties().add(prop);
            }
        }
    }

    /**
     * Walks the entity view from the repository and loads only the names already present among the
     * source's sub-properties. loadProperty and loadChildren call each other, and the shared
     * visited set stops repeated loading.
     */
    public void loadChildren(PropertyModel source, Set<PropertyModel> visited) {
        Entity entity = source.getEntity();
        View baseView = repository.getEntityView(entity);

        for (PropertyModel child : baseView.getProperties()) {
            PropertyModel property = source.findSubProperty(child.getName());
            if (property != null) {
                loadProperty(property, visited);
            }
        }
    }

    public void putProperty(PropertyModel property) {
        // Registers only the node itself; unlike loadProperty it does no subtree work.
        viewProperties.put(property.getFqn(), property);
    }

    public void removeProperty(PropertyModel property) {
        // The property itself leaves viewProperties only and keeps any fetched mark; for a class
        // property its descendants leave both maps.
        viewProperties.remove(property.getFqn());

        if (property.isClass()) {
            removeFromMap(viewProperties, property.getSubProperties());
            removeFromMap(fetchedProperties, property.getSubProperties());
        }
    }

    /**
     * Returns false if the property of any of the given items is already loaded.
     */
    public boolean canApply(List<TreeItem> properties) {
        // A null list counts as applicable.
        if (properties == null) {
            return true;
        }
        for (TreeItem items : properties) {
            if (isLoaded(items.getProperty())) {
                return false;
            }
        }
        return true;
    }

    public boolean isLoaded(PropertyModel property) {
        return viewProperties.containsKey(property.getFqn());
    }

    public void addFetched(PropertyModel property) {
        fetchedProperties.put(property.getFqn(), property);
    }

    public void removeFetched(PropertyModel property) {
        fetchedProperties.remove(property.getFqn());
    }

    /**
     * Marks every descendant as fetched but not the property itself; removeFetchedTree is the
     * inverse.
     */
    public void addFetchedTree(PropertyModel property) {
        for (PropertyModel subProperty : property.getSubProperties()) {
            fetchedProperties.put(subProperty.getFqn(), subProperty);
            addFetchedTree(subProperty);
        }
    }

    private void applyFilters() {
        for (PropertyModel property : baseView.getProperties()) {
            // Roots are checked with the base view's entity as their parent.
            applyFilter(property, baseView.getEntity());
        }
    }

    private void applyFilter(PropertyModel property, @Nullable Entity parent) {
        // Names in ignoredViewFields match at any depth. An excluded path must match the parent
        // entity's name plus the property name, so an entity Order with property customer needs
        // the entry Order.customer. A matching node goes into both maps and its subtree is not
        // visited; other class nodes are recursed with their own entity as the parent.
        if (ViewPropertiesPanel.ignoredViewFields.contains(property.getName())
                || (parent != null && excludedPaths.contains(parent.getName() + "." + property.getName()))) {
            viewProperties.put(property.getFqn(), property);
            fetchedProperties.put(property.getFqn(), property);
        } else if (property.isClass()) {
            for (PropertyModel subProperty : property.getSubProperties()) {
                applyFilter(subProperty, property.getEntity());
            }
        }
    }

    public void removeFetchedTree(PropertyModel property) {
        for (PropertyModel subProperty : property.getSubProperties()) {
            fetchedProperties.remove(subProperty.getFqn());
            removeFetchedTree(subProperty);
        }
    }

    public void reset(View parentView) {
        // The fetched map is rebuilt from scratch. The old ancestors' properties are removed from
        // viewProperties, but the working view's own entries stay. The new ancestors are then
        // mapped into both maps, as in buildTree. A null parentView leaves no inherited
        // properties.
        fetchedProperties.clear();
        View view = this.parentView;
        while (view != null) {
            // removeRootProperties walks the sub-properties held by the old views themselves, not
            // the repository's children.
            removeRootProperties(view, viewProperties);
            view = view.getParent();
        }

        this.parentView = parentView;
        view = parentView;
        while (view != null) {
            mapRootProperties(view, fetchedProperties);
            mapRootProperties(view, viewProperties);
            view = view.getParent();
        }
        // Named views and filters are applied again because clearing the fetched map dropped their
        // marks.
        loadAllClasses();

        applyFilters();
    }

    public View getBaseView() {
        return baseView;
    }

    public List<PropertyModel> collectVisible() {
        List<PropertyModel> view = new ArrayList<>(baseView.getProperties().size() * 2);
        for (PropertyModel property : baseView.getProperties()) {
            String fqn = property.getFqn();
            // A root is kept when it is included and either not fetched or has an included,
            // unfetched descendant. Purely inherited branches are therefore omitted unless
            // something was added below them.
            if (viewProperties.containsKey(fqn)
                    && (!fetchedProperties.containsKey(fqn) || hasUnfetched(property))) {
                // Each root gets its own visited set.
                PropertyModel priorCopy = copyVisible(property, null, new HashSet());
                if (priorCopy != null)
                    view.add(priorCopy);
            }
        }

        return view;
    }

    /**
     * A non-class property is copied whole. A class property is copied field by field, and only
     * children passing the same visibility rule are attached. A property already visited yields
     * null, which breaks cycles. Roots get no path; children take the parent copy's FQN as path.
     */
    @Nullable
    private PropertyModel copyVisible(PropertyModel property, PropertyModel parent, Set<PropertyModel> visited) {
        if (visited.contains(property)) {
            return null;
        }
        visited.add(property);

        if (!property.isClass()) {
            return new PropertyModel(property);
        }

        PropertyModel copy = new PropertyModel();
        copy.setClass(property.isClass());
        copy.setEntity(property.getEntity());
        copy.setLazy(property.isLazy());
        copy.setFetchType(property.getFetchType());
        copy.setName(property.getName());
        copy.setView(property.getView());
        copy.setViewName(property.getViewName());
        if (parent != null) {
            copy.setPath(parent.getFqn());
        }

        for (PropertyModel subProperty : property.getSubProperties()) {
            String fqn = subProperty.getFqn();
            if (viewProperties.containsKey(fqn)
                    && (!fetchedProperties.containsKey(fqn) || hasUnfetched(subProperty))) {
                PropertyModel subCopy = copyVisible(subProperty, copy, visited);
                if (subCopy != null) {
                    copy.getSubProperties().add(subCopy);
                }
            }
        }

        return copy;
    }

    /**
     * True when any descendant is included and not fetched. For example, a fetched root whose
     * child a.b is only in viewProperties yields true, so the root stays visible. Because && binds
     * tighter than ||, the recursive call is made even for children that are not included.
     */
    private boolean hasUnfetched(PropertyModel property) {
        for (PropertyModel subProperty : property.getSubProperties()) {
            String fqn = subProperty.getFqn();
            if (viewProperties.containsKey(fqn) && !fetchedProperties.containsKey(fqn)
                    || hasUnfetched(subProperty)) {
                return true;
            }
        }

        return false;
    }

    private void removeFromMap(Map<String, PropertyModel> properties, Collection<PropertyModel> children) {
        for (PropertyModel property : children) {
            // Recursion descends only into children that were actually present, so unmapped
            // branches are not walked.
            if (properties.remove(property.getFqn()) != null) {
                // if there is something to remove, there might be something to remove inside too
                if (property.isClass()) {
                    // remove all subproperties of given property from the map
                    removeFromMap(properties, property.getSubProperties());
                }
            }
        }
    }

    /**
     * Source properties are matched to baseView by name; names that baseView lacks are skipped
     * without a message.
     */
    private void mapRootProperties(View view, Map<String, PropertyModel> targetMap) {
        List<PropertyModel> properties = view.getProperties();
        for (PropertyModel srcProperty : properties) {
            PropertyModel property = baseView.findProperty(srcProperty.getName());
            if (property != null) {
                targetMap.put(property.getFqn(), property);
                if (srcProperty.isClass()) {
                    mapNested(srcProperty, property, targetMap);
                }
            }
        }
    }

    /**
     * Like mapRootProperties, but below the given parent and using the repository's property list
     * for the view.
     */
    private void mapChildren(View view, PropertyModel parent, Map<String, PropertyModel> targetMap) {
        List<PropertyModel> properties = repository.getViewProperties(view);
        for (PropertyModel srcProperty : properties) {
            PropertyModel property = parent.findSubProperty(srcProperty.getName());
            if (property != null) {
                targetMap.put(property.getFqn(), property);
                if (srcProperty.isClass()) {
                    mapNested(srcProperty, property, targetMap);
                }
            }
        }
    }

    /**
     * Nested children come from the repository's child list of the source property, matched by
     * name under the tree node.
     */
    private void mapNested(PropertyModel srcProperty, PropertyModel property, Map<String, PropertyModel> targetMap) {
        List<PropertyModel> properties = repository.getChildProperties(srcProperty);
        for (PropertyModel srcNested : properties) {
            PropertyModel nested = property.findSubProperty(srcNested.getName());
            if (nested != null) {
                targetMap.put(nested.getFqn(), nested);
                if (srcNested.isClass()) {
                    mapNested(srcNested, nested, targetMap);

                    // A nested class property that carries its own view also has that view's
                    // properties mapped against the same nested node.
                    if (srcNested.getView() != null) {
                        for (PropertyModel subProp : srcNested.getView().getProperties()) {
                            mapNested(subProp, nested, targetMap);
                        }
                    }
                }
            }
        }
    }

    /**
     * Walks newTree in order and stops at the first name missing from the old tree, so later
     * siblings are not mapped. An old node without children maps nothing.
     */
    private void mapSubtree(PropertyModel oldTree, Collection<PropertyModel> newTree,
                            Map<String, PropertyModel> targetMap) {
        if (oldTree.getSubProperties().isEmpty()) {
            return;
        }

        for (PropertyModel source : newTree) {
            PropertyModel property = oldTree.findSubProperty(source.getName());
            if (property == null) {
                break;
            }

            targetMap.put(property.getFqn(), property);
            mapSubtree(property, source.getSubProperties(), targetMap);
        }
    }

    private void loadAllClasses() {
        for (PropertyModel property : baseView.getProperties()) {
            if (property.isClass()) {
                // Each root class property gets a fresh visited set.
                visitClassProperties(property, new HashSet<>());
            }
        }
    }

    /**
     * The property's own view is applied first. Each repository child not yet visited then has its
     * view applied and is recursed into, and is added to visited only after that recursion.
     */
    private void visitClassProperties(PropertyModel parentModel, Set<PropertyModel> visited) {
        if (parentModel.getView() != null) {
            applyViewProperties(parentModel, parentModel.getView());
        }

        for (PropertyModel child : repository.getChildProperties(parentModel)) {
            if (visited.contains(child)) {
                continue;
            }

            if (child.getView() != null) {
                applyViewProperties(child, child.getView());
            }

            visitClassProperties(child, visited);

            visited.add(child);
        }
    }

    private void applyViewProperties(PropertyModel parentModel, View view) {
        // Properties named by a view count as both included and fetched. For class ones, the
        // subtree given in the view is mapped into both maps and their own nested views are
        // visited with a fresh set.
        for (PropertyModel viewProp : repository.getViewProperties(view)) {
            PropertyModel property = parentModel.findSubProperty(viewProp.getName());

            if (property != null) {
                viewProperties.put(property.getFqn(), property);
                fetchedProperties.put(property.getFqn(), property);

                if (property.isClass()) {
                    mapSubtree(property, viewProp.getSubProperties(), viewProperties);
                    mapSubtree(property, viewProp.getSubProperties(), fetchedProperties);
                    visitClassProperties(property, new HashSet<>());
                }
            }
        }

        // A view flagged for system properties also marks the parent's audit fields in both maps.
        if (view.isSystemProperties()) {
            parentModel.getSubProperties().forEach(property -> {
                if (ViewPropertiesPanel.auditFields.contains(property.getName())) {
                    viewProperties.put(property.getFqn(), property);
                    fetchedProperties.put(property.getFqn(), property);
                }
            });
        }
    }

    /**
     * Reverses mapRootProperties for one view, but nested removal follows the source view's own
     * sub-properties.
     */
    private void removeRootProperties(View view, Map<String, PropertyModel> properties) {
        for (PropertyModel srcProperty : view.getProperties()) {
            PropertyModel model = baseView.findProperty(srcProperty.getName());
            if (model != null) {
                properties.remove(model.getFqn());
                if (srcProperty.isClass()) {
                    removeNested(srcProperty, model, properties);
                }
            }
        }
    }

    private void removeNested(PropertyModel srcProperty, PropertyModel model, Map<String, PropertyModel> properties) {
        for (PropertyModel subProperty : srcProperty.getSubProperties()) {
            PropertyModel nested = model.findSubProperty(subProperty.getName());
            if (nested != null) {
                properties.remove(nested.getFqn());
                if (subProperty.isClass()) {
                    removeNested(subProperty, nested, properties);
                }
            }
        }
    }

    /**
     * Build base view - complete model of entity with properties specified in workingView passed to current designer.
     *
     * @return base view
     */
    private View buildBaseView() {
        // Starts from the entity's full view and copies the working view's settings onto it. Each
        // unique property then updates the matching class node, or inserts a missing non-class
        // property at the running index. The index counts every processed property, so a second
        // unique property that is missing is inserted at position 1.
        View root = repository.createFullView(workingView.getEntity());

        root.setName(workingView.getName());
        root.setParentName(workingView.getParentName());
        root.setSystemProperties(workingView.isSystemPropertiesEx());
        root.setOverwrite(workingView.isOverwrite());
        root.setXml(workingView.getXml());

        int index = 0;
        for (PropertyModel viewProperty : uniqueProperties(workingView)) {
            if (viewProperty.isClass()) {
                PropertyModel target = root.findProperty(viewProperty.getName());

                if (target != null) {
                    target.setView(viewProperty.getView());
                    target.setViewName(viewProperty.getViewName());
                    target.setLazy(viewProperty.isLazy());
                    target.setFetchType(viewProperty.getFetchType());
                    target.setPath(viewProperty.getPath());
                    fillSubProperties(target, viewProperty);
                } else {
                    // A class property that the entity's full view lacks is logged and skipped,
                    // but the index still advances.
                    logger.error("View {} has no property {}", root, viewProperty.getName());
                }
            } else {
                if (root.findProperty(viewProperty.getName()) == null) {
                    root.getProperties().add(index, new PropertyModel(viewProperty));
                }
            }
            index++;
        }

        return root;
    }

    private List<PropertyModel> uniqueProperties(View view) {
        List<PropertyModel> properties = new ArrayList<>();

        Set<String> processed = new HashSet<>();

        // The first occurrence of a name wins, and allProperties lists the nearest view first. If
        // the child view has a and the parent has a and b, the result is the child's a followed by
        // the parent's b.
        for (PropertyModel property : allProperties(view)) {
            if (!processed.contains(property.getName())) {
                properties.add(property);
                processed.add(property.getName());
            }
        }

        return properties;
    }

    /**
     * Recursive concatenation: the view's own properties first, then each ancestor's in turn.
     */
    private List<PropertyModel> allProperties(View view) {
        View parent = view.getParent();
        if (parent == null) {
            return new ArrayList<>(view.getProperties());
        }

        List<PropertyModel> properties = new ArrayList<>(view.getProperties());
        properties.addAll(allProperties(parent));
        return properties;
    }

    private void fillSubProperties(PropertyModel target, PropertyModel source) {
        // The target's children are first reset to the entity's full set, so the source's settings
        // are applied onto a complete subtree.
        loadEntityProperties(target);

        int index = 0;
        List<PropertyModel> children = source.getSubProperties();
        // A source without children that names a view takes its children from that named view of
        // its entity, ancestors included.
        if (children.isEmpty() && !Strings.isNullOrEmpty(source.getViewName())) {
            View propertyView = source.getEntity().findView(source.getViewName());
            children = allProperties(propertyView);
        }
        for (PropertyModel child : children) {
            if (child.isClass()) {
                PropertyModel property = target.findSubProperty(child.getName());
                if (property != null) {
                    property.setView(child.getView());
                    property.setViewName(child.getViewName());
                    fillSubProperties(property, child);
                }
            } else {
                // Missing non-class children are inserted at the running index, mirroring
                // buildBaseView one level down.
                if (target.findSubProperty(child.getName()) == null) {
                    target.getSubProperties().add(index, new PropertyModel(child));
                }
            }

            index++;
        }
    }

    private void loadEntityProperties(PropertyModel property) {
        Entity entity = property.getEntity();

        // Without an entity a warning is logged and the existing children are left as they are.
        if (entity == null) {
            logger.warn(String.format("View property %s doesn't have an entity it's related with", property.getName()));
            return;
        }

        View v = repository.createFullView(entity);

        Collection<PropertyModel> subProperties = property.getSubProperties();
        subProperties.clear();

        for (PropertyModel subProp : v.getProperties()) {
            // Copies get the property's FQN as their path, so their own FQNs sit under it.
            PropertyModel prop = new PropertyModel(subProp);
            prop.setPath(property.getFqn());
            subProperties.add(prop);
        }

        repository.loadClassProperties(property, true);
    }

    /**
     * Does nothing when both views are null. With a sourceView, the subtree is reloaded and then
     * mapped into both maps from that view. With only originalSource, the subtree is reloaded and
     * loaded through loadChildren, with the property itself pre-marked as visited.
     */
    public void refreshProperty(PropertyModel property, View originalSource, View sourceView) {
        if (sourceView != null) {
            List<PropertyModel> subProperties = property.getSubProperties();
            // The old children are removed from the maps before the list is cleared; clearing
            // first would lose the FQNs needed for removal.
            for (PropertyModel child : subProperties) {
                removeProperty(child);
            }
            // Fetched marks of the old subtree are dropped only when there was an original source
            // view.
            if (originalSource != null) {
                removeFetchedTree(property);
            }
            property.getSubProperties().clear();
            loadSubProperties(property, new HashSet<>());

            mapChildren(sourceView, property, viewProperties);
            mapChildren(sourceView, property, fetchedProperties);
            // Named views on the new children are then applied, which marks their contents as
            // fetched.
            visitClassProperties(property, new HashSet<>());
        } else if (originalSource != null) {
            List<PropertyModel> subProperties = property.getSubProperties();
            for (PropertyModel child : subProperties) {
                removeProperty(child);
            }
            removeFetchedTree(property);
            property.getSubProperties().clear();
            loadSubProperties(property, new HashSet<>());
            loadChildren(property, new HashSet<>(Arrays.asList(property)));
        }
    }

    public boolean hasLockedProperty() {
        // True when a property whose name is in LOCKED_PROPERTIES is included without being
        // fetched, meaning it was not inherited, filtered or taken from a named view.
        for (PropertyModel loadedProperty : viewProperties.values()) {
            if (ModelConstants.LOCKED_PROPERTIES.contains(loadedProperty.getName())
                    && !isFetched(loadedProperty)) {
                return true;
            }
        }
        return false;
    }
}
