/*
 * Tracks which properties of a view's entity are declared by the view or its ancestors and which
 * of those are supplied from elsewhere, to decide what the designer shows. The constructor copies
 * the view and builds mergedView, the entity's full view overlaid with the view chain's settings.
 * It then fills two maps keyed by fqn: allProperties for every declared property and
 * loadedProperties for those an ancestor or a referenced sub-view supplies. loadProperty,
 * removeProperty, updateView and changeParent keep both maps in step with edits, and
 * getVisibleProperties reads them to return a pruned copy of mergedView's tree.
 */
package com.telsaria.studio.ui.view.design;

import com.telsaria.studio.backend.metadata.view.MetaDataProvider;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.ViewDescriptor;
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
 * This class represent view properties, and all parent view properties.
 */
public class ViewPropertyTree {
    private Logger log = LoggerFactory.getLogger(getClass());
    // Send view to constructor. View will be cloned.
    private ViewDescriptor workingView;
    /**
     * Head of the ancestor chain in effect; changeParent walks it to drop the old ancestors'
     * entries.
     */
    private ViewDescriptor parentView;
    /**
     * Built once in the constructor and never reassigned; collectLoaded and removeLoaded look
     * names up in it.
     */
    private ViewDescriptor mergedView;
    private MetaDataProvider viewProvider;
    private Map<String, ViewProperty> allProperties;
    /**
     * A declared property that is also here is hidden by getVisibleProperties unless some
     * descendant is declared but not loaded.
     */
    private Map<String, ViewProperty> loadedProperties;

    /**
     * mergedView has to exist before initFromView, because collectLoaded and initViews look every
     * name up in it.
     */
    public ViewPropertyTree(ViewDescriptor view, MetaDataProvider viewProvider) {
        this.viewProvider = viewProvider;
        workingView = new ViewDescriptor(view);
        for (ViewProperty p : workingView.getProperties()) {
            viewProvider.initProperty(p, true);
        }
        mergedView = buildMergedView();
        allProperties = new HashMap<>();
        loadedProperties = new HashMap<>();
        initFromView(workingView);
    }

    /**
     * The working view's own properties go only into allProperties; initViews then marks what
     * referenced sub-views bring, and each ancestor adds its properties to both maps. Example:
     * view declares name, parent declares name and code, so both are declared and both are also
     * loaded from the parent.
     */
    private void initFromView(ViewDescriptor view) {
        collectLoaded(view, allProperties);
        initViews();
        parentView = view.getParent();
        for (ViewDescriptor v = parentView; v != null; v = v.getParent()) {
            collectLoaded(v, loadedProperties);
            collectLoaded(v, allProperties);
        }
    }

    public boolean isLoaded(ViewProperty property) {
        return loadedProperties.containsKey(property.getFqn());
    }

    /**
     * Declares the property and, for a class property, rebuilds its sub-properties from the
     * entity's full view with paths under its fqn. The visited set stops re-entry: the entity's
     * _minimal view, when present, becomes the property's view and is applied through updateView
     * with no old view; otherwise each default-view property of the entity is loaded in turn. With
     * no entity neither branch runs.
     */
    public void loadProperty(ViewProperty property, Set<ViewProperty> visited) {
        allProperties.put(property.getFqn(), property);
        if (property.isClass()) {
            Entity entity = property.getEntity();
            ViewDescriptor entityView = viewProvider.createFullView(entity);
            Collection<ViewProperty> allSubs = property.getSubProperties();
            allSubs.clear();
            for (ViewProperty p : entityView.getProperties()) {
                ViewProperty copy = new ViewProperty(p);
                copy.setPath(property.getFqn());
                allSubs.add(copy);
            }
            if (!visited.contains(property)) {
                visited.add(property);
                ViewDescriptor view = entity != null ? entity.findView("_minimal") : null;
                if (view != null) {
                    property.setView(view);
                    updateView(property, null, view);
                } else if (entity != null) {
                    loadEntityProperties(property, visited);
                }
            }
        }
    }

    /**
     * Only appends, so updateView clears the list first. It adds copies of what the property's
     * view collects, recursing into unvisited copies that have sub-properties, then any full-view
     * property still missing by name.
     */
    private void fillSubProperties(ViewProperty property, Set<ViewProperty> visited) {
        ViewDescriptor view = property.getView();
        if (property.getEntity() == null) {
            return;
        }
        if (property.getView() != null) {
            for (ViewProperty p : viewProvider.collectProperties(view)) {
                ViewProperty copy = new ViewProperty(p);
                copy.setPath(property.getFqn());
                property.getSubProperties().add(copy);
                if (!visited.contains(copy) && !viewProvider.collectSubProperties(copy).isEmpty()) {
                    fillSubProperties(copy, visited);
                    visited.add(copy);
                }
            }
        }
        // add other definitions
        for (ViewProperty p : viewProvider.createFullView(property.getEntity()).getProperties()) {
            if (property.findSubProperty(p.getName()) == null) {
                ViewProperty copy = new ViewProperty(p);
                copy.setPath(property.getFqn());
                property.getSubProperties().add(copy);
            }
        }
    }

    /**
     * Only default-view names already present among the property's sub-properties are loaded, so
     * those must be filled first.
     */
    public void loadEntityProperties(ViewProperty property, Set<ViewProperty> visited) {
        for (ViewProperty p : viewProvider.createDefaultView(property.getEntity()).getProperties()) {
            ViewProperty entityProperty = property.findSubProperty(p.getName());
            if (entityProperty != null) {
                loadProperty(entityProperty, visited);
            }
        }
    }

    /**
     * The property's own fqn leaves only allProperties; for a class property, every descendant
     * reached by removeRecursive leaves both maps.
     */
    public void removeProperty(ViewProperty property) {
        allProperties.remove(property.getFqn());
        if (property.isClass()) {
            removeRecursive(allProperties, property.getSubProperties());
            removeRecursive(loadedProperties, property.getSubProperties());
        }
    }

    /**
     * True for null, for an empty list, and whenever no item wraps a declared property.
     */
    public boolean isAbsent(List<PropertyTreeItem> parents) {
        if (parents == null) {
            return true;
        }
        for (PropertyTreeItem item : parents) {
            if (isDeclared(item.getProperty())) {
                return false;
            }
        }
        return true;
    }

    public boolean isDeclared(ViewProperty property) {
        return allProperties.containsKey(property.getFqn());
    }

    public void markLoaded(ViewProperty property) {
        loadedProperties.put(property.getFqn(), property);
    }

    /**
     * Walks every descendant but leaves the property itself alone; unmarkSubLoaded is its exact
     * reverse.
     */
    public void markSubLoaded(ViewProperty property) {
        for (ViewProperty prop : property.getSubProperties()) {
            loadedProperties.put(prop.getFqn(), prop);
            markSubLoaded(prop);
        }
    }

    public void unmarkSubLoaded(ViewProperty property) {
        for (ViewProperty prop : property.getSubProperties()) {
            loadedProperties.remove(prop.getFqn());
            unmarkSubLoaded(prop);
        }
    }

    /**
     * Loaded entries are rebuilt from scratch: the map is cleared, the old ancestors' names leave
     * allProperties, the new chain is added to both maps, and initViews restores the sub-view
     * entries.
     */
    public void changeParent(ViewDescriptor parent) {
        loadedProperties.clear();
        while (parentView != null) {
            removeLoaded(parentView, allProperties);
            parentView = parentView.getParent();
        }
        parentView = parent;
        ViewDescriptor v = parent;
        while (v != null) {
            collectLoaded(v, loadedProperties);
            collectLoaded(v, allProperties);
            v = v.getParent();
        }
        initViews();
    }

    public ViewDescriptor getMergedView() {
        return mergedView;
    }

    /**
     * A top-level property is shown when declared and either not loaded or has a declared,
     * unloaded descendant. Example: customer inherited from the parent still shows if its address
     * sub-property is declared but not loaded.
     */
    public List<ViewProperty> getVisibleProperties() {
        List<ViewProperty> visibleProperties = new ArrayList<>(mergedView.getProperties().size() * 2);
        for (ViewProperty p : mergedView.getProperties()) {
            if (allProperties.containsKey(p.getFqn()) && (!loadedProperties.containsKey(p.getFqn()) || hasLoadableChild(p))) {
                ViewProperty copy = copyPruned(p, null, new HashSet<ViewProperty>());
                if (copy != null)
                    visibleProperties.add(copy);
            }
        }
        return visibleProperties;
    }

    @Nullable
    private ViewProperty copyPruned(ViewProperty property, ViewProperty parent, Set<ViewProperty> visited) {
        if (visited.contains(property))
            return null;
        visited.add(property);
        if (!property.isClass())
            return new ViewProperty(property);
        ViewProperty copy = new ViewProperty();
        copy.setClass(property.isClass());
        copy.setEntity(property.getEntity());
        copy.setLazy(property.isLazy());
        copy.setFetchType(property.getFetchType());
        copy.setName(property.getName());
        copy.setView(property.getView());
        copy.setViewName(property.getViewName());
        if (parent != null)
            copy.setPath(parent.getFqn());
        for (ViewProperty sub : property.getSubProperties()) {
            String fqn = sub.getFqn();
            if (allProperties.containsKey(fqn) && (!loadedProperties.containsKey(fqn) || hasLoadableChild(sub))) {
                ViewProperty p = copyPruned(sub, copy, visited);
                if (p != null)
                    copy.getSubProperties().add(p);
            }
        }
        return copy;
    }

    /**
     * && binds tighter than ||, so a child counts when it is declared and unloaded, or when any of
     * its own descendants does, even below undeclared children.
     */
    private boolean hasLoadableChild(ViewProperty property) {
        for (ViewProperty p : property.getSubProperties()) {
            String fqn = p.getFqn();
            if (allProperties.containsKey(fqn) && !loadedProperties.containsKey(fqn) || hasLoadableChild(p)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Descends only below entries it actually removed, so a class property missing from the map
     * ends the walk on that branch.
     */
    private void removeRecursive(Map<String, ViewProperty> map, Collection<ViewProperty> subProperties) {
        for (ViewProperty p : subProperties) {
            if (map.remove(p.getFqn()) != null &&
                    p.isClass()) {
                removeRecursive(map, p.getSubProperties());
            }
        }
    }

    /**
     * Stores mergedView's objects under their fqns, not the view's own; names mergedView lacks are
     * skipped.
     */
    private void collectLoaded(ViewDescriptor v, Map<String, ViewProperty> map) {
        for (ViewProperty p : v.getProperties()) {
            ViewProperty mp = mergedView.findProperty(p.getName());
            if (mp != null) {
                map.put(mp.getFqn(), mp);
                if (p.isClass()) {
                    collectLoadedSub(p, mp, map);
                }
            }
        }
    }

    private void collectLoadedView(ViewDescriptor v, ViewProperty mp, Map<String, ViewProperty> map) {
        for (ViewProperty p : viewProvider.collectProperties(v)) {
            ViewProperty mpChild = mp.findSubProperty(p.getName());
            if (mpChild != null) {
                map.put(mpChild.getFqn(), mpChild);
                if (p.isClass()) {
                    collectLoadedSub(p, mpChild, map);
                }
            }
        }
    }

    /**
     * Walks the provider's sub-properties of p in step with mp's by name; a class match recurses
     * and also walks the properties of that sub-property's own view against the same merged node.
     */
    private void collectLoadedSub(ViewProperty p, ViewProperty mp, Map<String, ViewProperty> map) {
        for (ViewProperty pp : viewProvider.collectSubProperties(p)) {
            ViewProperty mpSub = mp.findSubProperty(pp.getName());
            if (mpSub != null) {
                map.put(mpSub.getFqn(), mpSub);
                if (pp.isClass()) {
                    collectLoadedSub(pp, mpSub, map);
                    // collect view children too
                    if (pp.getView() != null) {
                        for (ViewProperty sub : pp.getView().getProperties()) {
                            collectLoadedSub(sub, mpSub, map);
                        }
                    }
                }
            }
        }
    }

    /**
     * Stops at a merged node that has no sub-properties.
     */
    private void collectLoadedChildren(ViewProperty mp, Collection<ViewProperty> children, Map<String, ViewProperty> collected) {
        if (mp.getSubProperties().isEmpty()) {
            return;
        }
        for (ViewProperty c : children) {
            ViewProperty child = mp.findSubProperty(c.getName());
            if (child == null) {
                // A missing name is skipped; the remaining siblings are still walked.
                continue;
            }
            collected.put(child.getFqn(), child);
            collectLoadedChildren(child, c.getSubProperties(), collected);
        }
    }

    // Collect all loaded sub-properties
    private void initViews() {
        for (ViewProperty p : mergedView.getProperties()) {
            if (p.isClass()) {
                initSubViews(p, new HashSet<ViewProperty>());
            }
        }
    }

    /**
     * Marks a sub-property visited only after recursing into it; applyView starts a fresh visited
     * set, so this one guards only the current walk.
     */
    private void initSubViews(ViewProperty property, Set<ViewProperty> visited) {
        if (property.getView() != null) {
            applyView(property, property.getView());
        }
        for (ViewProperty p : viewProvider.collectSubProperties(property)) {
            if (visited.contains(p)) {
                continue;
            }
            // Apply view definitions
            if (p.getView() != null) {
                applyView(p, p.getView());
            }
            // Init sub view and check children
            initSubViews(p, visited);
            visited.add(p);
        }
    }

    /**
     * Each property the view collects marks the matching sub-property as loaded; a class match
     * also marks the children the view lists for it and initializes views below it.
     */
    private void applyView(ViewProperty property, ViewDescriptor view) {
        for (ViewProperty p : viewProvider.collectProperties(view)) {
            ViewProperty child = property.findSubProperty(p.getName());
            if (child != null) {
                loadedProperties.put(child.getFqn(), child);
                if (child.isClass()) {
                    collectLoadedChildren(child, p.getSubProperties(), loadedProperties);
                    initSubViews(child, new HashSet<ViewProperty>());
                }
            }
        }
    }

    /**
     * Mirrors collectLoaded, but descends through p's own sub-properties rather than the
     * provider's.
     */
    private void removeLoaded(ViewDescriptor v, Map<String, ViewProperty> map) {
        for (ViewProperty p : v.getProperties()) {
            ViewProperty mp = mergedView.findProperty(p.getName());
            if (mp != null) {
                map.remove(mp.getFqn());
            }
            if (p.isClass() && mp != null) {
                removeLoadedSub(p, mp, map);
            }
        }
    }

    private void removeLoadedSub(ViewProperty p, ViewProperty mergedProp, Map<String, ViewProperty> map) {
        for (ViewProperty pp : p.getSubProperties()) {
            ViewProperty mpSub = mergedProp.findSubProperty(pp.getName());
            if (mpSub != null) {
                map.remove(mpSub.getFqn());
                if (pp.isClass()) {
                    removeLoadedSub(pp, mpSub, map);
                }
            }
        }
    }

    /**
     * The entity's full view supplies every attribute; the flattened chain is laid over it. A
     * class property passes its view, view name, lazy flag, fetch type and path on and merges its
     * subs, or is logged when unmatched; a missing non-class property is inserted at its flattened
     * index. Example: flattened [name, customer, extra] with extra absent inserts extra at index
     * 2.
     */
    private ViewDescriptor buildMergedView() {
        // build local view for getting all info from other views
        ViewDescriptor mergedView = viewProvider.createFullView(workingView.getEntity());
        mergedView.setName(workingView.getName());
        mergedView.setParentName(workingView.getParentName());
        mergedView.setSystemProperties(workingView.isSystemPropertiesEx());
        mergedView.setOverwrite(workingView.isOverwrite());
        mergedView.setXml(workingView.getXml());
        int position = 0;
        for (ViewProperty property : flattenProperties(workingView)) {
            if (property.isClass()) {
                ViewProperty mergedProp = mergedView.findProperty(property.getName());
                if (mergedProp != null) {
                    mergedProp.setView(property.getView());
                    mergedProp.setViewName(property.getViewName());
                    mergedProp.setLazy(property.isLazy());
                    mergedProp.setFetchType(property.getFetchType());
                    mergedProp.setPath(property.getPath());
                    mergeView(mergedProp, property);
                } else {
                    log.error("View {} has no property {}", mergedView, property.getName());
                }
            } else {
                if (mergedView.findProperty(property.getName()) == null) {
                    ViewProperty copy = new ViewProperty(property);
                    mergedView.getProperties().add(position, copy);
                }
            }
            position++;
        }
        return mergedView;
    }

    /**
     * Keeps the first property of each name, so the working view's definition wins over an
     * ancestor's. Example: view [name], parent [name, code] gives [the view's name, code].
     */
    private List<ViewProperty> flattenProperties(ViewDescriptor v) {
        List<ViewProperty> loadedProps = new ArrayList<>();
        Set<String> addedProps = new HashSet<>();
        List<ViewProperty> allProps = collectHierarchy(v);
        for (ViewProperty p : allProps) {
            if (!addedProps.contains(p.getName())) {
                loadedProps.add(p);
                addedProps.add(p.getName());
            }
        }
        return loadedProps;
    }

    private List<ViewProperty> collectHierarchy(ViewDescriptor v) {
        ViewDescriptor heir = v.getParent();
        if (heir == null) {
            return new ArrayList<>(v.getProperties());
        }
        List<ViewProperty> allProps = new ArrayList<>(v.getProperties());
        allProps.addAll(collectHierarchy(heir));
        return allProps;
    }

    /**
     * Resets the merged subs to the full entity view, then overlays property's subs: class subs
     * pass their view on and recurse, and missing non-class subs are inserted at their index.
     */
    private void mergeView(ViewProperty mergedProperty, ViewProperty property) {
        int position = 0;
        // first, load all the main properties
        resetSubProperties(mergedProperty);
        for (ViewProperty p : property.getSubProperties()) {
            if (p.isClass()) {
                ViewProperty mp = mergedProperty.findSubProperty(p.getName());
                if (mp != null) {
                    mp.setView(p.getView());
                    mp.setViewName(p.getViewName());
                    mergeView(mp, p);
                }
            } else if (mergedProperty.findSubProperty(p.getName()) == null) {
                mergedProperty.getSubProperties().add(position, new ViewProperty(p));
            }
            position++;
        }
    }

    /**
     * Without an entity the warning is logged and the existing sub-properties stay as they are.
     */
    private void resetSubProperties(ViewProperty property) {
        Entity entity = property.getEntity();
        if (entity == null) {
            log.warn(String.format("View property %s doesn't have an entity it's related with", property.getName()));
            return;
        }
        ViewDescriptor entityView = viewProvider.createFullView(entity);
        Collection<ViewProperty> allSubs = property.getSubProperties();
        allSubs.clear();
        for (ViewProperty p : entityView.getProperties()) {
            ViewProperty copy = new ViewProperty(p);
            copy.setPath(property.getFqn());
            allSubs.add(copy);
        }
        viewProvider.initProperty(property, true);
    }

    /**
     * fillSubProperties reads property.getView(), not the view argument, so the caller sets the
     * view first, as loadProperty does. Old subs go through removeProperty and are unmarked only
     * when an old view existed; the subtree is then rebuilt. A new view is marked declared and
     * loaded; a removed view instead loads the entity's default-view properties, with the property
     * pre-visited. Both null does nothing.
     */
    public void updateView(ViewProperty property, ViewDescriptor oldView, ViewDescriptor view) {
        if (view != null) {
            for (ViewProperty p : property.getSubProperties()) {
                removeProperty(p);
            }
            if (oldView != null) {
                unmarkSubLoaded(property);
            }
            property.getSubProperties().clear();
            fillSubProperties(property, new HashSet<>());
            collectLoadedView(view, property, allProperties);
            collectLoadedView(view, property, loadedProperties);
            initSubViews(property, new HashSet<>());
        } else {
            if (oldView != null) {
                for (ViewProperty p : property.getSubProperties()) {
                    removeProperty(p);
                }
                unmarkSubLoaded(property);
                property.getSubProperties().clear();
                fillSubProperties(property, new HashSet<>());
                loadEntityProperties(property, new HashSet<>(Arrays.asList(property)));
            }
        }
    }
}
