/*
 * Builds a merged view for choosing a view's properties, and tracks each property's state in two
 * maps keyed by fully qualified name. The constructor copies the view and builds the merged view
 * from the entity's full view overlaid with the working view and its ancestors. It then puts
 * working-view properties in the visible map, ancestor properties in both maps, and properties
 * named by nested views in the excluded map. getVisibleProperties lists a property that is visible
 * and either not excluded or has a visible, non-excluded descendant. The show, hide, exclude,
 * include and updateView methods change the maps; the merged view is built only in the
 * constructor.
 */
package com.telsaria.studio.ui.viewdesign;

import com.telsaria.studio.backend.entity.view.ColumnMapper;
import com.telsaria.studio.common.SystemAttributes;
import com.telsaria.studio.common.model.Entity;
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
 * Keeps a working view and registers (property - visible (in the view configuration)) mapping.
 * Keeps two maps: all visible properties, and only excluded from merged view.
 * Maintains a merged view: the working view together with the properties inherited from its parents.
 * <br><br>
 * Supports three-state view properties: included (in the working view), excluded (from working
 * view but present in the merged view) and invisible (from both).
 */
public class ViewPropertySelector {

    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Separate View instance built from the constructor argument; buildMergedView reads its name,
     * flags, XML and inherited properties.
     */
    private View workingView;

    /**
     * First ancestor of the view, kept so reload can walk the former ancestor chain and remove its
     * properties.
     */
    private View parentView;
    private View mergedView;

    /**
     * Supplies full and base entity views and resolves view properties and sub-properties.
     */
    private ColumnMapper viewProvider;

    private Map<String, ViewProperty> visibleProperties;
    private Map<String, ViewProperty> excludedProperties;
    /**
     * Entries are matched as entity name, a dot and property name in applyPathFilter.
     */
    private List<String> excludedPaths;

    public ViewPropertySelector(View workingView, ColumnMapper viewProvider, List<String> excludedPaths) {
        this.viewProvider = viewProvider;

        // Make a working copy of the edited view
        this.workingView = new View(workingView);

        // Preload sub-properties of each property
        for (ViewProperty property : this.workingView.getProperties()) {
            viewProvider.preloadSubProperties(property, true);
        }

        // buildMergedView reads only workingView and viewProvider, so it can run before the maps
        // exist; registerView must come after excludedPaths is set because applyPathFilters reads
        // it.
        this.mergedView = buildMergedView();
        this.visibleProperties = new HashMap<>();
        this.excludedProperties = new HashMap<>();
        this.excludedPaths = excludedPaths;

        registerView(this.workingView);
    }

    private void registerView(View topView) {

        // The working view's own properties go only into the visible map; collectViews then marks
        // properties named by nested views as excluded.
        collectProperties(topView, visibleProperties);
        collectViews();

        // Every ancestor's properties go into both maps, so inherited ones are visible but
        // excluded.
        parentView = topView.getParent();
        View parent = parentView;
        while (parent != null) {
            collectProperties(parent, excludedProperties);
            collectProperties(parent, visibleProperties);
            parent = parent.getParent();
        }

        // Path filters run last, so identity fields and configured paths end up in both maps
        // whatever the earlier steps did.
        applyPathFilters();
    }

    public boolean isExcluded(ViewProperty property) {
        return excludedProperties.containsKey(property.getFqn());
    }

    /**
     * Load sub-properties from entity view for class property if needed
     *
     * @param property property to register
     */
    public void registerProperty(ViewProperty property, Set<ViewProperty> processed) {
        // Marks the property visible; for a class property its sub-properties are replaced by
        // copies of every property of the entity's full view, each re-pathed under this property's
        // fqn.
        visibleProperties.put(property.getFqn(), property);

        if (property.isClass()) {
            Entity entity = property.getEntity();
            View entityView = viewProvider.createFullView(entity);

            property.getSubProperties().clear();
            for (ViewProperty viewProperty : entityView.getProperties()) {
                ViewProperty childProperty = new ViewProperty(viewProperty);
                childProperty.setPath(property.getFqn());
                property.getSubProperties().add(childProperty);
            }

            // The processed set keeps the recursion through registerEntityProperties and
            // registerProperty from visiting a property twice. With an entity, the property takes
            // the entity's _minimal view and updateView adds that view's properties to both maps;
            // if getView returns null, updateView gets two nulls and changes nothing.
            if (!processed.contains(property)) {
                processed.add(property);
                if (entity != null) {
                    View view = entity.getView("_minimal");
                    property.setView(view);

                    updateView(property, null, view);

                } else {
                    registerEntityProperties(property, processed);
                }
            }
        }
    }

    private void loadSubProperties(ViewProperty property, Set<ViewProperty> processed) {
        View view = property.getView();

        // Without an entity nothing is added. Otherwise the view's resolved properties are
        // appended first, recursing into those that have resolved sub-properties, then every
        // entity property whose name is still missing. It appends without clearing; updateView
        // clears the list before each call.
        if (property.getEntity() == null) {
            return;
        }

        if (property.getView() != null) {
            for (ViewProperty viewProperty : viewProvider.resolveProperties(view)) {
                ViewProperty childProperty = new ViewProperty(viewProperty);
                childProperty.setPath(property.getFqn());
                property.getSubProperties().add(childProperty);
                if (!processed.contains(childProperty)) {
                    if (!viewProvider.resolveSubProperties(childProperty).isEmpty()) {
                        loadSubProperties(childProperty, processed);
                        processed.add(childProperty);
                    }
                }
            }
        }

        for (ViewProperty viewProperty : viewProvider.createFullView(property.getEntity()).getProperties()) {
            if (property.getSubProperty(viewProperty.getName()) == null) {
                ViewProperty childProperty = new ViewProperty(viewProperty);
                childProperty.setPath(property.getFqn());
                property.getSubProperties().add(childProperty);
            }
        }
    }

    /**
     * Registers each existing sub-property whose name appears in the entity's base view; base-view
     * names with no matching sub-property are skipped.
     */
    public void registerEntityProperties(ViewProperty property, Set<ViewProperty> processed) {
        for (ViewProperty viewProperty : viewProvider.createBaseView(property.getEntity()).getProperties()) {
            ViewProperty prop = property.getSubProperty(viewProperty.getName());
            if (prop != null)
                registerProperty(prop, processed);
        }
    }

    /**
     * Only the visible map changes; an excluded property stays out of getVisibleProperties unless
     * it has a visible, non-excluded descendant.
     */
    public void showProperty(ViewProperty property) {
        visibleProperties.put(property.getFqn(), property);
    }

    /**
     * Descendants are removed from both maps only for class properties, and removeRecursive stops
     * descending at a child that was not in the map.
     */
    public void hideProperty(ViewProperty property) {
        visibleProperties.remove(property.getFqn());
        if (property.isClass()) {
            removeRecursive(visibleProperties, property.getSubProperties());
            removeRecursive(excludedProperties, property.getSubProperties());
        }
    }

    /**
     * Returns false as soon as any node's property is in the visible map, whether or not it is
     * excluded; a null or empty list gives true.
     */
    public boolean noneVisible(List<ViewTreeNode> nodes) {
        if (nodes != null)
            for (ViewTreeNode node : nodes) {
                if (isVisibleExcluded(node.getProperty()))
                    return false;
            }
        return true;
    }

    /**
     * Checks only the visible map; the excluded map is not consulted.
     */
    public boolean isVisibleExcluded(ViewProperty property) {
        return visibleProperties.containsKey(property.getFqn());
    }

    public void excludeProperty(ViewProperty property) {
        excludedProperties.put(property.getFqn(), property);
    }

    public void includeProperty(ViewProperty property) {
        excludedProperties.remove(property.getFqn());
    }

    /**
     * Marks every descendant excluded, depth first, leaving the property itself and the visible
     * map untouched; restoreSubProperties is its inverse on the excluded map.
     */
    public void excludeSubProperties(ViewProperty property) {
        for (ViewProperty childProperty : property.getSubProperties()) {
            excludedProperties.put(childProperty.getFqn(), childProperty);
            excludeSubProperties(childProperty);
        }
    }

    private void applyPathFilters() {
        mergedView.getProperties().forEach(it -> {
            applyPathFilter(it, mergedView.getEntity());
        });
    }

    /**
     * Identity fields, and paths in excludedPaths (for an entity named Order and a property
     * customer, "Order.customer"), are put in both maps. This keeps them out of
     * getVisibleProperties unless a descendant is visible and not excluded. A matched property is
     * not descended into; other class properties are, with their own entity as the invoking
     * entity, and with a null entity only identity names match.
     */
    private void applyPathFilter(ViewProperty property, @Nullable Entity invokingEntity) {
        if (ViewPropertiesPanel.identityFieldNames.contains(property.getName()) ||
                invokingEntity != null && excludedPaths.contains(invokingEntity.getName() + "." + property.getName())) {
            visibleProperties.put(property.getFqn(), property);
            excludedProperties.put(property.getFqn(), property);
        } else if (property.isClass()) {
            property.getSubProperties().forEach(it -> applyPathFilter(it, property.getEntity()));
        }
    }

    public void restoreSubProperties(ViewProperty property) {
        for (ViewProperty childProperty : property.getSubProperties()) {
            excludedProperties.remove(childProperty.getFqn());
            restoreSubProperties(childProperty);
        }
    }

    /**
     * Replaces the parent view: removes the properties of the former parents from the visible ones
     * and collects visible and excluded properties from the new parent and its ancestors.
     * @param parent parent view
     */
    public void reload(View parent) {
        // All exclusions are dropped, including those from nested views and path filters;
        // collectViews and applyPathFilters rebuild them below.
        excludedProperties.clear();
        // Old ancestors are removed from the visible map through the merged node of the same name,
        // so a working-view property that shares a name with a former ancestor's property is
        // removed as well.
        while (parentView != null) {
            removeProperties(parentView, visibleProperties);
            parentView = parentView.getParent();
        }
        parentView = parent;
        // New ancestor properties are found only by name in the existing merged view, which is not
        // rebuilt here.
        while (parent != null) {
            collectProperties(parent, excludedProperties);
            collectProperties(parent, visibleProperties);
            parent = parent.getParent();
        }
        collectViews();

        applyPathFilters();
    }

    public View getMergedView() {
        return mergedView;
    }

    /**
     * Keeps the merged view's top-level order. Each top-level property gets its own processed set,
     * so a node can appear under two top-level properties but only once within one top-level
     * subtree.
     */
    public List<ViewProperty> getVisibleProperties() {
        List<ViewProperty> result = new ArrayList<>(mergedView.getProperties().size() * 2);
        for (ViewProperty property : mergedView.getProperties()) {
            if (visibleProperties.containsKey(property.getFqn())
                    && (!excludedProperties.containsKey(property.getFqn()) || hasVisibleChild(property))) {
                ViewProperty newProp = copyVisible(property, null, new HashSet<>());
                if (newProp != null) {
                    result.add(newProp);
                }
            }
        }
        return result;
    }

    /**
     * Returns null for a node already copied in this subtree, and the caller skips it. A non-class
     * property is copied by the copy constructor. A class property becomes a new node with its
     * class flag, entity, lazy flag, fetch type, name, view and view name, plus only the children
     * that pass the same rule as getVisibleProperties.
     */
    @Nullable
    private ViewProperty copyVisible(ViewProperty property, ViewProperty parentProperty, Set<ViewProperty> processed) {
        if (processed.contains(property))
            return null;

        processed.add(property);

        if (!property.isClass()) return new ViewProperty(property);

        ViewProperty newProp = new ViewProperty();
        newProp.setClass(property.isClass());
        newProp.setEntity(property.getEntity());
        newProp.setLazy(property.isLazy());
        newProp.setFetchType(property.getFetchType());
        newProp.setName(property.getName());
        newProp.setView(property.getView());
        newProp.setViewName(property.getViewName());
        // Top-level copies get no path; nested ones take the new parent's fqn.
        if (parentProperty != null)
            newProp.setPath(parentProperty.getFqn());

        for (ViewProperty viewProperty : property.getSubProperties()) {
            String key = viewProperty.getFqn();
            if (visibleProperties.containsKey(key) && (!excludedProperties.containsKey(key) || hasVisibleChild(viewProperty))) {
                ViewProperty child = copyVisible(viewProperty, newProp, processed);
                if (child != null)
                    newProp.getSubProperties().add(child);
            }
        }

        return newProp;
    }

    /**
     * By operator precedence the test is (visible and not excluded) or hasVisibleChild(child), so
     * it recurses through every child whatever its map entries. A grandchild that is visible and
     * not excluded makes the result true even when the child itself is excluded.
     */
    private boolean hasVisibleChild(ViewProperty property) {
        for (ViewProperty child : property.getSubProperties()) {
            String key = child.getFqn();
            if (visibleProperties.containsKey(key) && !excludedProperties.containsKey(key) || hasVisibleChild(child)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Descends only into class children whose own entry was present, so a missing entry ends that
     * branch.
     */
    private void removeRecursive(Map<String, ViewProperty> target, Collection<ViewProperty> children) {
        for (ViewProperty child : children) {
            if (target.remove(child.getFqn()) != null) {
                if (child.isClass()) {
                    removeRecursive(target, child.getSubProperties());
                }
            }
        }
    }

    /**
     * Matches each view property to the merged view's top-level property of the same name and
     * stores the merged node, not the view's own object; names missing from the merged view are
     * skipped.
     */
    private void collectProperties(View view, Map<String, ViewProperty> target) {
        for (ViewProperty property : view.getProperties()) {
            ViewProperty mergedProp = mergedView.getProperty(property.getName());
            if (mergedProp != null) {
                target.put(mergedProp.getFqn(), mergedProp);
                if (property.isClass()) {
                    collectNestedProperties(property, mergedProp, target);
                }
            }
        }
    }

    /**
     * Works like collectProperties one level down: the view's properties, as resolved by
     * viewProvider, are matched by name among the parent's sub-properties.
     */
    private void collectSubProperties(View childView, ViewProperty parent, Map<String, ViewProperty> target) {
        for (ViewProperty property : viewProvider.resolveProperties(childView)) {
            ViewProperty mergedProp = parent.getSubProperty(property.getName());
            if (mergedProp != null) {
                target.put(mergedProp.getFqn(), mergedProp);
                if (property.isClass()) {
                    collectNestedProperties(property, mergedProp, target);
                }
            }
        }
    }

    /**
     * Walks the source's resolved sub-properties and the destination tree in step by name; for
     * class properties it also matches the properties of the source's own view against the same
     * destination node.
     */
    private void collectNestedProperties(ViewProperty src, ViewProperty dest, Map<String, ViewProperty> target) {
        Collection<ViewProperty> srcProps = viewProvider.resolveSubProperties(src);
        for (ViewProperty property : srcProps) {
            ViewProperty mergedProp = dest.getSubProperty(property.getName());
            if (mergedProp != null) {
                target.put(mergedProp.getFqn(), mergedProp);
                if (property.isClass()) {
                    collectNestedProperties(property, mergedProp, target);
                    if (property.getView() != null) {
                        for (ViewProperty p : property.getView().getProperties()) {
                            collectNestedProperties(p, mergedProp, target);
                        }
                    }
                }
            }
        }
    }

    /**
     * Skips a destination property with no match in src; later ones are still collected.
     * Returns at once when src has no sub-properties.
     */
    private void collectMatching(ViewProperty src, Collection<ViewProperty> dest, Map<String, ViewProperty> target) {
        if (src.getSubProperties().isEmpty())
            return;

        for (ViewProperty property : dest) {
            ViewProperty mergedProp = src.getSubProperty(property.getName());
            if (mergedProp != null) {
                target.put(mergedProp.getFqn(), mergedProp);
                // Recursion pairs the matched node with the destination property's children, so
                // deeper entries are collected only while every level matches by name.
                collectMatching(mergedProp, property.getSubProperties(), target);
            }
        }
    }

    /**
     * Each top-level class property starts with a fresh processed set, so views are applied
     * separately per branch.
     */
    private void collectViews() {
        for (ViewProperty property : mergedView.getProperties()) {
            if (property.isClass()) {
                collectViewsRecursive(property, new HashSet<>());
            }
        }
    }

    /**
     * Applies the property's view, then each resolved sub-property's view, and descends. A
     * sub-property joins processed only after its subtree is done, and later siblings equal to it
     * are skipped.
     */
    private void collectViewsRecursive(ViewProperty property, Set<ViewProperty> processed) {
        if (property.getView() != null) {
            applyView(property, property.getView());
        }

        for (ViewProperty subProperty : viewProvider.resolveSubProperties(property)) {
            if (processed.contains(subProperty))
                continue;

            if (subProperty.getView() != null) {
                applyView(subProperty, subProperty.getView());
            }
            collectViewsRecursive(subProperty, processed);
            processed.add(subProperty);
        }
    }

    /**
     * Each property the view names that exists below property is put in the excluded map; class
     * ones also get their matching descendants and their own views excluded. When the view
     * includes system properties, audit-field children go into both maps.
     */
    private void applyView(ViewProperty property, View view) {
        Collection<ViewProperty> props = viewProvider.resolveProperties(view);
        for (ViewProperty viewProperty : props) {
            ViewProperty child = property.getSubProperty(viewProperty.getName());
            if (child != null) {
                excludedProperties.put(child.getFqn(), child);

                if (child.isClass()) {
                    collectMatching(child, viewProperty.getSubProperties(), excludedProperties);
                    collectViewsRecursive(child, new HashSet<>());
                }
            }
        }

        if (view.isSystemProperties()) {
            property.getSubProperties().forEach(it -> {
                if (ViewPropertiesPanel.auditFieldNames.contains(it.getName())) {
                    visibleProperties.put(it.getFqn(), it);
                    excludedProperties.put(it.getFqn(), it);
                }
            });
        }
    }

    /**
     * Mirrors collectProperties for removal, again matching by name against the merged view's top
     * level.
     */
    private void removeProperties(View view, Map<String, ViewProperty> target) {
        for (ViewProperty property : view.getProperties()) {
            ViewProperty mergedProp = mergedView.getProperty(property.getName());
            if (mergedProp != null)
                target.remove(mergedProp.getFqn());

            if (property.isClass() && mergedProp != null) {
                removeNestedProperties(property, mergedProp, target);
            }
        }
    }

    /**
     * Unlike collectNestedProperties, it walks src's own sub-properties instead of resolving them
     * through viewProvider.
     */
    private void removeNestedProperties(ViewProperty src, ViewProperty dest, Map<String, ViewProperty> target) {
        Collection<ViewProperty> srcProps = src.getSubProperties();
        for (ViewProperty property : srcProps) {
            ViewProperty mergedProp = dest.getSubProperty(property.getName());
            if (mergedProp != null) {
                target.remove(mergedProp.getFqn());
                if (property.isClass()) {
                    removeNestedProperties(property, mergedProp, target);
                }
            }
        }
    }

    /**
     * Starts from the entity's full view and copies the name, parent name, system-properties flag
     * (from isSystemPropertiesEx), overwrite flag and XML from the working view.
     */
    private View buildMergedView() {
        View mergedView = viewProvider.createFullView(workingView.getEntity());
        mergedView.setName(workingView.getName());
        mergedView.setParentName(workingView.getParentName());
        mergedView.setSystemProperties(workingView.isSystemPropertiesEx());
        mergedView.setOverwrite(workingView.isOverwrite());
        mergedView.setXml(workingView.getXml());

        // Properties come from the working view, then its ancestors, and the first name wins. A
        // class property overlays its view, view name, lazy flag, fetch type and path onto the
        // same-named entity property and merges sub-properties; if the entity lacks that name it
        // is logged and left out. A non-class property the entity lacks is inserted at its
        // position in the list: with [code, name, extra] and extra missing, it goes to index 2.
        List<ViewProperty> properties = collectUniqueProperties(workingView);
        int index = 0;
        for (ViewProperty property : properties) {
            if (property.isClass()) {
                ViewProperty baseProperty = mergedView.getProperty(property.getName());
                if (baseProperty != null) {
                    baseProperty.setView(property.getView());
                    baseProperty.setViewName(property.getViewName());
                    baseProperty.setLazy(property.isLazy());
                    baseProperty.setFetchType(property.getFetchType());
                    baseProperty.setPath(property.getPath());

                    applyViewProperties(baseProperty, property);

                } else {
                    log.error("View {} has no property {}", mergedView, property.getName());
                }
            } else if (mergedView.getProperty(property.getName()) == null) {
                mergedView.getProperties().add(index, new ViewProperty(property));
            }
            index++;
        }

        return mergedView;
    }

    /**
     * Working view with name, parent with name and code gives [name from the working view, code
     * from the parent], since the child's properties come first.
     */
    private List<ViewProperty> collectUniqueProperties(View view) {
        List<ViewProperty> result = new ArrayList<>();
        Set<Object> taken = new HashSet<>();
        for (ViewProperty property : collectInheritedProperties(view)) {
            if (!taken.contains(property.getName())) {
                result.add(property);
                taken.add(property.getName());
            }
        }

        return result;
    }

    /**
     * Own properties come first, then each ancestor's in order up the chain; recursion ends at a
     * view without a parent.
     */
    private List<ViewProperty> collectInheritedProperties(View view) {
        View parent = view.getParent();
        if (parent == null) {
            return new ArrayList<>(view.getProperties());
        }
        List<ViewProperty> result = new ArrayList<>(view.getProperties());
        result.addAll(collectInheritedProperties(parent));

        return result;
    }

    /**
     * First resets baseProperty's children to the entity's full view, then overlays addProperty's
     * children as buildMergedView does one level up. Nested class properties take only view and
     * view name, and a nested class property the entity lacks is skipped without a log.
     */
    private void applyViewProperties(ViewProperty baseProperty, ViewProperty addProperty) {
        loadEntityProperties(baseProperty);

        int index = 0;

        for (ViewProperty property : addProperty.getSubProperties()) {
            if (property.isClass()) {
                ViewProperty propFromBase = baseProperty.getSubProperty(property.getName());
                if (propFromBase != null) {
                    propFromBase.setView(property.getView());
                    propFromBase.setViewName(property.getViewName());

                    applyViewProperties(propFromBase, property);
                }
            } else if (baseProperty.getSubProperty(property.getName()) == null) {
                baseProperty.getSubProperties().add(index, new ViewProperty(property));
            }
            index++;
        }
    }

    /**
     * Without an entity it only warns and leaves existing sub-properties as they are; otherwise
     * they are replaced by copies of the full view, re-pathed under this property, and then
     * preloaded.
     */
    private void loadEntityProperties(ViewProperty property) {
        Entity entity = property.getEntity();
        if (entity == null) {
            log.warn(String.format("View property %s doesn't have an entity it's related with", property.getName()));
            return;
        }
        View entityView = viewProvider.createFullView(entity);

        property.getSubProperties().clear();
        for (ViewProperty viewProperty : entityView.getProperties()) {
            ViewProperty childProperty = new ViewProperty(viewProperty);
            childProperty.setPath(property.getFqn());
            property.getSubProperties().add(childProperty);
        }

        viewProvider.preloadSubProperties(property, true);
    }

    /**
     * Updates the visibility maps after the view of a class property has changed from oldView to newView.
     */
    public void updateView(ViewProperty parentProperty, View oldView, View newView) {
        // With a new view, old children are hidden and, if an old view existed, their exclusion
        // marks cleared. Children are then rebuilt from the view and entity, the new view's
        // resolved properties go into both maps, and nested views are applied. Without a new view
        // but with an old one, children are rebuilt and re-registered from the entity's base view,
        // with parentProperty pre-marked processed so it is not registered again. With neither
        // view nothing changes.
        if (newView != null) {
            for (ViewProperty child : parentProperty.getSubProperties()) {
                hideProperty(child);
            }
            if(oldView != null)
                restoreSubProperties(parentProperty);
            parentProperty.getSubProperties().clear();
            loadSubProperties(parentProperty, new HashSet<>());
            collectSubProperties(newView, parentProperty, visibleProperties);
            collectSubProperties(newView, parentProperty, excludedProperties);
            collectViewsRecursive(parentProperty, new HashSet<>());
        } else {
            if (oldView != null) {
                for (ViewProperty child : parentProperty.getSubProperties()) {
                    hideProperty(child);
                }
                restoreSubProperties(parentProperty);
                parentProperty.getSubProperties().clear();
                loadSubProperties(parentProperty, new HashSet<>());
                registerEntityProperties(parentProperty, new HashSet<>(Arrays.asList(parentProperty)));
            }
        }
    }

    /**
     * Returns true as soon as a visible property at any depth, whose simple name is a system
     * attribute, is not in the excluded map; returns false when there is none.
     */
    public boolean hasMissingSystemProperty() {
        for (ViewProperty property : visibleProperties.values()) {
            if (SystemAttributes.NAMES.contains(property.getName())) {
                if (!isExcluded(property))
                    return true;
            }
        }
        return false;
    }
}
