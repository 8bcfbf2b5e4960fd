/*
 * Decides which properties of an edited view are shown in the editor. A merged view is built from
 * the entity's minimal view plus the properties of the edited view and all its parents. Two maps
 * keyed by fully qualified name then classify merged-view properties: known means part of the
 * tree, and loaded means inherited from a parent, pulled in by a nested view, a system property,
 * or restricted or hidden. getVisibleProperties returns copies of properties that are known and
 * either not loaded or have a visible descendant. Callers change this state with
 * register/unregister, mark/unmark, updateProperty and switchParent; every lookup keys on getFqn,
 * so a property's path must be set before it enters a map.
 */
package com.telsaria.studio.ui.viewdesign;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.view.ViewLoader;
import com.telsaria.studio.common.StudioConstants;
import com.telsaria.studio.common.model.Config;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.ViewProperty;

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
 * Keeps state of view properties
 */
public class ViewPropertyManager {
    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Copy of the view given to the constructor; its properties are initialised through
     * viewLoader.
     */
    private View editedView;

    /**
     * Direct parent of the edited view; switchParent walks this chain and replaces it.
     */
    private View parentView;
    /**
     * Built once in the constructor. The collect methods record property objects from this tree,
     * found by name, rather than the objects from the views they walk.
     */
    private View mergedView;

    private ViewLoader viewLoader;

    // These properties are known, but not necessarily loaded
    private Map<String, ViewProperty> knownProperties;
    // Properties that are present in parent views or restricted from editing
    private Map<String, ViewProperty> loadedProperties;

    /**
     * Entries of the form entityName.propertyName; matching properties are treated as restricted.
     */
    private List<String> hiddenPaths;

    /**
     * Order matters: mergedView is built after the properties are initialised, and before
     * initFromView, because collectProperties and applyRestrictions look names up in it. Both maps
     * must exist before initFromView fills them.
     */
    public ViewPropertyManager(View view, ViewLoader viewLoader, List<String> hiddenPaths) {
        this.viewLoader = viewLoader;

        editedView = new View(view);
        for (ViewProperty property : editedView.getProperties()) {
            viewLoader.initProperty(property, true);
        }

        mergedView = buildMergedView();

        knownProperties = new HashMap<>();
        loadedProperties = new HashMap<>();

        this.hiddenPaths = hiddenPaths;

        initFromView(editedView);
    }

    /**
     * Collects all known properties from given view and all its base views. Recursively checks nested properties and
     * all registered views.
     * @param view editing view
     */
    private void initFromView(View view) {
        // The edited view's own properties become known only. Each ancestor's properties become
        // both known and loaded, so inherited ones stay hidden unless they have visible children.
        collectProperties(view, knownProperties);
        loadAllViews();

        parentView = view.getParent();

        View base = parentView;
        while (base != null) {
            collectProperties(base, loadedProperties);
            collectProperties(base, knownProperties);
            base = base.getParent();
        }

        applyRestrictions();
    }

    public boolean isLoaded(ViewProperty property) {
        return loadedProperties.containsKey(property.getFqn());
    }

    /**
     * Registers the property as known and, for a class property, rebuilds its sub-properties from
     * the entity's minimal view, with paths under the property's fqn. processed stops a second
     * expansion: with an entity the _minimal view is applied through updateProperty, otherwise the
     * nested properties are loaded.
     */
    public void loadProperty(ViewProperty property, Set<ViewProperty> processed) {
        knownProperties.put(property.getFqn(), property);
        if (!property.isClass()) {
            return;
        }

        // First load all local properties
        Config entity = property.getEntity();

        View minimalView = viewLoader.createEntityView(entity);
        Collection<ViewProperty> localProperties = property.getSubProperties();
        // Existing sub-properties are dropped so that repeated loads do not duplicate entries.
        localProperties.clear();

        for (ViewProperty minimalProperty : minimalView.getProperties()) {
            ViewProperty local = new ViewProperty(minimalProperty);
            local.setPath(property.getFqn());
            localProperties.add(local);
        }

        if (!processed.contains(property)) {
            processed.add(property);

            if (entity != null) {
                View minimal = entity.getView("_minimal");
                property.setView(minimal);
                updateProperty(property, null, minimal);
            } else {
                loadNestedProperties(property, processed);
            }
        }
    }

    /**
     * Adds copies of the view's properties under property, recursing into those that have nested
     * properties. It then appends minimal-view properties whose names are still missing, so
     * entries from the view take precedence over minimal ones. Does nothing without an entity.
     */
    private void loadSubProperties(ViewProperty property, Set<ViewProperty> processed) {
        View view = property.getView();
        if (property.getEntity() == null) {
            // property has no entity that it's related with
            return;
        }
        if (property.getView() != null) {
            for (ViewProperty viewProperty : viewLoader.getViewProperties(view)) {
                ViewProperty local = new ViewProperty(viewProperty);
                local.setPath(property.getFqn());
                property.getSubProperties().add(local);
                // Recursion is skipped for copies already processed and for copies without nested
                // properties; a copy joins processed only after its own recursion returns.
                if (processed.contains(local) || viewLoader.getNestedProperties(local).isEmpty()) {
                    continue;
                }
                loadSubProperties(local, processed);
                processed.add(local);
            }
        }
        View minimalView = viewLoader.createEntityView(property.getEntity());
        for (ViewProperty minimalProperty : minimalView.getProperties()) {
            if (property.getSubProperty(minimalProperty.getName()) != null) {
                continue;
            }
            ViewProperty local = new ViewProperty(minimalProperty);
            local.setPath(property.getFqn());
            property.getSubProperties().add(local);
        }
    }

    /**
     * Checks all nested properties of {@code property} and its known sub-properties.
     * @param property property
     */
    public void loadNestedProperties(ViewProperty property, Set<ViewProperty> processed) {
        // Now check other nested properties
        View localView = viewLoader.getEntityView(property.getEntity());
        // Only sub-properties that exist on property and also appear in the entity view are
        // loaded; a name missing on either side is skipped.
        for (ViewProperty localProperty : localView.getProperties()) {
            ViewProperty viewProperty = property.getSubProperty(localProperty.getName());
            if (viewProperty == null) {
                continue;
            }
            loadProperty(viewProperty, processed);
        }
    }

    /**
     * Makes the property known without loading it, so it becomes visible unless it is also marked
     * loaded.
     */
    public void registerProperty(ViewProperty property) {
        knownProperties.put(property.getFqn(), property);
    }

    /**
     * Removes the property from the known map and, for a class property, removes its descendants
     * from both maps. The property's own loaded entry is left to unmarkLoaded.
     */
    public void unregisterProperty(ViewProperty property) {
        knownProperties.remove(property.getFqn());

        if (property.isClass()) {
            removeRecursively(knownProperties, property.getSubProperties());
            removeRecursively(loadedProperties, property.getSubProperties());
        }
    }

    /**
     * True when tableMappings is null or none of the mapped properties is known; a single known
     * mapping property gives false.
     */
    public boolean isUnreferenced(List<TableMappingEditor> tableMappings) {
        if (tableMappings == null) {
            return true;
        }

        for (TableMappingEditor mapping : tableMappings) {
            ViewProperty property = mapping.getProperty();
            if (isKnownProperty(property)) {
                return false;
            }
        }
        return true;
    }

    public boolean isKnownProperty(ViewProperty property) {
        return knownProperties.containsKey(property.getFqn());
    }

    public void markLoaded(ViewProperty property) {
        loadedProperties.put(property.getFqn(), property);
    }

    public void unmarkLoaded(ViewProperty property) {
        loadedProperties.remove(property.getFqn());
    }

    /**
     * Marks every descendant as loaded, depth first, but not property itself.
     */
    public void markSubPropertiesLoaded(ViewProperty property) {
        Collection<ViewProperty> subProperties = property.getSubProperties();
        for (ViewProperty subProperty : subProperties) {
            loadedProperties.put(subProperty.getFqn(), subProperty);
            markSubPropertiesLoaded(subProperty);
        }
    }

    private void applyRestrictions() {
        mergedView.getProperties().forEach(p -> {
            checkRestriction(p, mergedView.getEntity());
        });
    }

    /**
     * A property whose name is restricted, or whose entityName.name is in hiddenPaths, is put in
     * both maps so it stays hidden, and recursion stops there. Top-level names are checked against
     * the merged view's entity, and nested names against the owning property's entity.
     */
    private void checkRestriction(ViewProperty property, @Nullable Config config) {
        if (ViewPropertiesPanel.RESTRICTED_PROPERTIES.contains(property.getName()) ||
                (config != null && hiddenPaths.contains(config.getName() + "." + property.getName()))) {
            knownProperties.put(property.getFqn(), property);
            loadedProperties.put(property.getFqn(), property);
        } else if (property.isClass()) {
            for (ViewProperty subProperty : property.getSubProperties()) {
                checkRestriction(subProperty, property.getEntity());
            }
        }
    }

    /**
     * Removes every descendant from the loaded map, so any that are still known become visible
     * again.
     */
    public void clearLoadedSubProperties(ViewProperty property) {
        for (ViewProperty loadedProperty : property.getSubProperties()) {
            loadedProperties.remove(loadedProperty.getFqn());
            clearLoadedSubProperties(loadedProperty);
        }
    }

    /**
     * Clears all loaded entries and removes the old ancestors' properties from the known map. It
     * then records the new chain as known and loaded, and re-applies nested views and
     * restrictions. The edited view's own properties stay known. mergedView is not rebuilt, so
     * only names already in it are collected.
     */
    public void switchParent(View parent) {
        loadedProperties.clear();

        while (parentView != null) {
            removeViewProperties(parentView, knownProperties);
            parentView = parentView.getParent();
        }

        this.parentView = parent;
        while (parent != null) {
            collectProperties(parent, loadedProperties);
            collectProperties(parent, knownProperties);
            parent = parent.getParent();
        }
        loadAllViews();
        applyRestrictions();
    }

    public View getMergedView() {
        return mergedView;
    }

    public List<ViewProperty> getVisibleProperties() {
        List<ViewProperty> result = new ArrayList<>(mergedView.getProperties().size() * 2);
        for (ViewProperty property : mergedView.getProperties()) {
            // Shown when known and either not loaded or with a visible descendant. For example, an
            // inherited class property with one locally added sub-property is loaded but still
            // shown.
            if (knownProperties.containsKey(property.getFqn()) &&
                    (!loadedProperties.containsKey(property.getFqn()) || hasVisibleChildren(property))) {
                // Each top-level copy gets a fresh processed set, so repeat detection works per
                // subtree.
                ViewProperty visibleProperty = copyProperty(property, null, new HashSet<>());
                if (visibleProperty != null) {
                    result.add(visibleProperty);
                }
            }
        }
        return result;
    }

    @Nullable
    private ViewProperty copyProperty(ViewProperty property, ViewProperty parent, Set<ViewProperty> processed) {
        if (processed.contains(property)) {
            return null;
        }
        processed.add(property);

        if (!property.isClass()) {
            return new ViewProperty(property);
        }

        ViewProperty visibleProperty = new ViewProperty();
        visibleProperty.setClass(property.isClass());
        visibleProperty.setEntity(property.getEntity());
        visibleProperty.setLazy(property.isLazy());
        visibleProperty.setFetchType(property.getFetchType());
        visibleProperty.setName(property.getName());
        visibleProperty.setView(property.getView());
        visibleProperty.setViewName(property.getViewName());
        if (parent != null) {
            visibleProperty.setPath(parent.getFqn());
        }

        for (ViewProperty subProperty : property.getSubProperties()) {
            String fqn = subProperty.getFqn();
            if (knownProperties.containsKey(fqn) &&
                    (!loadedProperties.containsKey(fqn) || hasVisibleChildren(subProperty))) {
                ViewProperty visibleSubProperty = copyProperty(subProperty, visibleProperty, processed);
                if (visibleSubProperty != null) {
                    visibleProperty.getSubProperties().add(visibleSubProperty);
                }
            }
        }
        return visibleProperty;
    }

    /**
     * True if any descendant at any depth is known and not loaded.
     */
    private boolean hasVisibleChildren(ViewProperty property) {
        for (ViewProperty subProperty : property.getSubProperties()) {
            String fqn = subProperty.getFqn();
            if ((knownProperties.containsKey(fqn) && !loadedProperties.containsKey(fqn)) ||
                    hasVisibleChildren(subProperty)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Descends only into class properties that were present in the map; when an entry is absent,
     * its subtree is not visited.
     */
    private void removeRecursively(Map<String, ViewProperty> map, Collection<ViewProperty> subProperties) {
        for (ViewProperty subProperty : subProperties) {
            if (map.remove(subProperty.getFqn()) != null && subProperty.isClass()) {
                removeRecursively(map, subProperty.getSubProperties());
            }
        }
    }

    /**
     * Each property of baseView is matched by name to the merged-view property, and that merged
     * object is recorded; class properties are followed into their nested properties. Names
     * missing from mergedView are skipped.
     */
    private void collectProperties(View baseView, Map<String, ViewProperty> result) {
        for (ViewProperty viewProperty : baseView.getProperties()) {
            ViewProperty usage = mergedView.getProperty(viewProperty.getName());
            if (usage == null) {
                continue;
            }
            result.put(usage.getFqn(), usage);
            if (viewProperty.isClass()) {
                collectViewProperties(viewProperty, usage, result);
            }
        }
    }

    /**
     * Records the sub-properties of viewProperty named in mergedView's properties, and follows
     * class ones into their nested properties.
     */
    private void collectNestedProperties(View mergedView, ViewProperty viewProperty, Map<String, ViewProperty> result) {
        for (ViewProperty usage : viewLoader.getViewProperties(mergedView)) {
            ViewProperty mergedProperty = viewProperty.getSubProperty(usage.getName());
            if (mergedProperty == null) {
                continue;
            }
            result.put(mergedProperty.getFqn(), mergedProperty);
            if (usage.isClass()) {
                collectViewProperties(usage, mergedProperty, result);
            }
        }
    }

    /**
     * Walks viewLoader's nested properties of usage and records the matching sub-property objects
     * of viewProperty. For class properties it also walks the properties of the nested property's
     * own view against the same merged sub-property.
     */
    private void collectViewProperties(ViewProperty usage, ViewProperty viewProperty, Map<String, ViewProperty> result) {
        for (ViewProperty property : viewLoader.getNestedProperties(usage)) {
            ViewProperty mergedProperty = viewProperty.getSubProperty(property.getName());
            if (mergedProperty == null) {
                continue;
            }
            result.put(mergedProperty.getFqn(), mergedProperty);
            if (property.isClass()) {
                collectViewProperties(property, mergedProperty, result);
                View subView = property.getView();
                if (subView != null) {
                    for (ViewProperty subElement : subView.getProperties()) {
                        collectViewProperties(subElement, mergedProperty, result);
                    }
                }
            }
        }
    }

    /**
     * Pairs properties with usage's sub-properties by name and recurses down both trees together;
     * stops when usage has no sub-properties.
     */
    private void collectSubProperties(
            ViewProperty usage, Collection<ViewProperty> properties, Map<String, ViewProperty> result) {
        if (usage.getSubProperties().isEmpty()) {
            return;
        }
        for (ViewProperty element : properties) {
            ViewProperty mergedProperty = usage.getSubProperty(element.getName());
            if (mergedProperty == null) {
                continue;
            }
            result.put(mergedProperty.getFqn(), mergedProperty);
            collectSubProperties(mergedProperty, element.getSubProperties(), result);
        }
    }

    /**
     * Applies nested views for every class property of the merged view, each with its own
     * processed set.
     */
    private void loadAllViews() {
        for (ViewProperty mergedProperty : mergedView.getProperties()) {
            if (mergedProperty.isClass()) {
                loadViewRecursively(mergedProperty, new HashSet<>());
            }
        }
    }

    /**
     * Applies the property's own view, then applies the view of each nested property not yet
     * processed and recurses into it. A nested property is added to processed only after its
     * recursion finishes.
     */
    private void loadViewRecursively(ViewProperty property, Set<ViewProperty> processed) {
        View view = property.getView();
        if (view != null) {
            applyViewProperties(property, view);
        }

        for (ViewProperty subProperty : viewLoader.getNestedProperties(property)) {
            if (processed.contains(subProperty)) {
                continue;
            }

            view = subProperty.getView();
            if (view != null) {
                applyViewProperties(subProperty, view);
            }
            loadViewRecursively(subProperty, processed);
            processed.add(subProperty);
        }
    }

    /**
     * Properties named in a referenced view become known and loaded, since they come from that
     * view rather than the edited one. Class properties also get their subtrees recorded and their
     * own views applied. When the view includes system properties, sub-properties named in
     * SYSTEM_PROPERTIES are recorded as well.
     */
    private void applyViewProperties(ViewProperty property, View view) {
        for (ViewProperty localProperty : viewLoader.getViewProperties(view)) {
            ViewProperty viewProperty = property.getSubProperty(localProperty.getName());
            if (viewProperty == null) {
                continue;
            }
            knownProperties.put(viewProperty.getFqn(), viewProperty);
            loadedProperties.put(viewProperty.getFqn(), viewProperty);
            if (viewProperty.isClass()) {
                collectSubProperties(viewProperty, localProperty.getSubProperties(), knownProperties);
                collectSubProperties(viewProperty, localProperty.getSubProperties(), loadedProperties);

                loadViewRecursively(viewProperty, new HashSet<>());
            }
        }

        if (view.isSystemProperties()) {
            property.getSubProperties().forEach(p -> {
                if (ViewPropertiesPanel.SYSTEM_PROPERTIES.contains(p.getName())) {
                    knownProperties.put(p.getFqn(), p);
                    loadedProperties.put(p.getFqn(), p);
                }
            });
        }
    }

    /**
     * Removes from map the merged-view counterparts of the view's properties, matched by name,
     * including nested class subtrees.
     */
    private void removeViewProperties(View view, Map<String, ViewProperty> map) {
        for (ViewProperty property : view.getProperties()) {
            ViewProperty merged = mergedView.getProperty(property.getName());
            if (merged != null) {
                map.remove(merged.getFqn());
            }
            if (merged != null && property.isClass()) {
                removeNestedProperties(property, merged, map);
            }
        }
    }

    private void removeNestedProperties(ViewProperty property, ViewProperty merged, Map<String, ViewProperty> map) {
        for (ViewProperty subProperty : property.getSubProperties()) {
            ViewProperty mergedProperty = merged.getSubProperty(subProperty.getName());
            if (mergedProperty != null) {
                map.remove(mergedProperty.getFqn());
                if (subProperty.isClass()) {
                    removeNestedProperties(subProperty, mergedProperty, map);
                }
            }
        }
    }

    /**
     * Copies properties from edited view and parent views recursively and updates related entities' properties with nested views
     * @return merged view
     */
    private View buildMergedView() {
        // Starts from the entity's minimal view. Unique properties come from the edited view
        // first, then its ancestors, and the first occurrence of a name wins. A class property
        // updates the existing merged entry; a missing non-class property is inserted at its
        // index. For example, edited [a, b] with parent [b, c] gives [a, b, c], and a is inserted
        // at 0 if the minimal view lacks it.
        View merged = viewLoader.createEntityView(editedView.getEntity());
        merged.setName(editedView.getName());
        merged.setParentName(editedView.getParentName());
        merged.setSystemProperties(editedView.isSystemPropertiesEx());
        merged.setOverwrite(editedView.isOverwrite());
        merged.setXml(editedView.getXml());
        List<ViewProperty> properties = collectUniqueProperties(editedView);
        int idx = 0;
        for (ViewProperty viewProperty : properties) {
            if (viewProperty.isClass()) {
                ViewProperty usage = merged.getProperty(viewProperty.getName());
                if (usage != null) {
                    usage.setView(viewProperty.getView());
                    usage.setViewName(viewProperty.getViewName());
                    usage.setLazy(viewProperty.isLazy());
                    usage.setFetchType(viewProperty.getFetchType());
                    usage.setPath(viewProperty.getPath());

                    applyViewSettings(usage, viewProperty);
                } else {
                    log.error("View {} has no property {}", merged, viewProperty.getName());
                }
            } else {
                if (merged.getProperty(viewProperty.getName()) == null) {
                    merged.getProperties().add(idx, new ViewProperty(viewProperty));
                }
            }
            // The index advances for every unique property, including class ones and names already
            // present.
            idx++;
        }

        return merged;
    }

    /**
     * Keeps the first property per name; since the edited view's properties come before its
     * ancestors', a child's definition of a name wins.
     */
    private List<ViewProperty> collectUniqueProperties(View view) {
        List<ViewProperty> result = new ArrayList<>();
        Set<String> uniqueNames = new HashSet<>();

        List<ViewProperty> properties = collectAllProperties(view);

        for (ViewProperty property : properties) {
            if (!uniqueNames.contains(property.getName())) {
                result.add(property);
                uniqueNames.add(property.getName());
            }
        }

        return result;
    }

    /**
     * The view's own properties followed by those of each ancestor, nearest first, with duplicates
     * kept.
     */
    private List<ViewProperty> collectAllProperties(View view) {
        View parent = view.getParent();
        if (parent == null) {
            return new ArrayList<>(view.getProperties());
        }

        List<ViewProperty> properties = new ArrayList<>(view.getProperties());
        properties.addAll(collectAllProperties(parent));
        return properties;
    }

    /**
     * Resets usage's sub-properties to the entity's minimal view, then overlays viewProperty's
     * sub-properties. When none are listed but a view name is set, the named view of the entity
     * and its parents supply them. Class entries recurse; other entries are inserted at their
     * index if missing.
     */
    private void applyViewSettings(ViewProperty usage, ViewProperty viewProperty) {
        // load and set minimal system properties
        resetSubProperties(usage);

        int idx = 0;
        List<ViewProperty> elements = viewProperty.getSubProperties();
        if (elements.isEmpty() && !Strings.isNullOrEmpty(viewProperty.getViewName())) {
            View nestedView = viewProperty.getEntity().getView(viewProperty.getViewName());
            if (nestedView != null) {
                elements = collectAllProperties(nestedView);
            }
        }
        for (ViewProperty element : elements) {
            if (element.isClass()) {
                ViewProperty mergedProperty = usage.getSubProperty(element.getName());
                if (mergedProperty != null) {
                    mergedProperty.setView(element.getView());
                    mergedProperty.setViewName(element.getViewName());

                    applyViewSettings(mergedProperty, element);
                }
            } else {
                if (usage.getSubProperty(element.getName()) == null) {
                    usage.getSubProperties().add(idx, new ViewProperty(element));
                }
            }
            idx++;
        }
    }

    /**
     * Without an entity, logs a warning and leaves the sub-properties unchanged.
     */
    private void resetSubProperties(ViewProperty property) {
        Config entity = property.getEntity();
        if (entity == null) {
            log.warn(String.format("View property %s doesn't have an entity it's related with", property.getName()));
            return;
        }
        View minimalView = viewLoader.createEntityView(entity);
        Collection<ViewProperty> collection = property.getSubProperties();
        collection.clear();
        for (ViewProperty minimalProperty : minimalView.getProperties()) {
            ViewProperty local = new ViewProperty(minimalProperty);
            local.setPath(property.getFqn());
            collection.add(local);
        }
        // Called after the sub-properties have been replaced, with true as in the constructor.
        viewLoader.initProperty(property, true);
    }

    /**
     * Rebuilds property's subtree after its nested view changes. With a new view, old
     * sub-properties are unregistered (and cleared from loaded if there was an old view), rebuilt,
     * and the new view's names marked known and loaded. With only an old view, the subtree is
     * rebuilt and nested properties loaded, property itself counted as processed. With both null
     * nothing changes.
     */
    public void updateProperty(ViewProperty property, View oldView, View newView) {
        if (newView != null) {
            for (ViewProperty elem : property.getSubProperties()) {
                unregisterProperty(elem);
            }
            if (oldView != null) {
                clearLoadedSubProperties(property);
            }

            property.getSubProperties().clear();
            loadSubProperties(property, new HashSet<>());
            collectNestedProperties(newView, property, knownProperties);
            collectNestedProperties(newView, property, loadedProperties);
            loadViewRecursively(property, new HashSet<>());
        } else if (oldView != null) {
            for (ViewProperty elem : property.getSubProperties()) {
                unregisterProperty(elem);
            }
            clearLoadedSubProperties(property);
            property.getSubProperties().clear();
            loadSubProperties(property, new HashSet<>());
            loadNestedProperties(property, new HashSet<>(Arrays.asList(property)));
        }
    }

    /**
     * True if some known property has a system property name but is not loaded.
     */
    public boolean hasMissingSystemProperty() {
        for (ViewProperty known : knownProperties.values()) {
            if (StudioConstants.SYSTEM_PROPERTY_NAMES.contains(known.getName()) && !isLoaded(known)) {
                return true;
            }
        }
        return false;
    }
}
