/*
 * Keeps the editing state for one view: a display tree of the attributes its entity and referenced
 * entities offer, plus two maps keyed by property FQN that record which tree nodes are checked and
 * which are locked. The constructor copies the view and builds the display tree from the entity's
 * extended local view, overlaid with the properties of the view and its ancestors. It then checks
 * the view's attributes and locks inherited, nested-view and system attributes. Calls such as
 * onCheck, uncheck, changeView and updateParent change the maps and the tree, and
 * resultViewProperties reads them back into a fresh list of checked branches. Nested views are
 * walked with ViewInfo sets that raise CyclicViewReferenceException on a repeated reference.
 */
package com.telsaria.studio.ui.ed.view;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ed.view.ViewController;
import com.telsaria.studio.backend.ed.view.ViewInfo;
import com.telsaria.studio.common.CubaConstants;
import com.telsaria.studio.common.exceptions.CyclicViewReferenceException;
import com.telsaria.studio.common.model.Entity;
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

public class ViewBuilder {
    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Built with the View copy constructor from the view passed in; its properties are populated
     * through the controller, and it is the source for the display tree.
     */
    private View view;
    /**
     * Head of the ancestor chain currently applied; updateParent walks it to remove the old
     * ancestors' attributes from checked before installing a new chain.
     */
    private View parent;
    /**
     * The addAllTo and removeAllFrom walks look properties up by name in this tree and key the
     * maps by the tree node's FQN, not by the edited view's node.
     */
    private View displayView;
    private ViewController viewController;

    /**
     * Checked attributes keyed by FQN; isChecked, resultViewProperties and
     * hasCheckedSystemProperties read it.
     */
    private Map<String, View.Property> checked;
    /**
     * Locked attributes keyed by FQN; a checked attribute that is also here is emitted by
     * resultViewProperties only when something below it is checked and unlocked.
     */
    private Map<String, View.Property> disabled;
    /**
     * Entries are matched against the owning entity's name, a dot and the attribute name; a match
     * forces that attribute checked and locked.
     */
    private List<String> customIdAttributeNames;

    /**
     * The display tree needs the populated copy, and the maps and customIdAttributeNames must
     * exist before check, which reads all of them.
     */
    public ViewBuilder(View aView, ViewController viewController,
                       List<String> customIdAttributeNames) {
        this.viewController = viewController;
        this.view = new View(aView);
        for (View.Property p : view.getProperties()) {
            viewController.populate(p, true);
        }

        displayView = buildDisplayView();
        checked = new HashMap<>();
        disabled = new HashMap<>();
        this.customIdAttributeNames = customIdAttributeNames;
        // check runs last because disableLoadedSystemProperties reads customIdAttributeNames,
        // which is assigned just above.
        check(view);
    }

    /**
     * Seeds the maps: the view's own attributes become checked; attributes implied by referenced
     * named views and every ancestor's attributes become checked and locked; then system and
     * custom id attributes are forced on.
     */
    private void check(View view) {
        addAllTo(view, checked);

        disableImplicitProperties();
        parent = view.getParent();
        // Each ancestor up to the root contributes, so a grandparent's attributes are locked
        // exactly like the direct parent's.
        for (View p = parent; p != null; p = p.getParent()) {
            addAllTo(p, disabled);
            addAllTo(p, checked);
        }
        disableLoadedSystemProperties();
    }

    public boolean isDisabled(View.Property property) {
        return disabled.containsKey(property.getFqn());
    }

    /**
     * Checking a reference attribute reloads its children from the entity's extended local view.
     * With an entity, it then switches the attribute to the entity's _minimal view, which checks
     * and locks that view's attributes; without one, it checks the minimal attributes one by one.
     * checkedProperty holds references already expanded in this pass, so a reference reached again
     * through recursion is marked checked but not expanded twice.
     */
    public void onCheck(View.Property property, Set<View.Property> checkedProperty) {
        this.checked.put(property.getFqn(), property);
        if (property.isClass()) {
            reloadSubProperties(property);
            if (!checkedProperty.contains(property)) {
                checkedProperty.add(property);
                Entity propertyEntity = property.getEntity();
                if (propertyEntity != null) {
                    View minimalView = propertyEntity.getView("_minimal");
                    // setView must come before changeView, because addAllSubProperties reads the
                    // property's current view to rebuild the children.
                    property.setView(minimalView);
                    changeView(property, null, minimalView);
                } else {
                    checkMinimalSubProperties(property, checkedProperty);
                }
            }
        }
    }

    /**
     * Rebuilds a reference's children in two steps. First come the attributes of its named view,
     * recursing into those that have sub-properties. Then any attribute of the entity's extended
     * local view not yet present by name is appended, so view attributes keep their view order.
     * visited collects one ViewInfo per expanded view, and a repeat aborts with
     * CyclicViewReferenceException.
     */
    private void addAllSubProperties(View.Property property, Set<ViewInfo> visited) {
        View view = property.getView();
        if (property.getEntity() == null) {//TODO нет сущности - нет и свойств
            return;
        }
        if (property.getView() != null) {
            ViewInfo viewInfo = new ViewInfo(property.getName(), property.getViewName(), property.getEntity(),
                property.getPath());
            if (viewInfo.hasCyclicReference(visited)) {
                throw new CyclicViewReferenceException();
            }
            visited.add(viewInfo);
            for (View.Property viewProperty : viewController.getAllProperties(view)) {
                View.Property subProperty = new View.Property(viewProperty);
                // Children get the parent's FQN as their path, so their own FQNs nest under the
                // parent's.
                subProperty.setPath(property.getFqn());
                property.getSubProperties().add(subProperty);
                if (!viewController.getAllSubproperties(subProperty).isEmpty()) {
                    addAllSubProperties(subProperty, visited);
                }
            }
        }

        View fullLocal = viewController.getLocalEx(property.getEntity());
        for (View.Property p : fullLocal.getProperties()) {
            // Names already added from the view are skipped, so no attribute is listed twice in
            // this pass.
            if (property.getSubProperty(p.getName()) == null) {
                View.Property subProperty = new View.Property(p);
                subProperty.setPath(property.getFqn());
                property.getSubProperties().add(subProperty);
            }
        }
    }

    /**
     * Checks, through onCheck, each child whose name appears in the entity's minimal view; names
     * with no matching child are skipped, and reference children expand recursively under the same
     * checkedProperty guard.
     */
    public void checkMinimalSubProperties(View.Property property, Set<View.Property> checkedProperty) {
        View minimal = viewController.getMinimal(property.getEntity());
        for (View.Property namePatternProperty : minimal.getProperties()) {
            View.Property subProperty = property.getSubProperty(namePatternProperty.getName());
            if (subProperty != null) {
                onCheck(subProperty, checkedProperty);
            }
        }
    }

    /**
     * Marks only this node; unlike onCheck it leaves children and views untouched.
     */
    public void check(View.Property property) {
        this.checked.put(property.getFqn(), property);
    }

    /**
     * Unchecking a reference also drops its descendants from both maps, so descendants locked by a
     * nested view become unlocked again.
     */
    public void uncheck(View.Property property) {
        this.checked.remove(property.getFqn());
        if (property.isClass()) {
            removeAllFrom(checked, property.getSubProperties());
            removeAllFrom(disabled, property.getSubProperties());
        }
    }

    /**
     * Returns true for a null list, an empty list, or when no node's property is checked.
     */
    public boolean uncheckedAll(List<ViewPropertiesPanel.PropertyNode> nodes) {
        if (nodes == null)
            return true;

        for (ViewPropertiesPanel.PropertyNode p : nodes) {
            if (isChecked(p.getProperty())) {
                return false;
            }
        }
        return true;
    }

    public boolean isChecked(View.Property property) {
        return this.checked.containsKey(property.getFqn());
    }

    public void disable(View.Property property) {
        disabled.put(property.getFqn(), property);
    }

    public void enable(View.Property property) {
        disabled.remove(property.getFqn());
    }

    /**
     * Locks descendants only, depth first; the property itself keeps its state.
     */
    public void disableChildren(View.Property property) {
        for (View.Property p : property.getSubProperties()) {
            disabled.put(p.getFqn(), p);
            disableChildren(p);
        }
    }

    /**
     * Starts the system-attribute pass at the display tree's top-level attributes, owned by the
     * view's entity.
     */
    private void disableLoadedSystemProperties() {
        displayView.getProperties().forEach(property -> disableLoadedSystemProperties(property, displayView.getEntity()));
    }

    /**
     * An attribute listed in LOADED_SYSTEM_PROPERTIES, or named in customIdAttributeNames as owner
     * name, dot, attribute name, is forced checked and locked, and its children are not visited.
     * Any other reference is searched below, with its own entity as the owner. With an entry
     * Order.code, a code attribute under an Order reference matches, while code under another
     * entity does not.
     */
    private void disableLoadedSystemProperties(View.Property property, @Nullable Entity owningEntity) {
        if (ViewPropertiesPanel.LOADED_SYSTEM_PROPERTIES.contains(property.getName())
            || (owningEntity != null &&
                customIdAttributeNames.contains(owningEntity.getName() + "." + property.getName()))) {
            checked.put(property.getFqn(), property);
            disabled.put(property.getFqn(), property);
        } else if (property.isClass()) {
            for (View.Property p : property.getSubProperties()) {
                disableLoadedSystemProperties(p, property.getEntity());
            }
        }
    }

    /**
     * Unlocks descendants only, reversing disableChildren; the property itself keeps its state.
     */
    public void enableChildren(View.Property property) {
        for (View.Property p : property.getSubProperties()) {
            disabled.remove(p.getFqn());
            enableChildren(p);
        }
    }

    /**
     * Switches the ancestor chain. All locks are dropped, the old chain's attributes are removed
     * from checked, and the new chain's attributes are checked and locked. The display tree,
     * nested-view locks and system locks are then rebuilt, because disabled was cleared. The clear
     * also discards locks set through disable or disableChildren.
     */
    public void updateParent(View newParent) {
        disabled.clear();
        while (parent != null) {
            removeAllFrom(parent, checked);
            parent = parent.getParent();
        }
        parent = newParent;
        // Walks the new chain to its root, reusing newParent as the cursor while the field keeps
        // the head.
        for (; newParent != null; newParent = newParent.getParent()) {
            addAllTo(newParent, disabled);
            addAllTo(newParent, checked);
        }
        updateDisplayView();
        disableImplicitProperties();
        disableLoadedSystemProperties();
    }

    /**
     * For each locked reference, fills the same-named top-level tree node when it has no children
     * yet. Only top-level names are looked up. buildTreeProperty gets a copy of the node as its
     * view-side source, so the node is filled from its entity's extended local view, and from the
     * copy's named view when the copy lists no sub-properties.
     */
    private void updateDisplayView() {
        for (View.Property property : disabled.values()) {
            if (!property.isClass()) {
                continue;
            }
            View.Property treeProperty = displayView.getProperty(property.getName());
            if (treeProperty != null && treeProperty.isClass()) {
                if (treeProperty.getSubProperties().isEmpty()) {
                    View.Property copyProperty = new View.Property(treeProperty);
                    buildTreeProperty(treeProperty, copyProperty, new HashSet<>());
                }
            }
        }
    }

    public View displayView() {
        return displayView;
    }

    /**
     * Builds the result in the display tree's top-level order. A node is kept when it is checked
     * and is either unlocked or has a checked, unlocked descendant, so a locked inherited
     * reference is emitted only to hold attributes added below it. Each top-level node gets its
     * own visited set.
     */
    public List<View.Property> resultViewProperties() {
        List<View.Property> properties = new ArrayList<>(displayView.getProperties().size() * 2);
        for (View.Property Property : displayView.getProperties()) {
            if (checked.containsKey(Property.getFqn()) &&
                (!disabled.containsKey(Property.getFqn()) || hasAddedProperties(Property))) {
                View.Property curProperty = checkedProperty(Property, null, new HashSet<>());
                if (curProperty != null) {
                    properties.add(curProperty);
                }
            }
        }
        return properties;
    }

    /**
     * Returns a detached copy of a tree node holding only its retained descendants, filtered by
     * the same rule as the top level, or null when the shared set has already seen the node. Plain
     * attributes come from the copy constructor. References are rebuilt from selected fields so
     * that unselected children are left out.
     */
    @Nullable
    private View.Property checkedProperty(View.Property treeProperty, View.Property parent,
                                          Set<View.Property> checkedProperty) {
        if (checkedProperty.contains(treeProperty)) {
            return null;
        }
        checkedProperty.add(treeProperty);
        if (!treeProperty.isClass()) {
            return new View.Property(treeProperty);
        }
        View.Property property = new View.Property();
        property.setClass(treeProperty.isClass());
        property.setEntity(treeProperty.getEntity());
        property.setLazy(treeProperty.isLazy());
        property.setFetchType(treeProperty.getFetchType());
        property.setName(treeProperty.getName());
        property.setView(treeProperty.getView());
        property.setViewName(treeProperty.getViewName());
        if (parent != null) {
            // A top-level copy gets no path; nested copies take the new parent's FQN, so their
            // names nest under the copy.
            property.setPath(parent.getFqn());
        }
        for (View.Property subProperty : treeProperty.getSubProperties()) {
            String fqn = subProperty.getFqn();
            if (checked.containsKey(fqn) &&
                (!disabled.containsKey(fqn) || hasAddedProperties(subProperty))) {
                View.Property curProperty = checkedProperty(subProperty, property, checkedProperty);
                if (curProperty != null) {
                    property.getSubProperties().add(curProperty);
                }
            }
        }
        return property;
    }

    /**
     * Depth-first search for any descendant that is checked and not locked; a locked or unchecked
     * child is still searched below. Example: locked child x with a checked, unlocked grandchild y
     * gives true.
     */
    private boolean hasAddedProperties(View.Property property) {
        for (View.Property p : property.getSubProperties()) {
            String fqn = p.getFqn();
            if (checked.containsKey(fqn) && !disabled.containsKey(fqn)) {
                return true;
            } else if (hasAddedProperties(p)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Children are visited whether or not their entry was present in the map.
     */
    private void removeAllFrom(Map<String, View.Property> checked, Collection<View.Property> properties) {
        for (View.Property property : properties) {
            checked.remove(property.getFqn());
            if (property.isClass()) {
                removeAllFrom(checked, property.getSubProperties());
            }
        }
    }

    /**
     * Maps a whole view onto the display tree by attribute name and puts the matching tree nodes,
     * not the view's own nodes, into the map; attributes missing from the tree are skipped.
     * References descend with a fresh visited set per top-level attribute.
     */
    private void addAllTo(View view, Map<String, View.Property> map) {
        for (View.Property property : view.getProperties()) {
            View.Property treeProperty = displayView.getProperty(property.getName());
            if (treeProperty != null) {
                map.put(treeProperty.getFqn(), treeProperty);

                if (property.isClass()) {
                    addAllTo(property, treeProperty, map, new HashSet());
                }
            }
        }
    }

    /**
     * The same mapping anchored at a tree node, which changeView uses to apply a newly chosen view
     * under that node; getAllProperties supplies the view's attributes.
     */
    private void addAllTo(View view, View.Property parentProperty, Map<String, View.Property> map) {
        for (View.Property property : viewController.getAllProperties(view)) {
            View.Property treeProperty = parentProperty.getSubProperty(property.getName());
            if (treeProperty != null) {
                map.put(treeProperty.getFqn(), treeProperty);
                if (property.isClass()) {
                    addAllTo(property, treeProperty, map, new HashSet());
                }
            }
        }
    }

    /**
     * Walks a view attribute's sub-attributes alongside the tree node and records each matching
     * tree node. A reference tree node with an entity but no loaded children is filled from its
     * entity at the first miss and searched again; a name still missing after that is skipped.
     */
    private void addAllTo(View.Property property, View.Property treeProperty, Map<String, View.Property> map,
                          Set<ViewInfo> visited) {
        for (View.Property subProp : viewController.getAllSubproperties(property)) {
            View.Property treeSubProperty = treeProperty.getSubProperty(subProp.getName());

            if (treeSubProperty == null && treeProperty.isClass() && treeProperty.getEntity() != null
                && treeProperty.getSubProperties().isEmpty()) {
                reloadSubProperties(treeProperty);
                treeSubProperty = treeProperty.getSubProperty(subProp.getName());
            }
            if (treeSubProperty != null) {
                map.put(treeSubProperty.getFqn(), treeSubProperty);
                if (subProp.isClass()) {
                    // Each nested reference adds its ViewInfo to the shared set, and a repeat
                    // aborts the walk with CyclicViewReferenceException.
                    ViewInfo viewInfo = new ViewInfo(subProp.getName(), subProp.getViewName(), subProp.getEntity(),
                        subProp.getPath());
                    if (viewInfo.hasCyclicReference(visited)) {
                        throw new CyclicViewReferenceException();
                    }
                    visited.add(viewInfo);
                    // getAllSubproperties also yields the attributes of subProp's named view.
                    addAllTo(subProp, treeSubProperty, map, visited);
                }
            }
        }
    }

    /**
     * Replaces a reference node's children with fresh copies of its entity's extended local view
     * attributes, pathed under the node's FQN, and drops any earlier children. Unlike
     * loadSubProperties, it has no null-entity guard and does not call populate.
     */
    private void reloadSubProperties(View.Property treeProperty) {
        Entity propertyEntity = treeProperty.getEntity();
        View propertyView = viewController.getLocalEx(propertyEntity);
        Collection<View.Property> subProperties = treeProperty.getSubProperties();
        subProperties.clear();
        for (View.Property p : propertyView.getProperties()) {
            View.Property subProperty = new View.Property(p);
            subProperty.setPath(treeProperty.getFqn());
            subProperties.add(subProperty);
        }
    }

    /**
     * Walks a view-side property list alongside a tree node and records each matching tree node,
     * recursing through the view side's own children. It stops at a tree node with no loaded
     * children instead of loading them.
     */
    private void addAllTo(View.Property parent, Collection<View.Property> properties, Map<String, View.Property> map) {
        if (parent.getSubProperties().isEmpty())
            return;
        for (View.Property property : properties) {
            View.Property child = parent.getSubProperty(property.getName());
            if (child == null) {
                continue;
            }
            map.put(child.getFqn(), child);
            addAllTo(child, property.getSubProperties(), map);
        }
    }

    /**
     * Each top-level reference gets a fresh visited collection, so separate references may name
     * the same view without it being taken for a cycle.
     */
    private void disableImplicitProperties() {
        for (View.Property p : displayView.getProperties()) {
            if (p.isClass()) {
                disableImplicitProperties(p, new ArrayList<>());
            }
        }
    }

    /**
     * Locks the attributes implied by a reference's named view and by the named view of each
     * sub-attribute the controller reports, recursing into every sub-attribute. visited is shared
     * down this walk, so a view reached twice along it raises CyclicViewReferenceException.
     */
    private void disableImplicitProperties(View.Property property, Collection<ViewInfo> visited) {
        if (property.getView() != null) {
            disableViewAttributes(property, property.getView());
        }

        for (View.Property subProperty : viewController.getAllSubproperties(property)) {
            if (subProperty.getView() != null) {
                ViewInfo viewInfo = new ViewInfo(subProperty.getName(), subProperty.getViewName(),
                    subProperty.getEntity(), subProperty.getPath());
                if (viewInfo.hasCyclicReference(visited)) {
                    throw new CyclicViewReferenceException();
                }
                visited.add(viewInfo);
                disableViewAttributes(subProperty, subProperty.getView());
            }
            disableImplicitProperties(subProperty, visited);
        }
    }

    /**
     * Under the owning node, each child named by the view is checked and locked, together with the
     * matching descendants that the view attribute lists. Nested views below are then locked with
     * a fresh visited set. If the view includes system properties, children named in
     * OPTIONAL_SYSTEM_PROPERTIES are also checked and locked.
     */
    private void disableViewAttributes(View.Property property, View propertyView) {

        for (View.Property propertyViewProperty : viewController.getAllProperties(propertyView)) {
            View.Property subProperty = property.getSubProperty(propertyViewProperty.getName());
            if (subProperty != null) {
                checked.put(subProperty.getFqn(), subProperty);
                disabled.put(subProperty.getFqn(), subProperty);
                if (subProperty.isClass()) {
                    // Descendants are matched through the view attribute's explicit
                    // sub-properties, and the same walk runs once for each map.
                    addAllTo(subProperty, propertyViewProperty.getSubProperties(), checked);
                    addAllTo(subProperty, propertyViewProperty.getSubProperties(), disabled);
                    disableImplicitProperties(subProperty, new HashSet());
                }
            }
        }

        if (propertyView.isSystemProperties()) {
            property.getSubProperties().forEach(p -> {
                if (ViewPropertiesPanel.OPTIONAL_SYSTEM_PROPERTIES.contains(p.getName())) {
                    checked.put(p.getFqn(), p);
                    disabled.put(p.getFqn(), p);
                }
            });

        }
    }

    /**
     * Reverse of addAllTo(View, map): removes, by name, the tree nodes matching a view's
     * attributes; updateParent calls it on each old ancestor.
     */
    private void removeAllFrom(View view, Map<String, View.Property> checked) {
        for (View.Property property : view.getProperties()) {
            View.Property treeProperty = displayView.getProperty(property.getName());
            if (treeProperty != null) {
                checked.remove(treeProperty.getFqn());
                if (property.isClass()) {
                    removeAllFrom(property, treeProperty, checked);
                }
            }
        }
    }

    /**
     * Unlike the adding walk, it lists the view attribute's own sub-properties instead of asking
     * the controller, and loads nothing.
     */
    private void removeAllFrom(View.Property property, View.Property treeProperty,
                               Map<String, View.Property> checked) {
        for (View.Property subProp : property.getSubProperties()) {
            View.Property treeSubProperty = treeProperty.getSubProperty(subProp.getName());
            if (treeSubProperty != null) {
                checked.remove(treeSubProperty.getFqn());
                if (subProp.isClass()) {
                    removeAllFrom(subProp, treeSubProperty, checked);
                }
            }
        }
    }

    /**
     * Starts from the entity's extended local view and copies the edited view's header fields onto
     * it. It then merges the properties of the view and its ancestors, deduplicated by name.
     * References found in the tree take the view's settings and are expanded by buildTreeProperty;
     * references absent from the tree are logged and skipped. Plain attributes absent from the
     * tree are inserted at their position in the merged list.
     */
    private View buildDisplayView() {
        View treeView = viewController.getLocalEx(view.getEntity());
        treeView.setName(view.getName());
        treeView.setParentName(view.getParentName());
        treeView.setSystemProperties(view.isSystemPropertiesEx());
        treeView.setOverwrite(view.isOverwrite());
        treeView.setXml(view.getXml());
        // propIdx counts every merged property, references included, so with merged list [a, ref,
        // b] and b missing from the tree, b is inserted at index 2.
        int propIdx = 0;
        for (View.Property property : getDisplayPropertiesNotRepeat(this.view)) {
            if (property.isClass()) {
                View.Property treeProperty = treeView.getProperty(property.getName());
                if (treeProperty != null) {
                    View propertyView = property.getView();
                    treeProperty.setView(propertyView);
                    treeProperty.setViewName(property.getViewName());
                    treeProperty.setLazy(property.isLazy());
                    treeProperty.setFetchType(property.getFetchType());
                    treeProperty.setPath(property.getPath());
                    buildTreeProperty(treeProperty, property, new HashSet<>());
                } else {
                    log.error("View {} has no property {}", treeView, property.getName());
                }

            } else {
                View.Property treeProperty = treeView.getProperty(property.getName());
                if (treeProperty == null) {
                    treeView.getProperties().add(propIdx, new View.Property(property));
                }
            }
            propIdx++;
        }

        return treeView;
    }

    /**
     * Keeps the first property of each name; because the view's own properties come before its
     * ancestors', the view overrides a same-named inherited attribute. Example: own [name] and
     * parent [name, code] give [own name, code].
     */
    private List<View.Property> getDisplayPropertiesNotRepeat(View view) {
        List<View.Property> result = new ArrayList<>();
        Set<String> existsNameProperty = new HashSet<>();
        for (View.Property curProperty : getDisplayProperties(view)) {
            if (!existsNameProperty.contains(curProperty.getName())) {
                result.add(curProperty);
                existsNameProperty.add(curProperty.getName());
            }
        }
        return result;
    }

    /**
     * Concatenates the view's own properties, then the parent's list, recursively up to the root,
     * without removing duplicates.
     */
    private List<View.Property> getDisplayProperties(View view) {
        View parent = view.getParent();
        if (parent == null)
            return new ArrayList<>(view.getProperties());

        List<View.Property> result = new ArrayList<>(view.getProperties());
        result.addAll(getDisplayProperties(parent));
        return result;
    }

    /**
     * Expands a tree node from a view-side property. The node's children are first reset to its
     * entity's extended local view, then the view-side sub-attributes are laid over them. Matching
     * references take the sub-view settings and expand recursively; missing plain attributes are
     * inserted at their position. visited is shared across the whole expansion.
     */
    private void buildTreeProperty(View.Property treeProperty, View.Property viewProperty,
                                   Set<ViewInfo> visited) {
        ViewInfo viewInfo = new ViewInfo(viewProperty.getName(), viewProperty.getViewName(),
            viewProperty.getEntity(), viewProperty.getPath());
        if (viewInfo.hasCyclicReference(visited)) {
            throw new CyclicViewReferenceException();
        }
        visited.add(viewInfo);

        // Resetting first discards any earlier children of the node before the overlay is applied.
        loadSubProperties(treeProperty);
        int propIdx = 0;
        List<View.Property> subProperties = viewProperty.getSubProperties();
        // A property that names a view but lists no sub-properties is expanded from that named
        // view, including the named view's parents, when the entity defines it; the property's
        // entity must be non-null here.
        if (subProperties.isEmpty() && !Strings.isNullOrEmpty(viewProperty.getViewName())) {
            View namedView = viewProperty.getEntity().getView(viewProperty.getViewName());
            if (namedView != null)
                subProperties = getDisplayProperties(namedView);
        }
        for (View.Property subProp : subProperties) {
            if (subProp.isClass()) {
                View.Property treeSubProperty = treeProperty.getSubProperty(subProp.getName());
                if (treeSubProperty != null) {
                    treeSubProperty.setView(subProp.getView());
                    treeSubProperty.setViewName(subProp.getViewName());
                    treeSubProperty.setFetchType(subProp.getFetchType());
                    buildTreeProperty(treeSubProperty, subProp, visited);
                }

            } else {
                View.Property treeSubProperty = treeProperty.getSubProperty(subProp.getName());
                if (treeSubProperty == null) {
                    treeProperty.getSubProperties().add(propIdx, new View.Property(subProp));
                }
            }
            propIdx++;
        }
    }

    /**
     * With no entity, only a warning is logged and the existing children are kept; otherwise the
     * children are replaced as in reloadSubProperties, and the node is then passed to populate.
     */
    private void loadSubProperties(View.Property owner) {
        Entity entity = owner.getEntity();
        if (entity == null) {
            log.warn(String.format("View property %s doesn't have an entity it's related with", owner.getName()));
            return;
        }
        View propertyView = viewController.getLocalEx(entity);
        Collection<View.Property> subProperties = owner.getSubProperties();
        subProperties.clear();
        for (View.Property p : propertyView.getProperties()) {
            View.Property subProperty = new View.Property(p);
            subProperty.setPath(owner.getFqn());
            subProperties.add(subProperty);
        }
        viewController.populate(owner, true);
    }

    /**
     * Replaces a reference's chosen view. With a new view, old children are unchecked, unlocked
     * only if there was an old view, and rebuilt; the new view's attributes are then checked and
     * locked. With the view removed, children are rebuilt and the entity's minimal attributes are
     * checked individually. With neither, nothing changes. Rebuilding reads property.getView(), so
     * the caller sets it first.
     */
    public void changeView(View.Property property, View oldView, View newView) {
        if (newView != null) {
            for (View.Property subProperty : property.getSubProperties()) {
                // uncheck runs before the clear, because it needs the old children to drop their
                // descendants from both maps.
                uncheck(subProperty);
            }
            if (oldView != null) {
                enableChildren(property);
            }
            property.getSubProperties().clear();
            addAllSubProperties(property, new HashSet<>());
            addAllTo(newView, property, checked);
            addAllTo(newView, property, disabled);
            disableImplicitProperties(property, new HashSet());
        } else if (oldView != null) {
            for (View.Property subProperty : property.getSubProperties()) {
                uncheck(subProperty);
            }
            enableChildren(property);
            property.getSubProperties().clear();
            addAllSubProperties(property, new HashSet<>());
            // The property itself is pre-seeded in the guard set, so the onCheck recursion does
            // not expand it again.
            checkMinimalSubProperties(property, new HashSet<>(Arrays.asList(property)));
        }
    }

    /**
     * True when some checked attribute has a system attribute name and is not locked, that is, a
     * system attribute is checked without having been forced by the view, ancestor or
     * system-property rules.
     */
    public boolean hasCheckedSystemProperties() {
        for (View.Property property : checked.values()) {
            if (CubaConstants.SYSTEM_ATTR_NAMES.contains(property.getName()) && !isDisabled(property))
                return true;
        }
        return false;
    }
}
