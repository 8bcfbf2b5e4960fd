/*
 * Keeps, for one view under edit, two maps keyed by property FQN over a single property tree,
 * propertyView. propertyView is built from the entity's full view, with the class-property
 * settings of the view and its ancestors laid over it. "Loaded" holds what the view shows, and
 * "active" holds what comes from parent views, included paths, base, audit and nested class views.
 * The constructor builds the tree and then runs initTracking; reset swaps the parent chain, and
 * updateProperty rebuilds one class property after its view changes. buildView returns the loaded
 * properties that are not active. Walks through views detect repeated ViewPathKeys and throw
 * CyclicViewException.
 */
package com.telsaria.studio.ui.ed.view;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ed.view.EditorBackend;
import com.telsaria.studio.backend.ed.view.ViewPathKey;
import com.telsaria.studio.common.Constants;
import com.telsaria.studio.common.exception.CyclicViewException;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.View;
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

public class ViewPropertyManager {

    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Copy of the constructor's view; buildPropertyView reads its name, parent, flags, XML and
     * properties.
     */
    private View workingView;

    /**
     * Head of the view chain whose properties reset removes from loadedProperties before it tracks
     * a new chain.
     */
    private View parentView;

    /**
     * The tree whose Property objects are stored in both maps; name lookups from other views are
     * resolved against it.
     */
    private View propertyView;

    private EditorBackend viewRepository;

    /**
     * FQN to property for everything the edited view shows, its own properties included. A second
     * property with the same FQN replaces the first.
     */
    private Map<String, View.Property> loadedProperties;

    /**
     * FQN to property for entries supplied by parents, included paths, base or audit attributes,
     * or nested views; these are left out of buildView.
     */
    private Map<String, View.Property> activeProperties;

    /**
     * Entries are matched as "<owner entity name>.<property name>" in applyProperty.
     */
    private List<String> includedPaths;

    public ViewPropertyManager(View workingView, EditorBackend viewRepository, List<String> includedPaths) {
        this.viewRepository = viewRepository;
        // make copy of the view
        this.workingView = new View(workingView);

        // The copy's properties are passed through initProperty before buildPropertyView reads
        // them.
        for (View.Property e : this.workingView.getProperties()) {
            viewRepository.initProperty(e, true);
        }

        this.propertyView = buildPropertyView();

        // Both maps and includedPaths must be set before initTracking, which fills the maps and
        // reads includedPaths.
        loadedProperties = new HashMap<>();
        activeProperties = new HashMap<>();

        this.includedPaths = includedPaths;

        initTracking(this.workingView);
    }

    /**
     * The view's own properties go into loadedProperties only, while each ancestor goes into both
     * maps. This is how buildView tells the view's own additions from inherited ones.
     */
    private void initTracking(View baseView) {
        trackViewProperties(baseView, loadedProperties);
        trackClassProperties();

        // parentView starts at the first ancestor, so a later reset never untracks this view's own
        // properties.
        parentView = baseView.getParent();
        View currentParent = parentView;
        while (currentParent != null) {
            trackViewProperties(currentParent, activeProperties);
            trackViewProperties(currentParent, loadedProperties);
            currentParent = currentParent.getParent();
        }

        applyIncludedProperties();
    }

    public boolean isActive(View.Property property) {
        return activeProperties.containsKey(property.getFqn());
    }

    /**
     * Marks the property loaded. For a class property, it rebuilds the sub-properties from the
     * entity view, and processedProperties stops the same object from being expanded twice in one
     * walk. With an entity, the "_minimal" view is attached; when findView returns null,
     * updateProperty gets two nulls and does nothing.
     */
    public void trackProperty(View.Property property, Set<View.Property> processedProperties) {
        loadedProperties.put(property.getFqn(), property);

        if (property.isClass()) {
            loadSubProperties(property);

            if (!processedProperties.contains(property)) {
                processedProperties.add(property);

                Entity e = property.getEntity();
                if (e != null) {
                    // set _minimal view
                    View minimal = e.findView("_minimal");
                    property.setView(minimal);
                    updateProperty(property, null, minimal);
                } else {
                    // track direct properties
                    trackEntityProperties(property, processedProperties);
                }
            }
        }
    }

    /**
     * Appends copies of the attached view's properties under the property, with paths set to its
     * FQN, and recurses into any copy whose view has properties. Entity attributes not already
     * present by name are then added. The visited set is shared by the whole expansion, so a key
     * seen on any earlier branch also throws.
     */
    private void expandProperty(View.Property property, Set<ViewPathKey> visitedViews) {
        View view = property.getView();
        if (property.getEntity() == null)
            return;

        View.Property copy;
        if (property.getView() != null) {
            // check cyclic dependency
            ViewPathKey viewId = new ViewPathKey(property.getName(),
                    property.getViewName(), property.getEntity(), property.getPath());
            if (viewId.isContainedIn(visitedViews))
                throw new CyclicViewException();

            visitedViews.add(viewId);

            // Properties from the attached view are added first, so the entity fill below skips
            // their names.
            for (View.Property viewEntityProperty : viewRepository.getViewProperties(view)) {
                copy = new View.Property(viewEntityProperty);
                copy.setPath(property.getFqn());
                property.getSubProperties().add(copy);

                if (!viewRepository.getPropertyViewProperties(copy).isEmpty()) {
                    expandProperty(copy, visitedViews);
                }
            }
        }

        // Fill view with property from Entity definition
        for (View.Property e : viewRepository.createEntityView(property.getEntity()).getProperties()) {
            if (property.getSubProperty(e.getName()) == null) {
                copy = new View.Property(e);
                copy.setPath(property.getFqn());
                property.getSubProperties().add(copy);
            }
        }
    }

    /**
     * Tracks the sub-properties whose names appear in the entity view; names with no matching
     * sub-property are skipped.
     */
    public void trackEntityProperties(View.Property entityProperty, Set<View.Property> processedProperties) {
        for (View.Property entityViewProperty : viewRepository.getEntityView(entityProperty.getEntity()).getProperties()) {
            View.Property subProperty = entityProperty.getSubProperty(entityViewProperty.getName());
            if (subProperty != null) {
                trackProperty(subProperty, processedProperties);
            }
        }
    }

    public void markLoaded(View.Property property) {
        loadedProperties.put(property.getFqn(), property);
    }

    /**
     * The property itself leaves only loadedProperties. For a class property its descendants are
     * removed from both maps, while the property stays active if it was active.
     */
    public void removeProperty(View.Property property) {
        loadedProperties.remove(property.getFqn());
        if (property.isClass()) {
            removeRecursive(loadedProperties, property.getSubProperties());
            removeRecursive(activeProperties, property.getSubProperties());
        }
    }

    public boolean canAccessAll(List<PropertyNode> path) {
        if (path == null) {
            return true;
        }

        for (PropertyNode property : path) {
            if (isLoaded(property.getProperty())) {
                return false;
            }
        }

        return true;
    }

    public boolean isLoaded(View.Property property) {
        return loadedProperties.containsKey(property.getFqn());
    }

    public void markActive(View.Property property) {
        activeProperties.put(property.getFqn(), property);
    }

    public void unmarkActive(View.Property property) {
        activeProperties.remove(property.getFqn());
    }

    /**
     * Marks descendants only, not the property itself; callers pair it with markActive when the
     * property should count too.
     */
    public void markActiveRecursive(View.Property property) {
        for (View.Property subProperty : property.getSubProperties()) {
            activeProperties.put(subProperty.getFqn(), subProperty);
            markActiveRecursive(subProperty);
        }
    }

    public void unmarkActiveRecursive(View.Property property) {
        for (View.Property subProperty : property.getSubProperties()) {
            activeProperties.remove(subProperty.getFqn());
            unmarkActiveRecursive(subProperty);
        }
    }

    /**
     * The top level uses propertyView's entity as the owner for includedPaths matching.
     */
    private void applyIncludedProperties() {
        propertyView.getProperties().forEach(p -> applyProperty(p, propertyView.getEntity()));
    }

    /**
     * A match stops the descent, and the whole matching property is put in both maps. For owner
     * "Order" and property "customer", the key is "Order.customer". Base attributes match by name
     * at any depth. A non-matching class property is searched with its own entity as owner, and a
     * non-matching plain property is ignored.
     */
    private void applyProperty(View.Property property, @Nullable Entity owner) {
        if (ViewPropertiesPanel.baseAttributes.contains(property.getName()) ||
                (owner != null && includedPaths.contains(owner.getName() + "." + property.getName()))) {

            loadedProperties.put(property.getFqn(), property);
            activeProperties.put(property.getFqn(), property);
        } else if (property.isClass()) {
            for (View.Property subProperty : property.getSubProperties()) {
                applyProperty(subProperty, property.getEntity());
            }
        }
    }

    public void reset(View workingView) {
        // Loaded entries are kept so the view's own properties survive the switch; only the old
        // parent chain's names are removed below.
        activeProperties.clear();

        // cleanup tracking of the previous parent views
        while (parentView != null) {
            // The first pass untracks parentView itself: after initTracking that is the first
            // ancestor, and after a reset it is the view passed in.
            untrackView(parentView, loadedProperties);
            parentView = parentView.getParent();
        }

        // The argument itself, not its parent, becomes the new chain head and is tracked into both
        // maps below.
        parentView = workingView;

        View currentParent = workingView;
        while (currentParent != null) {
            trackViewProperties(currentParent, activeProperties);
            trackViewProperties(currentParent, loadedProperties);
            currentParent = currentParent.getParent();
        }

        // Fills sub-trees of class properties before trackClassProperties walks their views.
        activateMatchingClasses();

        trackClassProperties();

        applyIncludedProperties();
    }

    /**
     * For each active class property, it looks up a top-level property of the same name in
     * propertyView. If that is a class property with no sub-properties yet, fillView fills it from
     * a copy of itself. Only the property trees change here, not the maps being iterated.
     */
    private void activateMatchingClasses() {
        for (View.Property activeProperty : activeProperties.values()) {
            if (!activeProperty.isClass())
                continue;

            View.Property matchingProperty = propertyView.getProperty(activeProperty.getName());
            if (matchingProperty != null && matchingProperty.isClass() &&
                    matchingProperty.getSubProperties().isEmpty()) {

                fillView(matchingProperty, new View.Property(matchingProperty), new HashSet<>());
            }
        }
    }

    /**
     * Returns the tracked tree itself, so changes made through it affect the objects held in both
     * maps.
     */
    public View getView() {
        return propertyView;
    }

    /**
     * A top-level property is emitted when it is loaded and either not active or has a loaded,
     * inactive descendant. Inherited "name" (active) is skipped, and own "code" is copied.
     * Inherited "customer" whose child "customer.phone" is own gets copied with only its
     * qualifying children.
     */
    public List<View.Property> buildView() {
        List<View.Property> view = new ArrayList<>(propertyView.getProperties().size() * 2);

        for (View.Property property : propertyView.getProperties()) {
            if (!loadedProperties.containsKey(property.getFqn()))
                continue;
            if (!activeProperties.containsKey(property.getFqn()) || hasUnloadedSubProperty(property)) {
                View.Property entityProperty = copyProperty(property, null, new HashSet<>());
                if (entityProperty != null)
                    view.add(entityProperty);
            }
        }
        return view;
    }

    @Nullable
    private View.Property copyProperty(View.Property from, View.Property parent, Set<View.Property> processedProperties) {
        if (processedProperties.contains(from)) {
            return null;
        }
        processedProperties.add(from);

        if (!from.isClass()) {
            return new View.Property(from);
        }

        View.Property copy = new View.Property();
        copy.setClass(from.isClass());
        copy.setEntity(from.getEntity());
        copy.setLazy(from.isLazy());
        copy.setFetchType(from.getFetchType());
        copy.setName(from.getName());
        copy.setView(from.getView());
        copy.setViewName(from.getViewName());
        if (parent != null) {
            copy.setPath(parent.getFqn());
        }

        for (View.Property subProperty : from.getSubProperties()) {
            String pathKey = subProperty.getFqn();

            if (!loadedProperties.containsKey(pathKey)) {
                continue;
            }

            if (!activeProperties.containsKey(pathKey) || hasUnloadedSubProperty(subProperty)) {
                View.Property subPropertyCopy = copyProperty(subProperty, copy, processedProperties);
                if (subPropertyCopy != null) {
                    copy.getSubProperties().add(subPropertyCopy);
                }
            }
        }

        return copy;
    }

    /**
     * Operator precedence groups this as (loaded && !active) || recursive, so it is true when any
     * descendant at any depth is loaded but not active.
     */
    private boolean hasUnloadedSubProperty(View.Property property) {
        for (View.Property subProperty : property.getSubProperties()) {
            String pathKey = subProperty.getFqn();

            if (loadedProperties.containsKey(pathKey) && !activeProperties.containsKey(pathKey)
                    || hasUnloadedSubProperty(subProperty)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Descends only into class sub-properties that were present in the map; an absent class child
     * leaves its own descendants untouched.
     */
    private void removeRecursive(Map<String, View.Property> propertyCollection,
                                 Collection<View.Property> subProperties) {

        for (View.Property subProperty : subProperties) {
            if (propertyCollection.remove(subProperty.getFqn()) != null && subProperty.isClass()) {
                removeRecursive(propertyCollection, subProperty.getSubProperties());
            }
        }
    }

    /**
     * Names are resolved against propertyView's top level, so properties of another view tree are
     * recorded as their propertyView counterparts. Names not found there are skipped.
     */
    private void trackViewProperties(View viewEntity, Map<String, View.Property> propertyCollection) {
        for (View.Property property : viewEntity.getProperties()) {
            View.Property propertyFound = propertyView.getProperty(property.getName());

            if (propertyFound != null) {
                propertyCollection.put(propertyFound.getFqn(), propertyFound);
                if (property.isClass()) {
                    trackNestedProperties(property, propertyFound, propertyCollection, new HashSet<>());
                }
            }
        }
    }

    /**
     * The last parameter is whichever map the caller passes; it hides the field of the same name.
     */
    private void trackViewSubProperties(View parentView, View.Property parentProperty, Map<String, View.Property> activeProperties) {
        Collection<View.Property> properties = viewRepository.getViewProperties(parentView);

        for (View.Property property : properties) {
            View.Property propertyFound = parentProperty.getSubProperty(property.getName());
            if (propertyFound != null) {
                activeProperties.put(propertyFound.getFqn(), propertyFound);
                if (property.isClass()) {
                    trackNestedProperties(property, propertyFound, activeProperties, new HashSet<>());
                }
            }
        }
    }

    /**
     * Matches the names returned for the source property's view against the target's
     * sub-properties. A class target with an entity and no sub-properties gets them loaded from
     * the entity first. Each class match is checked for a repeated ViewPathKey and followed both
     * through its own view properties and through each property of its attached view.
     */
    private void trackNestedProperties(View.Property property, View.Property targetProperty,
                                       Map<String, View.Property> propertyCollection,
                                       Set<ViewPathKey> visitedViews) {

        Collection<View.Property> properties = viewRepository.getPropertyViewProperties(property);
        for (View.Property subProperty : properties) {

            View.Property subPropertyFound = targetProperty.getSubProperty(subProperty.getName());
            if (subPropertyFound == null && targetProperty.isClass() && targetProperty.getEntity() != null &&
                    targetProperty.getSubProperties().isEmpty()) {

                loadSubProperties(targetProperty);
                subPropertyFound = targetProperty.getSubProperty(subProperty.getName());
            }

            if (subPropertyFound != null) {
                propertyCollection.put(subPropertyFound.getFqn(), subPropertyFound);

                if (subProperty.isClass()) {
                    ViewPathKey id = new ViewPathKey(subProperty.getName(),
                            subProperty.getViewName(), subProperty.getEntity(), subProperty.getPath());

                    if (id.isContainedIn(visitedViews)) {
                        throw new CyclicViewException();
                    }
                    visitedViews.add(id);

                    trackNestedProperties(subProperty, subPropertyFound, propertyCollection, visitedViews);

                    View subView = subProperty.getView();
                    if (subView != null) {
                        for (View.Property entityProperty : subView.getProperties()) {
                            trackNestedProperties(entityProperty, subPropertyFound, propertyCollection, visitedViews);
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces the sub-properties with fresh entity-view copies whose paths are the property's
     * FQN, so any earlier sub-tree is discarded. It has no null-entity check and no initProperty
     * call.
     */
    private void loadSubProperties(View.Property entityProperty) {
        Entity sourceEntity = entityProperty.getEntity();
        View entityView = viewRepository.createEntityView(sourceEntity);
        Collection<View.Property> subProperties = entityProperty.getSubProperties();
        subProperties.clear();

        for (View.Property property : entityView.getProperties()) {
            View.Property sub = new View.Property(property);
            sub.setPath(entityProperty.getFqn());

            subProperties.add(sub);
        }
    }

    /**
     * Walks the source list and the target tree side by side by name, recording each matched
     * target node; a target without sub-properties ends the branch.
     */
    private void trackSubPath(View.Property entityProperty, Collection<View.Property> properties,
                              Map<String, View.Property> propertyCollection) {
        if (entityProperty.getSubProperties().isEmpty())
            return;

        for (View.Property property : properties) {
            View.Property propertyFound = entityProperty.getSubProperty(property.getName());
            // A name not found is skipped, and later names in properties are still tracked.
            if (propertyFound == null)
                continue;

            propertyCollection.put(propertyFound.getFqn(), propertyFound);

            trackSubPath(propertyFound, property.getSubProperties(), propertyCollection);
        }
    }

    /**
     * Each top-level class property starts its own visited list, so a key can repeat across
     * different top-level properties.
     */
    private void trackClassProperties() {
        for (View.Property property : propertyView.getProperties()) {
            if (property.isClass()) {
                trackViewRecursive(property, new ArrayList<>());
            }
        }
    }

    /**
     * The visited collection is shared by sibling and nested calls in this walk, so a key that
     * repeats anywhere below the starting property throws. trackViewOf starts a new set for the
     * walk it begins.
     */
    private void trackViewRecursive(View.Property property, Collection<ViewPathKey> visitedAttributes) {
        if (property.getView() != null) {
            trackViewOf(property, property.getView());
        }

        for (View.Property entityProperty : viewRepository.getPropertyViewProperties(property)) {
            if (entityProperty.getView() != null) {
                ViewPathKey viewPathKey = new ViewPathKey(entityProperty.getName(), entityProperty.getViewName(),
                        entityProperty.getEntity(), entityProperty.getPath());

                if (viewPathKey.isContainedIn(visitedAttributes)) {
                    throw new CyclicViewException();
                }
                visitedAttributes.add(viewPathKey);

                trackViewOf(entityProperty, entityProperty.getView());

            }

            trackViewRecursive(entityProperty, visitedAttributes);
        }
    }

    /**
     * Sub-properties named in the view are put in both maps. Class ones then follow their
     * explicitly listed sub-paths into both maps, and their own views are walked afresh.
     */
    private void trackViewOf(View.Property property, View view) {
        Collection<View.Property> properties = viewRepository.getViewProperties(view);

        for (View.Property entityProperty : properties) {
            View.Property propertyFound = property.getSubProperty(entityProperty.getName());
            if (propertyFound != null) {

                loadedProperties.put(propertyFound.getFqn(), propertyFound);
                activeProperties.put(propertyFound.getFqn(), propertyFound);

                if (propertyFound.isClass()) {

                    trackSubPath(propertyFound, entityProperty.getSubProperties(), loadedProperties);
                    trackSubPath(propertyFound, entityProperty.getSubProperties(), activeProperties);

                    trackViewRecursive(propertyFound, new HashSet<>());
                }
            }
        }

        // For views with the system-properties flag, the audit attributes among the property's
        // direct children are also put in both maps.
        if (view.isSystemProperties()) {
            property.getSubProperties().forEach(p -> {
                if (ViewPropertiesPanel.auditAttributes.contains(p.getName())) {
                    loadedProperties.put(p.getFqn(), p);
                    activeProperties.put(p.getFqn(), p);
                }
            });
        }
    }

    /**
     * Removes the view's top-level names, looked up in propertyView, together with the
     * sub-properties that the view's own properties list. It does not consult viewRepository or
     * nested views as the tracking walk does.
     */
    private void untrackView(View viewEntity, Map<String, View.Property> propertyCollection) {
        for (View.Property property : viewEntity.getProperties()) {
            View.Property propertyFound = propertyView.getProperty(property.getName());

            if (propertyFound != null) {
                propertyCollection.remove(propertyFound.getFqn());
            }

            if (propertyFound != null && property.isClass()) {
                untrackSubProperties(property, propertyFound, propertyCollection);
            }
        }
    }

    private void untrackSubProperties(View.Property sourceProperty, View.Property targetParentProperty, Map<String, View.Property> propertyCollection) {
        for (View.Property sourceSubProperty : sourceProperty.getSubProperties()) {

            View.Property targetSubProperty = targetParentProperty.getSubProperty(sourceSubProperty.getName());
            if (targetSubProperty != null) {
                propertyCollection.remove(targetSubProperty.getFqn());

                if (sourceSubProperty.isClass()) {
                    untrackSubProperties(sourceSubProperty, targetSubProperty, propertyCollection);
                }
            }
        }

    }

    /**
     * Starts from the entity's full view and copies the working view's header fields. It then
     * overlays the distinct properties of the view chain. Class properties take their view, fetch
     * and path settings and a filled sub-tree. A class name missing from the entity view is logged
     * and skipped.
     */
    private View buildPropertyView() {
        View view = viewRepository.createEntityView(workingView.getEntity());
        view.setName(workingView.getName());
        view.setParentName(workingView.getParentName());
        view.setSystemProperties(workingView.isSystemPropertiesEx());
        view.setOverwrite(workingView.isOverwrite());
        view.setXml(workingView.getXml());

        int index = 0;
        for (View.Property property : distinctProperties(workingView)) {
            if (property.isClass()) {
                View.Property propertyFound = view.getProperty(property.getName());
                if (propertyFound != null) {
                    propertyFound.setView(property.getView());
                    propertyFound.setViewName(property.getViewName());
                    propertyFound.setLazy(property.isLazy());
                    propertyFound.setFetchType(property.getFetchType());

                    propertyFound.setPath(property.getPath());

                    fillView(propertyFound, property, new HashSet<>());
                } else {
                    logger.error("View {} has no property {}", view, property.getName());
                }
            } else if (view.getProperty(property.getName()) == null) {
                // A plain property absent from the entity view is inserted at its position in the
                // distinct list. In [code, extraAttr, customer], a missing "extraAttr" goes in at
                // index 1.
                view.getProperties().add(index, new View.Property(property));
            }
            index++;
        }

        return view;
    }

    /**
     * The first occurrence of a name wins, and collectProperties lists a view before its
     * ancestors. A child defining "customer" with view "a" therefore overrides a parent's
     * "customer" with view "b".
     */
    private List<View.Property> distinctProperties(View view) {
        List<View.Property> properties = new ArrayList<>();
        Set<String> insertedProperties = new HashSet<>();

        for (View.Property prop : collectProperties(view)) {
            if (!insertedProperties.contains(prop.getName())) {
                properties.add(prop);
                insertedProperties.add(prop.getName());
            }
        }

        return properties;
    }

    /**
     * Order is the view's own properties, then its parent's, then the grandparent's, and so on up
     * the chain.
     */
    private List<View.Property> collectProperties(View view) {
        View parentView = view.getParent();
        if (parentView == null) {
            return new ArrayList<>(view.getProperties());
        } else {
            List<View.Property> allProperties = new ArrayList<>(view.getProperties());
            allProperties.addAll(collectProperties(parentView));
            return allProperties;
        }
    }

    /**
     * The visited set is shared across the whole fill, siblings included. The target's children
     * are reset from the entity, then the source's class settings and extra plain properties are
     * merged in by name, as in buildPropertyView.
     */
    private void fillView(View.Property targetProperty, View.Property sourceProperty, Set<ViewPathKey> visitedViews) {
        ViewPathKey id = new ViewPathKey(sourceProperty.getName(),
                sourceProperty.getViewName(), sourceProperty.getEntity(), sourceProperty.getPath());
        if (id.isContainedIn(visitedViews))
            throw new CyclicViewException();

        visitedViews.add(id);

        reloadSubProperties(targetProperty);

        int index = 0;
        List<View.Property> properties = sourceProperty.getSubProperties();
        // A source with no sub-properties but a view name uses that named view's collected
        // properties. If findView returns null, the target keeps only the entity attributes.
        if (properties.isEmpty() && !Strings.isNullOrEmpty(sourceProperty.getViewName())) {
            View sourceView = sourceProperty.getEntity().findView(sourceProperty.getViewName());
            if (sourceView != null) {
                properties = collectProperties(sourceView);
            }
        }

        for (View.Property property : properties) {
            if (property.isClass()) {
                View.Property propertyFound = targetProperty.getSubProperty(property.getName());
                if (propertyFound != null) {
                    propertyFound.setView(property.getView());
                    propertyFound.setViewName(property.getViewName());
                    propertyFound.setFetchType(property.getFetchType());

                    fillView(propertyFound, property, visitedViews);
                }
            } else if (targetProperty.getSubProperty(property.getName()) == null) {
                targetProperty.getSubProperties().add(index, new View.Property(property));
            }
            index++;
        }
    }

    /**
     * Without an entity, the property is left as it is and a warning is logged. Otherwise the
     * children become copies of the entity view with the property's FQN as path, and initProperty
     * runs on the property.
     */
    private void reloadSubProperties(View.Property property) {
        Entity entity = property.getEntity();
        if (entity == null) {
            logger.warn(String.format("View property %s doesn't have an entity it's related with", property.getName()));
            return;
        }
        View entityView = viewRepository.createEntityView(entity);

        Collection<View.Property> subProperties = property.getSubProperties();
        subProperties.clear();

        for (View.Property entityProperty : entityView.getProperties()) {
            View.Property sub = new View.Property(entityProperty);

            sub.setPath(property.getFqn());

            subProperties.add(sub);
        }

        viewRepository.initProperty(property, true);
    }

    /**
     * With an updatedView, the old sub-tree is dropped from the maps and the property is expanded
     * again. The updatedView's properties are then tracked into both maps, and the class views are
     * walked. With only a sourceView, the property is expanded without the new view's properties
     * and its entity properties are re-tracked. With both null, nothing happens.
     */
    public void updateProperty(View.Property property, View sourceView, View updatedView) {
        if (updatedView != null) {
            for (View.Property subProperty : property.getSubProperties()) {
                // Removal must come before the clear below, since removeProperty reads each
                // sub-property's FQN and children.
                removeProperty(subProperty);
            }
            if (sourceView != null) {
                // Active descendants are unmarked only when a previous view existed; the _minimal
                // path from trackProperty passes null and skips this.
                unmarkActiveRecursive(property);
            }

            property.getSubProperties().clear();

            expandProperty(property, new HashSet<>());

            trackViewSubProperties(updatedView, property, loadedProperties);
            trackViewSubProperties(updatedView, property, activeProperties);

            trackViewRecursive(property, new HashSet<>());

        } else if (sourceView != null) {

            for (View.Property subProperty : property.getSubProperties()) {
                removeProperty(subProperty);
            }

            unmarkActiveRecursive(property);
            property.getSubProperties().clear();
            expandProperty(property, new HashSet<>());

            // The processed set is seeded with the property itself.
            trackEntityProperties(property, new HashSet<>(Arrays.asList(property)));
        }
    }

    /**
     * Checks loaded properties at any depth by name against REQUIRED_ATTRIBUTES. A required name
     * that is loaded only by the view itself, and not active, makes this true.
     */
    public boolean hasUnsatisfiedRequired() {
        for (View.Property property : loadedProperties.values()) {
            if (Constants.REQUIRED_ATTRIBUTES.contains(property.getName())) {
                if (!isActive(property)) {
                    return true;
                }
            }
        }
        return false;
    }
}
