/*
 * Tracks which properties of a view are selected, keyed by getFqn(), against one merged tree. That
 * tree starts from the entity's full view and is overlaid with the view and its parent chain. The
 * constructor builds it, then fills two maps: properties for every selected node, and
 * loadedProperties for nodes that come from parent views, nested views, system fields or included
 * paths. loadProperty, updateView, removeProperty and changeView change both the merged nodes'
 * sub-properties and the maps, and getVisibleProperties reads them back as a filtered copy. Views,
 * sub-properties and full or default entity views are all resolved through the ViewFactory.
 */
package com.telsaria.studio.ui.viewproperties;

import com.telsaria.studio.ui.ed.view.ViewPropertiesPanel;
import com.google.common.base.Strings;
import com.telsaria.studio.common.RequiredProperties;
import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.backend.model.views.ViewFactory;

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

public class ViewPropertyTracker {
    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Copy of the constructor's view; the view object passed in is not modified here.
     */
    private View workingView;
    /**
     * Head of the parent chain whose properties are currently in the maps; changeView walks it to
     * remove them before swapping in a new chain.
     */
    private View parentView;
    /**
     * Tree built from the entity's full view. Every map entry refers to one of its nodes, so
     * lookups by name elsewhere always go through it.
     */
    private View mergedView;
    private ViewFactory viewLoader;

    /**
     * getFqn() to merged node for every selected property.
     */
    private Map<String, View.Property> properties;
    /**
     * getFqn() to merged node for properties marked as loaded; hasMissingRequired and
     * getVisibleProperties treat these differently from plain selections.
     */
    private Map<String, View.Property> loadedProperties;
    /**
     * Entries of the form entityName.propertyName that includeProperty marks as selected and
     * loaded.
     */
    private List<String> includedPaths;

    public ViewPropertyTracker(View view, ViewFactory viewLoader, List<String> includedPaths) {
        this.viewLoader = viewLoader;
        workingView = new View(view);

        for (View.Property prop : workingView.getProperties()) {
            // Each copied property is initialised through the loader before the merged view is
            // built from them.
            viewLoader.initProperty(prop, true);
        }

        // The maps and includedPaths are set only after the merged view exists and before
        // loadView, because loadView matches against mergedView and includeProperty reads
        // includedPaths.
        mergedView = buildMergedView();
        properties = new HashMap<>();
        loadedProperties = new HashMap<>();
        this.includedPaths = includedPaths;
        loadView(workingView);
    }

    /**
     * Order: the view's own properties, then properties from views attached to class properties,
     * then every ancestor into both maps, then system fields and included paths. An ancestor
     * property therefore ends up in loadedProperties even when the view itself also lists it.
     */
    private void loadView(View view) {
        collectProperties(view, properties);
        applyAllViews();

        parentView = view.getParent();
        View parent = parentView;
        while (parent != null) {
            collectProperties(parent, loadedProperties);
            collectProperties(parent, properties);
            parent = parent.getParent();
        }
        applyViewProperties();
    }

    public boolean isLoaded(View.Property property) {
        return loadedProperties.containsKey(property.getFqn());
    }

    /**
     * Selects the property, and for a class property replaces its sub-properties with the entity's
     * full view. The loaded set guards against revisiting the same property. With an entity, the
     * property switches to that entity's "_minimal" view and updateView applies it; without one,
     * default-view sub-properties are loaded one by one.
     */
    public void loadProperty(View.Property property, Set<View.Property> loaded) {
        properties.put(property.getFqn(), property);

        if (property.isClass()) {
            reloadSubProperties(property);

            if (!loaded.contains(property)) {
                loaded.add(property);
                EntityModel entity = property.getEntity();
                if (entity != null) {
                    View minimal = entity.findView("_minimal");
                    property.setView(minimal);
                    updateView(property, null, minimal);
                } else {
                    loadMatchingProperties(property, loaded);
                }
            }
        }
    }

    /**
     * Rebuilds sub-properties as copies of the property's own view's properties, each pathed under
     * the property and expanded further when it has resolved sub-properties. Entity properties
     * that view does not mention are then appended, so view properties come first. Nothing happens
     * when the property has no entity.
     */
    private void expandSubProperties(View.Property property, Set<View.Property> processed) {
        View view = property.getView();
        if (property.getEntity() == null)
            return;

        if (property.getView() != null) {
            Collection<View.Property> viewProperties = viewLoader.resolveProperties(view);
            for (View.Property prop : viewProperties) {
                View.Property copy = new View.Property(prop);
                copy.setPath(property.getFqn());
                property.getSubProperties().add(copy);

                if (!processed.contains(copy) && !viewLoader.resolveSubProperties(copy).isEmpty()) {
                    expandSubProperties(copy, processed);
                    processed.add(copy);
                }
            }
        }

        Collection<View.Property> systemProperties = viewLoader.createFullView(property.getEntity()).getProperties();
        for (View.Property systemProperty : systemProperties) {
            View.Property found = property.findSubProperty(systemProperty.getName());
            if (found == null) {
                View.Property copy = new View.Property(systemProperty);
                copy.setPath(property.getFqn());
                property.getSubProperties().add(copy);
            }
        }
    }

    /**
     * Loads each sub-property whose name appears in the entity's default view, recursing through
     * loadProperty with the same loaded set.
     */
    public void loadMatchingProperties(View.Property property, Set<View.Property> loaded) {
        View.Property found;Collection<View.Property> entityProperties = viewLoader.createDefaultView(property.getEntity()).getProperties();
        for (View.Property entityProperty : entityProperties) {
            found = property.findSubProperty(entityProperty.getName());

            if (found != null) {
                loadProperty(found, loaded);
            }
        }
    }

    public void putProperty(View.Property property) {
        properties.put(property.getFqn(), property);
    }

    /**
     * Removing a class property also drops its whole sub-tree from both maps. The property's own
     * key is removed from properties only.
     */
    public void removeProperty(View.Property property) {
        properties.remove(property.getFqn());
        if (property.isClass()) {
            removeRecursively(properties, property.getSubProperties());
            removeRecursively(loadedProperties, property.getSubProperties());
        }
    }

    /**
     * True for null or when none of the nodes' properties is selected; a single selected child
     * gives false.
     */
    public boolean isDisjointFrom(List<PropertyNode> children) {
        if (children == null)
            return true;

        for (PropertyNode child : children) {
            if (containsProperty(child.getProperty()))
                return false;
        }

        return true;
    }

    public boolean containsProperty(View.Property property) {
        return properties.containsKey(property.getFqn());
    }

    public void addLoaded(View.Property property) {
        loadedProperties.put(property.getFqn(), property);
    }

    public void removeLoaded(View.Property property) {
        loadedProperties.remove(property.getFqn());
    }

    /**
     * Marks every descendant as loaded, descending the whole sub-property tree; the property
     * itself is not marked.
     */
    public void addLoadedSubProperties(View.Property property) {
        for (View.Property sub : property.getSubProperties()) {
            loadedProperties.put(sub.getFqn(), sub);
            addLoadedSubProperties(sub);
        }
    }

    private void applyViewProperties() {
        mergedView.getProperties().forEach(property -> includeProperty(property, mergedView.getEntity()));
    }

    /**
     * System fields are always selected and loaded. Other properties are selected only when entity
     * name plus "." plus property name is in includedPaths; for example entity Order with property
     * customer needs "Order.customer". Otherwise class properties recurse into their
     * sub-properties with their own entity. A null entity means only system fields are recorded at
     * that level.
     */
    private void includeProperty(View.Property property, @Nullable EntityModel entity) {
        if (!ViewPropertiesPanel.SYSTEM_FIELDS.contains(property.getName())) {
            if (entity == null || !includedPaths.contains(entity.getName() + "." + property.getName())) {
                if (property.isClass()) {
                    for (View.Property subProperty : property.getSubProperties()) {
                        includeProperty(subProperty, property.getEntity());
                    }
                }
                return;
            }
        }
        properties.put(property.getFqn(), property);
        loadedProperties.put(property.getFqn(), property);
    }

    /**
     * Removes loaded marks from every descendant but not from the property itself.
     */
    public void removeLoadedSubProperties(View.Property property) {
        for (View.Property sub : property.getSubProperties()) {
            loadedProperties.remove(sub.getFqn());
            removeLoadedSubProperties(sub);
        }
    }

    /**
     * Loaded marks are cleared completely, and the old chain's properties are removed from
     * properties only. The view's own selections survive unless an old ancestor also listed them,
     * because removal goes by merged node. The new chain is then added to both maps, and nested
     * views, system fields and included paths are reapplied.
     */
    public void changeView(View newView) {
        loadedProperties.clear();
        while (parentView != null) {
            removeProperties(parentView, properties);
            parentView = parentView.getParent();
        }

        parentView = newView;
        View parent = newView;
        while (parent != null) {
            collectProperties(parent, loadedProperties);
            collectProperties(parent, properties);
            parent = parent.getParent();
        }
        applyAllViews();
        applyViewProperties();
    }

    public View getMergedView() {
        return mergedView;
    }

    public List<View.Property> getVisibleProperties() {
        // A top-level property is returned when selected and either not loaded or with some
        // selected descendant that is not loaded. For example, an inherited class property with
        // one own selected child is kept, and the copy holds just that child.
        List<View.Property> visibleProperties = new ArrayList<>(mergedView.getProperties().size() * 2);
        for (View.Property mainProperty : mergedView.getProperties()) {
            String fqn = mainProperty.getFqn();
            if (properties.containsKey(fqn) && (!loadedProperties.containsKey(fqn) || hasUnloadedChildren(mainProperty))) {
                View.Property copied = copyProperty(mainProperty, null, new HashSet<>());
                if (copied != null)
                    visibleProperties.add(copied);
            }
        }
        return visibleProperties;
    }

    /**
     * Mirrors collectProperties, removing instead of adding. Names are matched against the merged
     * view, so only merged nodes' keys are removed.
     */
    private void removeProperties(View view, Map<String, View.Property> target) {
        for (View.Property prop : view.getProperties()) {
            View.Property found = mergedView.findProperty(prop.getName());
            if (found != null) {
                target.remove(found.getFqn());
            }
            if (prop.isClass() && found != null) {
                removeSubProperties(prop, found, target);
            }
        }
    }

    private void removeSubProperties(View.Property property, View.Property baseProperty, Map<String, View.Property> target) {
        for (View.Property subProp : property.getSubProperties()) {
            View.Property found = baseProperty.findSubProperty(subProp.getName());
            if (found != null) {
                target.remove(found.getFqn());
                if (subProp.isClass()) {
                    removeSubProperties(subProp, found, target);
                }
            }
        }
    }

    /**
     * True when a name from RequiredProperties.PROPERTY_NAMES is selected but not marked loaded.
     */
    public boolean hasMissingRequired() {
        for (View.Property p : properties.values()) {
            if (RequiredProperties.PROPERTY_NAMES.contains(p.getName())) {
                if (!isLoaded(p))
                    return true;
            }
        }
        return false;
    }

    @Nullable
    private View.Property copyProperty(View.Property p, View.Property parent, Set<View.Property> branch) {
        if (branch.contains(p))
            return null;

        branch.add(p);

        if (!p.isClass())
            return new View.Property(p);

        View.Property copied = new View.Property();
        copied.setClass(p.isClass());
        copied.setEntity(p.getEntity());
        copied.setLazy(p.isLazy());
        copied.setFetchType(p.getFetchType());
        copied.setName(p.getName());
        copied.setView(p.getView());
        copied.setViewName(p.getViewName());

        if (parent != null)
            copied.setPath(parent.getFqn());

        // Children are filtered with the same rule as top-level properties in
        // getVisibleProperties.
        for (View.Property child : p.getSubProperties()) {
            String fqn = child.getFqn();
            if (properties.containsKey(fqn) && (!loadedProperties.containsKey(fqn) || hasUnloadedChildren(child))) {
                View.Property c = copyProperty(child, copied, branch);
                if (c != null)
                    copied.getSubProperties().add(c);
            }
        }
        return copied;
    }

    private boolean hasUnloadedChildren(View.Property p) {
        for (View.Property child : p.getSubProperties()) {
            String fqn = child.getFqn();
            // Because && binds before ||, a child counts when it is selected but not loaded, or
            // when any of its descendants does.
            if (properties.containsKey(fqn) && !loadedProperties.containsKey(fqn) || hasUnloadedChildren(child))
                return true;
        }
        return false;
    }

    private void removeRecursively(Map<String, View.Property> target, Collection<View.Property> subProperties) {
        for (View.Property p : subProperties) {
            // Recursion continues only below keys that were actually present in the map.
            View.Property removed = target.remove(p.getFqn());
            if (removed != null && p.isClass()) {
                removeRecursively(target, p.getSubProperties());
            }
        }
    }

    /**
     * Matches each view property by name against the merged view's top level, stores the merged
     * node, and for class properties descends into its resolved sub-properties.
     */
    private void collectProperties(View view, Map<String, View.Property> target) {
        Collection<View.Property> properties = view.getProperties();
        for (View.Property p : properties) {
            View.Property found = mergedView.findProperty(p.getName());
            if (found != null) {
                target.put(found.getFqn(), found);
                if (p.isClass()) {
                    collectSubProperties(p, found, target);
                }
            }
        }
    }

    /**
     * Same matching as collectProperties, but against a given property's sub-properties and the
     * loader's resolved properties of the view.
     */
    private void collectEntityProperties(View parent, View.Property parentProperty, Map<String, View.Property> target) {
        Collection<View.Property> properties = viewLoader.resolveProperties(parent);
        for (View.Property p : properties) {
            View.Property found = parentProperty.findSubProperty(p.getName());
            if (found != null) {
                target.put(found.getFqn(), found);
                if (p.isClass())
                    collectSubProperties(p, found, target);
            }
        }
    }

    /**
     * When the target is a class with an entity but no sub-properties yet, it is filled from the
     * entity's full view and the lookup is retried once. For a class child, its resolved
     * sub-properties are walked, and so is each property of the child's own view, resolved against
     * the same target child.
     */
    private void collectSubProperties(View.Property p, View.Property target, Map<String, View.Property> into) {
        Collection<View.Property> children = viewLoader.resolveSubProperties(p);
        for (View.Property c : children) {
            View.Property targetChild = target.findSubProperty(c.getName());

            if (targetChild == null && target.isClass() && target.getEntity() != null && target.getSubProperties().isEmpty()) {
                reloadSubProperties(target);
                targetChild = target.findSubProperty(c.getName());
            }
            if (targetChild != null) {
                into.put(targetChild.getFqn(), targetChild);
                if (c.isClass()) {
                    collectSubProperties(c, targetChild, into);
                    if (c.getView() != null) {
                        Collection<View.Property> properties = c.getView().getProperties();
                        for (View.Property p1 : properties) {
                            collectSubProperties(p1, targetChild, into);
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces the property's sub-properties with copies of the entity's full view properties,
     * each re-pathed under this property's FQN. Earlier sub-property objects are lost.
     */
    private void reloadSubProperties(View.Property prop) {
        EntityModel entity = prop.getEntity();
        View newView = viewLoader.createFullView(entity);
        Collection<View.Property> oldSub = prop.getSubProperties();
        oldSub.clear();
        for (View.Property p : newView.getProperties()) {
            View.Property copy = new View.Property(p);
            copy.setPath(prop.getFqn());
            oldSub.add(copy);
        }
    }

    /**
     * A source property with no match is skipped. Later siblings are still collected.
     */
    private void collectNested(View.Property parent, Collection<View.Property> fromSource, Map<String, View.Property> into) {
        // Stops as soon as the target has no sub-properties, since no name could match.
        if (parent.getSubProperties().isEmpty())
            return;

        for (View.Property p : fromSource) {
            View.Property child = parent.findSubProperty(p.getName());
            if (child == null)
                continue;

            into.put(child.getFqn(), child);
            collectNested(child, p.getSubProperties(), into);
        }
    }

    /**
     * Applies attached views for every top-level class property of the merged view, each with a
     * fresh processed set.
     */
    private void applyAllViews() {
        for (View.Property property : mergedView.getProperties()) {
            if (property.isClass()) {
                applyViewRecursively(property, new HashSet<>());
            }
        }
    }

    /**
     * processed prevents visiting the same resolved sub-property twice within one walk. A
     * sub-property is added to it only after its own walk finishes.
     */
    private void applyViewRecursively(View.Property entityProperty, Set<View.Property> processed) {
        if (entityProperty.getView() != null) {
            applyViewTo(entityProperty, entityProperty.getView());
        }

        for (View.Property p : viewLoader.resolveSubProperties(entityProperty)) {
            if (processed.contains(p))
                continue;

            if (p.getView() != null) {
                applyViewTo(p, p.getView());
            }
            applyViewRecursively(p, processed);
            processed.add(p);
        }
    }

    /**
     * Each sub-property named in the view is selected and marked loaded. For class matches, the
     * nested selections of the view property are copied in and their own views applied. When the
     * view includes system properties, audit fields among the direct sub-properties are marked as
     * well.
     */
    private void applyViewTo(View.Property p, View view) {
        View.Property found;
        for (View.Property property : viewLoader.resolveProperties(view)) {
            found = p.findSubProperty(property.getName());
            if (found != null) {
                properties.put(found.getFqn(), found);
                loadedProperties.put(found.getFqn(), found);
                if (found.isClass()) {
                    collectNested(found, property.getSubProperties(), properties);
                    collectNested(found, property.getSubProperties(), loadedProperties);

                    applyViewRecursively(found, new HashSet<>());
                }
            }
        }

        if (view.isSystemProperties()) {
            p.getSubProperties().forEach(sub -> {
                if (ViewPropertiesPanel.AUDIT_FIELDS.contains(sub.getName())) {
                    properties.put(sub.getFqn(), sub);
                    loadedProperties.put(sub.getFqn(), sub);
                }
            });
        }
    }

    /**
     * The nearest view wins on duplicate names. For a view with name and total whose parent has
     * name and date, the result is the view's name, the view's total and the parent's date.
     */
    private List<View.Property> collectUniqueProperties(View aView) {
        List<View.Property> properties = new ArrayList<>();
        Set<String> processed = new HashSet<>();
        Collection<View.Property> viewProperties = collectAllProperties(aView);
        for (View.Property aViewProperty : viewProperties) {
            if (!processed.contains(aViewProperty.getName())) {
                properties.add(aViewProperty);
                processed.add(aViewProperty.getName());
            }
        }
        return properties;
    }

    /**
     * The view's own properties come first, followed by each ancestor's in order up the chain.
     */
    private List<View.Property> collectAllProperties(View aView) {
        View parent = aView.getParent();
        if (parent == null) {
            return new ArrayList<>(aView.getProperties());
        }
        List<View.Property> properties = new ArrayList<>(aView.getProperties());
        List<View.Property> parentProperties = collectAllProperties(parent);
        properties.addAll(parentProperties);
        return properties;
    }

    /**
     * Refills the source property from its entity's full view, then overlays the base. Class
     * sub-properties copy view, view name and fetch type and merge recursively. Missing non-class
     * sub-properties are inserted at the base's position. When the base has no sub-properties but
     * names a view, that named view and its parents serve as the base.
     */
    private void mergeView(View.Property sourceProperty, View.Property baseProperty) {
        loadViewEntity(sourceProperty);

        Collection<View.Property> properties = baseProperty.getSubProperties();
        if (properties.isEmpty() && !Strings.isNullOrEmpty(baseProperty.getViewName())) {
            properties = collectAllProperties(baseProperty.getEntity().findView(baseProperty.getViewName()));
        }

        int index = 0;
        View.Property found;
        for (View.Property property : properties) {
            if (property.isClass()) {
                found = sourceProperty.findSubProperty(property.getName());
                if (found != null) {
                    found.setView(property.getView());
                    found.setViewName(property.getViewName());
                    found.setFetchType(property.getFetchType());
                    mergeView(found, property);
                }
            } else if (sourceProperty.findSubProperty(property.getName()) == null) {
                sourceProperty.getSubProperties().add(index, new View.Property(property));
            }
            // index advances for every base property, including class ones, so inserted properties
            // keep the base's ordering.
            index++;
        }
    }

    private void loadViewEntity(View.Property property) {
        EntityModel entity = property.getEntity();
        // Without an entity the sub-properties are left as they are and only a warning is logged.
        if (entity == null) {
            log.warn(String.format("View property %s doesn't have an entity it's related with", property.getName()));
            return;
        }
        View newView = viewLoader.createFullView(entity);

        Collection<View.Property> oldSub = property.getSubProperties();
        oldSub.clear();
        for (View.Property p : newView.getProperties()) {
            View.Property copy = new View.Property(p);
            copy.setPath(property.getFqn());
            oldSub.add(copy);
        }

        // The property is initialised only after its sub-properties have been rebuilt.
        viewLoader.initProperty(property, true);
    }

    /**
     * expandSubProperties reads the property's own view, so callers such as loadProperty set it to
     * newView first. With a new view, old children are deselected, the tree is rebuilt, and the
     * new view's properties are selected and loaded. Clearing the view with only oldView set
     * rebuilds the tree and loads default-view matches. When both views are null nothing happens.
     */
    public void updateView(View.Property property, View oldView, View newView) {
        if (newView != null) {
            for (View.Property child : property.getSubProperties()) {
                removeProperty(child);
            }
            if (oldView != null) {
                // Loaded marks are removed before clear, while the old sub-properties are still
                // reachable.
                removeLoadedSubProperties(property);
            }
            property.getSubProperties().clear();

            expandSubProperties(property, new HashSet<>());

            collectEntityProperties(newView, property, properties);
            collectEntityProperties(newView, property, loadedProperties);

            applyViewRecursively(property, new HashSet<>());

        } else if (oldView != null) {
            for (View.Property child : property.getSubProperties()) {
                removeProperty(child);
            }
            removeLoadedSubProperties(property);
            property.getSubProperties().clear();
            expandSubProperties(property, new HashSet<>());
            // The loaded set is seeded with the property itself so loadProperty does not re-enter
            // it.
            loadMatchingProperties(property, new HashSet<>(Arrays.asList(property)));
        }
    }

    private View buildMergedView() {
        // Starting from the full entity view, every entity property already exists, so the loop
        // below mostly annotates existing nodes.
        View mergedView = viewLoader.createFullView(workingView.getEntity());
        mergedView.setName(workingView.getName());
        mergedView.setParentName(workingView.getParentName());
        // The system-properties flag is taken from isSystemPropertiesEx, not isSystemProperties.
        mergedView.setSystemProperties(workingView.isSystemPropertiesEx());
        mergedView.setOverwrite(workingView.isOverwrite());
        mergedView.setXml(workingView.getXml());

        int index = 0;
        for (View.Property p : collectUniqueProperties(workingView)) {
            if (p.isClass()) {
                View.Property found = mergedView.findProperty(p.getName());
                if (found != null) {
                    found.setView(p.getView());
                    found.setViewName(p.getViewName());
                    found.setLazy(p.isLazy());
                    found.setFetchType(p.getFetchType());
                    found.setPath(p.getPath());
                    mergeView(found, p);
                } else {
                    // A class property absent from the entity's full view is logged and skipped,
                    // leaving it out of the merged tree.
                    log.error("View {} has no property {}", mergedView, p.getName());
                }
            } else {
                // A non-class property is inserted at its position among the unique properties
                // only when the full view lacks that name.
                if (mergedView.findProperty(p.getName()) == null)
                    mergedView.getProperties().add(index, new View.Property(p));
            }
            index++;
        }
        return mergedView;
    }
}
