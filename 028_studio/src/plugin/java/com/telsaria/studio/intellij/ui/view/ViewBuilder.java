/*
 * Keeps the checked and disabled state of a view editor's property tree and turns it back into
 * view properties. The constructor copies and populates the edited view and builds displayView:
 * the property list that viewController.getLocalEx returns for the view's entity, overlaid with
 * the view's own and inherited properties. It then fills the two fqn-keyed maps. Properties of
 * ancestor views, of views a property names, and loaded system or custom id attributes are checked
 * and also locked as disabled. The public methods onCheck, uncheck, changeView and updateParent
 * edit those maps, and resultViewProperties copies out only the checked subtrees that add
 * something beyond what is inherited. PropertyNode mirrors a property subtree for display, with a
 * system flag and optional match highlighting.
 */
package com.telsaria.studio.intellij.ui.view;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.exceptions.CyclicViewReferenceException;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.model.ViewModel;
import com.telsaria.studio.backend.util.CubaConstants;
import com.telsaria.studio.backend.view.ViewController;
import com.telsaria.studio.backend.view.ViewInfo;
import com.intellij.openapi.diagnostic.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * One builder holds the state of one edited view; the checked and disabled maps are shared by
 * every method, so all edits for that view must go through the same instance.
 */
public class ViewBuilder {
    private Logger log = Logger.getInstance(getClass());

    /**
     * Working copy made with new ViewModel().copyFrom in the constructor; populate is applied to
     * this copy before the display view is built from it.
     */
    private View view;
    /**
     * Nearest ancestor of the edited view whose properties are currently in disabled; updateParent
     * walks the chain from here to take the old ancestors' properties out of checked.
     */
    private View parent;
    /**
     * The tree the editor shows; addAllTo, disableViewAttributes and disableLoadedSystemProperties
     * key the maps by the fqn of nodes found in this tree, so lookups by a node's fqn match
     * entries made from any source view.
     */
    private View displayView;

    private ViewController viewController;

    // Checked properties of the display view, keyed by fqn
    private Map<String, View.Property> checked;
    // Properties fixed by the parent view, implicit views or system attributes, keyed by fqn
    private Map<String, View.Property> disabled;

    /**
     * Entries have the form "EntityName.attribute"; a matching attribute is treated like a system
     * attribute, both here and in PropertyNode.isSystem.
     */
    private List<String> customIdAttributeNames;

    /**
     * Order matters: populate runs before buildDisplayView so the display tree sees filled
     * properties, and displayView plus customIdAttributeNames must be set before check(View),
     * because addAllTo looks nodes up in displayView and disableLoadedSystemProperties reads the
     * id list.
     */
    public ViewBuilder(View view, ViewController viewController, List<String> customIdAttributeNames) {
        this.viewController = viewController;
        this.view = new ViewModel().copyFrom(view);
        for (View.Property p : this.view.getProperties()) {
            viewController.populate(p, true);
        }
        this.displayView = buildDisplayView();
        this.checked = new HashMap<>();
        this.disabled = new HashMap<>();
        this.customIdAttributeNames = customIdAttributeNames;
        check(this.view);
    }

    /**
     * The view's own properties are only checked; implicit view attributes and every ancestor's
     * properties are checked and disabled. Loaded system attributes are forced last, so they end
     * up checked and locked whatever came before.
     */
    private void check(View view) {
        addAllTo(view, checked);
        disableImplicitProperties();
        parent = view.getParent();
        View current = parent;
        while (current != null) {
            addAllTo(current, disabled);
            addAllTo(current, checked);
            current = current.getParent();
        }
        disableLoadedSystemProperties();
    }

    public boolean isDisabled(View.Property property) {
        return disabled.containsKey(property.getFqn());
    }

    /**
     * For a class property, the children are first replaced by fresh copies of the entity's local
     * attributes, dropping any earlier subtree. The processed set stops a property from being
     * expanded twice, because checkMinimalSubProperties calls back into this method for each
     * child. With an entity, its "_minimal" view is applied through changeView with no old view;
     * otherwise the minimal attributes are checked one by one.
     */
    public void onCheck(View.Property property, Set<View.Property> processedProperties) {
        checked.put(property.getFqn(), property);
        if (property.isClass()) {
            reloadSubProperties(property);

            if (!processedProperties.contains(property)) {
                processedProperties.add(property);
                Entity entity = property.getEntity();
                if (entity != null) {
                    View minimal = entity.getView("_minimal");
                    property.setView(minimal);
                    changeView(property, null, minimal);
                } else {
                    checkMinimalSubProperties(property, processedProperties);
                }
            }
        }
    }

    /**
     * Builds the children from the property's view, recursing into any child that has
     * sub-properties of its own. A ViewInfo already in the set raises
     * CyclicViewReferenceException. Afterwards every local attribute of the entity still missing
     * is added as a plain child. With no entity the list is left untouched; changeView clears it
     * first, so it stays empty.
     */
    private void addAllSubProperties(View.Property property, Set<ViewInfo> processedProperties) {
        View propertyView = property.getView();
        if (property.getEntity() == null) {
            //entity not found, so finish loading
            return;
        }
        if (property.getView() != null) {
            ViewInfo currentViewInfo = new ViewInfo(property.getName(), property.getViewName(), property.getEntity(), property.getPath());
            if (currentViewInfo.hasCyclicReference(processedProperties)) {
                throw new CyclicViewReferenceException(currentViewInfo);
            }
            processedProperties.add(currentViewInfo);
        for (View.Property p : viewController.getAllProperties(propertyView)) {
            ViewModel.PropertyModel subProperty = new ViewModel.PropertyModel(p.getEntity(), p.getName());
            subProperty.setPath(property.getFqn());
            property.getSubProperties().add(subProperty);
            if (!viewController.getAllSubproperties(subProperty).isEmpty()) {
                addAllSubProperties(subProperty, processedProperties);
            }
        }
        }

        // Fills in the entity's remaining attributes, so the editor can offer every attribute, not
        // only those the view names.
        for (View.Property p : viewController.getLocalEx(property.getEntity()).getProperties()) {
            if (property.getSubProperty(p.getName()) == null) {
                ViewModel.PropertyModel subProperty = new ViewModel.PropertyModel(p.getEntity(), p.getName());
                subProperty.setPath(property.getFqn());
                property.getSubProperties().add(subProperty);
            }
        }
    }

    /**
     * Only attributes of the entity's minimal view that already exist as children are checked;
     * names without a matching child are skipped.
     */
    public void checkMinimalSubProperties(View.Property property, Set<View.Property> processedProperties) {
        for (View.Property minimalProperty : viewController.getMinimal(property.getEntity()).getProperties()) {
            View.Property subProperty = property.getSubProperty(minimalProperty.getName());
            if (subProperty != null) {
                onCheck(subProperty, processedProperties);
            }
        }
    }

    /**
     * Unlike onCheck, this only records the fqn and leaves sub-properties and views alone.
     */
    public void check(View.Property property) {
        checked.put(property.getFqn(), property);
    }

    /**
     * The property's own disabled entry is kept; for a class property the whole subtree is dropped
     * from both maps, so re-checking starts from a clean state.
     */
    public void uncheck(View.Property property) {
        checked.remove(property.getFqn());
        if (property.isClass()) {
            removeAllFrom(checked, property.getSubProperties());
            removeAllFrom(disabled, property.getSubProperties());
        }
    }

    /**
     * True for a null or empty list, or when no node's property is checked; a single checked node
     * makes it false.
     */
    public boolean uncheckedAll(List<PropertyNode> propertyNodes) {
        if (propertyNodes == null)
            return true;
        for (PropertyNode propertyNode : propertyNodes) {
            if (isChecked(propertyNode.getProperty()))
                return false;
        }
        return true;
    }

    public boolean isChecked(View.Property property) {
        return checked.containsKey(property.getFqn());
    }

    public void disable(View.Property property) {
        disabled.put(property.getFqn(), property);
    }

    public void enable(View.Property property) {
        disabled.remove(property.getFqn());
    }

    /**
     * Locks every descendant at any depth but not the property itself; enableChildren is the exact
     * reverse.
     */
    public void disableChildren(View.Property property) {
        for (View.Property p : property.getSubProperties()) {
            disabled.put(p.getFqn(), p);
            disableChildren(p);
        }
    }

    /**
     * Root properties are judged against the display view's own entity, which is the owner used in
     * the customIdAttributeNames lookup.
     */
    private void disableLoadedSystemProperties() {
        displayView.getProperties().forEach(p -> disableLoadedSystemProperties(p, displayView.getEntity()));
    }

    /**
     * Example: with "Order.code" in customIdAttributeNames, a property "code" reached with owner
     * Order is forced checked and disabled, and its children are not visited. For any other class
     * property the search goes on, with that property's entity as the owner of its children.
     */
    private void disableLoadedSystemProperties(View.Property property, @Nullable Entity entity) {
        if (ViewController.LOADED_SYSTEM_PROPERTIES.contains(property.getName())
                || (entity != null
                && customIdAttributeNames.contains(entity.getName() + "." + property.getName()))) {
            checked.put(property.getFqn(), property);
            disabled.put(property.getFqn(), property);
            return;
        }
        if (property.isClass()) {
            for (View.Property p : property.getSubProperties()) {
                disableLoadedSystemProperties(p, property.getEntity());
            }
        }
    }

    public void enableChildren(View.Property property) {
        for (View.Property p : property.getSubProperties()) {
            disabled.remove(p.getFqn());
            enableChildren(p);
        }
    }

    /**
     * disabled is cleared completely, so after the ancestors are swapped the implicit-view and
     * system locks must be rebuilt. updateDisplayView runs first, so that class properties locked
     * by the new ancestors have subtrees to match against.
     */
    public void updateParent(View newParent) {
        disabled.clear();

        while (this.parent != null) {
            removeAllFrom(this.parent, checked);
            this.parent = this.parent.getParent();
        }

        this.parent = newParent;
        while (newParent != null) {
            addAllTo(newParent, disabled);
            addAllTo(newParent, checked);
            newParent = newParent.getParent();
        }

        updateDisplayView();
        disableImplicitProperties();
        disableLoadedSystemProperties();
    }

    /**
     * Only top-level display nodes are looked up, by name. A class node with no children gets its
     * tree built, using a copy of itself as the template, so nested properties of the new parent
     * can be shown and marked.
     */
    private void updateDisplayView() {
        for (View.Property p : disabled.values()) {
            if (!p.isClass())
                continue;
            View.Property displayProperty = displayView.getProperty(p.getName());
            if (displayProperty != null && displayProperty.isClass() && displayProperty.getSubProperties().isEmpty()) {
                buildTreeProperty(displayProperty,
                        new ViewModel.PropertyModel(displayProperty), new HashSet<>());
            }
        }
    }

    public View displayView() {
        return this.displayView;
    }

    /**
     * A top-level property is emitted when it is checked and either enabled or, though inherited
     * or implicit, has an enabled checked descendant. Inherited properties therefore reappear only
     * when something was added under them.
     */
    public List<View.Property> resultViewProperties() {
        List<View.Property> resultProperties = new ArrayList<>(displayView.getProperties().size() * 2);
        for (View.Property p : displayView.getProperties()) {
            if (checked.containsKey(p.getFqn()) && (!disabled.containsKey(p.getFqn()) || hasAddedProperties(p))) {
                View.Property checkedProperty = checkedProperty(p, null, new HashSet<>());
                if (checkedProperty != null)
                    resultProperties.add(checkedProperty);
            }
        }
        return resultProperties;
    }

    @Nullable
    private View.Property checkedProperty(View.Property displayProperty, View.Property parent, Set<View.Property> processedProperties) {
        if (processedProperties.contains(displayProperty)) {
            return null;
        }
        processedProperties.add(displayProperty);

        if (!displayProperty.isClass())
            return new ViewModel.PropertyModel(displayProperty);

        ViewModel.PropertyModel copy = new ViewModel.PropertyModel(displayProperty.getEntity(), displayProperty.getName());
        copy.setLazy(displayProperty.isLazy());
        copy.setFetchType(displayProperty.getFetchType());
        copy.setName(displayProperty.getName());
        copy.setView(displayProperty.getView());
        copy.setViewName(displayProperty.getViewName());

        if (parent != null) {
            copy.setPath(parent.getFqn());
        }

        for (View.Property subProperty : displayProperty.getSubProperties()) {
            String fqn = subProperty.getFqn();
            if (checked.containsKey(fqn) && (!disabled.containsKey(fqn) || hasAddedProperties(subProperty))) {
                View.Property checkedProperty = checkedProperty(subProperty, copy, processedProperties);
                if (checkedProperty != null)
                    copy.getSubProperties().add(checkedProperty);
            }
        }
        return copy;
    }

    /**
     * Looks at every depth: true when any descendant is checked and not disabled, even if the
     * nodes between are disabled.
     */
    private boolean hasAddedProperties(View.Property property) {
        for (View.Property subProperty : property.getSubProperties()) {
            String fqn = subProperty.getFqn();
            if ((checked.containsKey(fqn) && !disabled.containsKey(fqn)) || hasAddedProperties(subProperty)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Recursion descends whether or not the key was present, so every descendant is removed from
     * the map.
     */
    private void removeAllFrom(Map<String, View.Property> map, Collection<View.Property> properties) {
        for (View.Property p : properties) {
            map.remove(p.getFqn());
            if (p.isClass()) {
                removeAllFrom(map, p.getSubProperties());
            }
        }
    }

    /**
     * Maps the view's top-level properties onto display nodes by name; names the display view
     * lacks are skipped. Each class property starts its descent with a fresh cycle set.
     */
    private void addAllTo(View view, Map<String, View.Property> map) {
        for (View.Property property : view.getProperties()) {
            View.Property displayProperty = displayView.getProperty(property.getName());
            if (displayProperty != null) {
                map.put(displayProperty.getFqn(), displayProperty);
                if (property.isClass()) {
                    addAllTo(property, displayProperty, map, new HashSet<>());
                }
            }
        }
    }

    /**
     * Same pairing as above, but under one display node and using viewController.getAllProperties,
     * so the attributes changeView applies land under the edited property.
     */
    private void addAllTo(View displayView, View.Property displayParent, Map<String, View.Property> map) {
        for (View.Property property : viewController.getAllProperties(displayView)) {
            View.Property displayProperty = displayParent.getSubProperty(property.getName());
            if (displayProperty != null) {
                map.put(displayProperty.getFqn(), displayProperty);
                if (property.isClass()) {
                    addAllTo(property, displayProperty, map, new HashSet<>());
                }
            }
        }
    }

    /**
     * If a display node for an entity has no children yet, they are loaded from the local
     * attribute list before the match is retried; otherwise attributes of an unexpanded node would
     * never be marked. The ViewInfo set is shared down the descent to detect cyclic view
     * references.
     */
    private void addAllTo(View.Property property, View.Property displayParent, Map<String, View.Property> map,
                          Set<ViewInfo> processedProperties) {
        for (View.Property subProperty : viewController.getAllSubproperties(property)) {
            View.Property displaySubProperty = displayParent.getSubProperty(subProperty.getName());
            if (displaySubProperty == null && displayParent.isClass() && displayParent.getEntity() != null
                    && displayParent.getSubProperties().isEmpty()) {
                reloadSubProperties(displayParent);
                displaySubProperty = displayParent.getSubProperty(subProperty.getName());
            }
            if (displaySubProperty != null) {
                map.put(displaySubProperty.getFqn(), displaySubProperty);
                if (subProperty.isClass()) {
                    ViewInfo currentViewInfo = new ViewInfo(displaySubProperty.getName(), displaySubProperty.getViewName(),
                            displaySubProperty.getEntity(), displaySubProperty.getPath());
                    if (currentViewInfo.hasCyclicReference(processedProperties)) {
                        throw new CyclicViewReferenceException(currentViewInfo);
                    }
                    processedProperties.add(currentViewInfo);
                    // getAllSubproperties also yields the attributes of the view named by the
                    // sub-property, so they are matched under their own display nodes.
                    addAllTo(subProperty, displaySubProperty, map, processedProperties);
                }
            }
        }
    }

    /**
     * Children become fresh PropertyModel copies of the entity's local attributes, with paths
     * under this property's fqn. Unlike loadSubProperties, there is no null-entity check and no
     * populate call.
     */
    private void reloadSubProperties(View.Property property) {
        Entity entity = property.getEntity();
        View localEx = viewController.getLocalEx(entity);
        Collection<View.Property> subProperties = property.getSubProperties();
        subProperties.clear();
        for (View.Property p : localEx.getProperties()) {
            ViewModel.PropertyModel subProperty = new ViewModel.PropertyModel(p);
            subProperty.setPath(property.getFqn());
            subProperties.add(subProperty);
        }
    }

    /**
     * A child with no matching sub-property is skipped; later siblings are still added.
     */
    private void addAllTo(View.Property parent, Collection<View.Property> children, Map<String, View.Property> map) {
        // A display node without children cannot hold matches, so the whole child tree is ignored.
        if (parent.getSubProperties().isEmpty())
            return;
        for (View.Property child : children) {
            View.Property displayProperty = parent.getSubProperty(child.getName());
            if (displayProperty == null)
                continue;
            map.put(displayProperty.getFqn(), displayProperty);
            addAllTo(displayProperty, child.getSubProperties(), map);
        }
    }

    /**
     * Only class properties can name a view, so plain root properties are not examined.
     */
    private void disableImplicitProperties() {
        for (View.Property p : displayView.getProperties()) {
            if (p.isClass()) {
                disableImplicitProperties(p, new ArrayList<>());
            }
        }
    }

    /**
     * Each sub-property that names a view is cycle-checked and has that view's attributes locked;
     * the descent then goes on through every sub-property, including those without a view.
     */
    private void disableImplicitProperties(View.Property property, Collection<ViewInfo> processedProperties) {
        if (property.getView() != null) {
            disableViewAttributes(property, property.getView());
        }
        for (View.Property p : viewController.getAllSubproperties(property)) {
            if (p.getView() != null) {
                ViewInfo currentViewInfo = new ViewInfo(p.getName(), p.getViewName(), p.getEntity(), p.getPath());
                if (currentViewInfo.hasCyclicReference(processedProperties)) {
                    throw new CyclicViewReferenceException(currentViewInfo);
                }
                processedProperties.add(currentViewInfo);
                disableViewAttributes(p, p.getView());
            }
            disableImplicitProperties(p, processedProperties);
        }
    }

    /**
     * Each attribute of the view that exists under the display node becomes checked and disabled,
     * together with its explicit child tree and any views named deeper down. A view flagged for
     * system properties also locks the children named in OPTIONAL_SYSTEM_PROPERTIES.
     */
    private void disableViewAttributes(View.Property parent, View parentView) {
        for (View.Property p : viewController.getAllProperties(parentView)) {
            View.Property displayProperty = parent.getSubProperty(p.getName());
            if (displayProperty != null) {
                checked.put(displayProperty.getFqn(), displayProperty);
                disabled.put(displayProperty.getFqn(), displayProperty);
                if (displayProperty.isClass()) {
                    addAllTo(displayProperty, p.getSubProperties(), checked);
                    addAllTo(displayProperty, p.getSubProperties(), disabled);
                    disableImplicitProperties(displayProperty, new HashSet<>());
                }
            }
        }
        if (parentView.isSystemProperties()) {
            parent.getSubProperties().forEach(p -> {
                if (ViewController.OPTIONAL_SYSTEM_PROPERTIES.contains(p.getName())) {
                    checked.put(p.getFqn(), p);
                    disabled.put(p.getFqn(), p);
                }
            });
        }
    }

    /**
     * Mirror of addAllTo(View, Map), but descends through getSubProperties instead of
     * viewController.getAllSubproperties, and only where a display counterpart exists.
     */
    private void removeAllFrom(View view, Map<String, View.Property> map) {
        for (View.Property property : view.getProperties()) {
            View.Property displayProperty = displayView.getProperty(property.getName());
            if (displayProperty != null) {
                map.remove(displayProperty.getFqn());
                if (property.isClass()) {
                    removeAllFrom(property, displayProperty, map);
                }
            }
        }
    }

    private void removeAllFrom(View.Property property, View.Property displayProperty, Map<String, View.Property> map) {
        for (View.Property subProperty : property.getSubProperties()) {
            View.Property displaySubProperty = displayProperty.getSubProperty(subProperty.getName());
            if (displaySubProperty != null) {
                map.remove(displaySubProperty.getFqn());
                if (subProperty.isClass()) {
                    removeAllFrom(subProperty, displaySubProperty, map);
                }
            }
        }
    }

    /**
     * Starts from the entity's local attribute list and copies the view header onto it. It then
     * overlays the merged own-and-inherited properties. Class properties take the view's view,
     * fetch and path settings plus a built subtree; one missing from the local list is only
     * logged.
     */
    private View buildDisplayView() {
        View displayView = viewController.getLocalEx(this.view.getEntity());
        displayView.setName(this.view.getName());
        displayView.setParentName(this.view.getParentName());
        displayView.setSystemProperties(this.view.isSystemPropertiesEx());
        displayView.setOverwrite(this.view.isOverwrite());
        List<View.Property> properties = getDisplayPropertiesNotRepeat(this.view);
        int currentPosition = 0;
        for (View.Property property: properties) {
            if (property.isClass()) {
                View.Property displayProperty = displayView.getProperty(property.getName());
                if (displayProperty != null) {
                    // The cast assumes that getLocalEx returns PropertyModel instances.
                    ViewModel.PropertyModel propertyModel = (ViewModel.PropertyModel) displayProperty;
                    propertyModel.setView(property.getView());
                    propertyModel.setViewName(property.getViewName());
                    propertyModel.setLazy(property.isLazy());
                    propertyModel.setFetchType(property.getFetchType());
                    propertyModel.setPath(property.getPath());
                    buildTreeProperty(propertyModel, property, new HashSet<>());
                } else {
                    log.warn(String.format("View %s has no property %s", displayView, property.getName()));
                }
            } else if (displayView.getProperty(property.getName())==null) {
                    displayView.getProperties().add(currentPosition, new ViewModel.PropertyModel(property));
            }
            currentPosition++;
        }
        return displayView;
    }

    /**
     * The first occurrence of a name wins, and the view's own properties come before its
     * ancestors'. If both the view and its parent list "name", the view's definition is kept.
     */
    private List<View.Property> getDisplayPropertiesNotRepeat(View view) {
        List<View.Property> displayProperties = new ArrayList<>();
        Set<String> alreadyPresent = new HashSet<>();
        for (View.Property property: getDisplayProperties(view)) {
            if (!alreadyPresent.contains(property.getName())) {
                displayProperties.add(property);
                alreadyPresent.add(property.getName());
            }
        }
        return displayProperties;
    }

    /**
     * Order is own properties, then parent, grandparent and so on, which makes the nearest
     * definition appear first.
     */
    private List<View.Property> getDisplayProperties(View view) {
        View parent = view.getParent();
        if (parent == null) {
            return new ArrayList<>(view.getProperties());
        }
        List<View.Property> displayProperties = new ArrayList<>(view.getProperties());
        displayProperties.addAll(getDisplayProperties(parent));
        return displayProperties;
    }

    /**
     * The target first gets the entity's full local children, then the template's children overlay
     * it. Class children copy view, view name and fetch type and recurse with the shared ViewInfo
     * set. Plain children missing from the target are inserted at their template index.
     */
    private void buildTreeProperty(View.Property propertyModel, View.Property property, Set<ViewInfo> processedProperties) {
        ViewInfo currentViewInfo = new ViewInfo(property.getName(), property.getViewName(), property.getEntity(), property.getPath());
        if (currentViewInfo.hasCyclicReference(processedProperties)) {
            throw new CyclicViewReferenceException(currentViewInfo);
        }

        processedProperties.add(currentViewInfo);
        loadSubProperties(propertyModel);
        int currentPosition = 0;

        // The entity lookup below assumes a template with a view name has an entity.
        List<View.Property> properties = property.getSubProperties();
        // Without explicit sub-properties, a named view's properties, including those it inherits,
        // define the subtree instead, when the entity defines that view.
        if (properties.isEmpty() && !Strings.isNullOrEmpty(property.getViewName())) {
            View namedView = property.getEntity().getView(property.getViewName());
            if (namedView != null) {
                properties = getDisplayProperties(namedView);
            }
        }
        for (View.Property p : properties) {
            if (p.isClass()) {
                View.Property subProperty = propertyModel.getSubProperty(p.getName());
                if (subProperty != null) {
                    subProperty.setView(p.getView());
                    subProperty.setViewName(p.getViewName());
                    subProperty.setFetchType(p.getFetchType());
                    buildTreeProperty(subProperty, p, processedProperties);
                }
            } else if(propertyModel.getSubProperty(p.getName())==null) {
                    propertyModel.getSubProperties().add(currentPosition, new ViewModel.PropertyModel(p));
            }
            currentPosition++;
        }
    }

    /**
     * With no entity the existing children are kept and only a warning is logged; otherwise they
     * are replaced by local attribute copies and then populated.
     */
    private void loadSubProperties(View.Property property) {
        Entity entity = property.getEntity();
        if (entity == null) {
            log.warn(String.format("View property %s doesn't have an entity it's related with", property.getName()));
            return;
        }
        View localEx = viewController.getLocalEx(entity);
        Collection<View.Property> subProperties = property.getSubProperties();
        subProperties.clear();
        for (View.Property p : localEx.getProperties()) {
            ViewModel.PropertyModel subProperty = new ViewModel.PropertyModel(p);
            subProperty.setPath(property.getFqn());
            subProperties.add(subProperty);
        }
        viewController.populate(property, true);
    }

    /**
     * When switching to a view, the old children are unchecked, and re-enabled if an old view had
     * locked them. The children are then rebuilt, and the new view's attributes, implicit views
     * and system attributes are locked. When the view is cleared instead, the children are rebuilt
     * and only the minimal attributes are checked. The processed set is seeded with the property
     * itself.
     */
    public void changeView(View.Property property, View oldView, View view) {
        if (view != null) {
            for (View.Property p : property.getSubProperties()) {
                uncheck(p);
            }

            if (oldView != null) {
                enableChildren(property);
            }
            property.getSubProperties().clear();

            addAllSubProperties(property, new HashSet<>());
            addAllTo(view, property, checked);
            addAllTo(view, property, disabled);
            disableImplicitProperties(property, new HashSet<>());
            if (property.isClass()) {
                disableLoadedSystemProperties(property, getOwningEntity(property));
            }

        } else if (oldView != null) {
            for (View.Property p : property.getSubProperties()) {
                uncheck(p);
            }
            enableChildren(property);

            property.getSubProperties().clear();

            addAllSubProperties(property, new HashSet<>());
            checkMinimalSubProperties(property, new HashSet<>(Arrays.asList(property)));
        }
    }

    /**
     * Follows every fqn segment except the last through attribute types from the edited view's
     * entity. "customer.address" yields the type of the "customer" attribute, and a single-segment
     * fqn yields the view's entity.
     */
    private Entity getOwningEntity(View.Property property) {
        String[] fqnParts = property.getFqn().split("\\.");
        Entity entity = view.getEntity();
        for (int i = 0; i < fqnParts.length - 1; i++) {
            entity = (Entity) entity.getAttribute(fqnParts[i]).getType();
        }
        return entity;
    }


    /**
     * True only for a system attribute that is checked but not locked, which means one the user
     * selected explicitly.
     */
    public boolean hasCheckedSystemProperties() {
        for (View.Property property : checked.values()) {
            if (CubaConstants.SYSTEM_ATTR_NAMES.contains(property.getName()) && !isDisabled(property))
                return true;
        }
        return false;
    }

    /**
     * Tree node for the editor. The constructor builds the whole child-node subtree eagerly from
     * the property's current sub-properties.
     */
    public static class PropertyNode implements Comparable<View.Property> {

        private View.Property property;
        private List<PropertyNode> subPropertiesNodes;
        private PropertyNode parentNode;
        private List<String> customIdAttributeNames;
        private boolean isSystem;
        @Nullable
        private String highlightedSubstring;

        /**
         * Children receive this property's entity as their owning entity, which the
         * customIdAttributeNames test needs. isSystem is set once here and does not follow later
         * changes to the property.
         */
        private PropertyNode(View.Property property, PropertyNode parentNode, List<String> customIdAttributeNames, @Nullable Entity owningEntity) {
            this.property = property;
            this.parentNode = parentNode;
            this.subPropertiesNodes = new ArrayList<>(property.getSubProperties().size());
            this.customIdAttributeNames = customIdAttributeNames;
            recreateSubPropertiesNodes();
            this.isSystem = CubaConstants.SYSTEM_ATTR_NAMES.contains(property.getName())
                            || (owningEntity != null
                            && customIdAttributeNames.contains(owningEntity.getName() + "." + property.getName()));
        }

        public View.Property getProperty() {
            return property;
        }

        public void setProperty(View.Property property) {
            this.property = property;
        }

        /**
         * Must be called after the property's sub-properties change, because child nodes are
         * snapshots; each rebuilt child recursively rebuilds its own subtree.
         */
        public void recreateSubPropertiesNodes() {
            this.subPropertiesNodes.clear();

            for (View.Property subProperty : this.property.getSubProperties()) {
                subPropertiesNodes.add(new PropertyNode(subProperty, this, customIdAttributeNames, this.property.getEntity()));
            }
        }

        public List<PropertyNode> getSubPropertiesNodes() {
            return subPropertiesNodes;
        }

        public PropertyNode getParentNode() {
            return parentNode;
        }

        public void setParentNode(PropertyNode parentNode) {
            this.parentNode = parentNode;
        }

        /**
         * Orders by property name; a node whose property has no name always compares as less.
         */
        @Override
        public int compareTo(View.Property o) {
            return property.getName() != null ?
                    property.getName().compareTo(o.getName())
                    :
                    -1;
        }

        @Override
        public String toString() {
            String propertyName = this.property.getName();
            if(highlightedSubstring == null || highlightedSubstring.isEmpty()) {
                return propertyName;
            }
            return getHighlightedName(propertyName);
        }

        // Wraps the name in spans; odd segments are plain, even segments are the matches
        private String getHighlightedName(String propertyName) {
            // indexes collects 0, the start and end of every case-insensitive, non-overlapping
            // match, and the name length. "orderNo" with "or" gives [0, 0, 2, 7], which yields an
            // empty plain span, a highlighted "or" and a plain "No".
            List<Integer> indexes = new ArrayList<>();
            indexes.add(0);

            int searchIndex = 0;

            while (true) {
                int i = StringUtils.indexOfIgnoreCase(propertyName, highlightedSubstring, searchIndex);
                if (i != -1) {
                    indexes.add(i);
                    searchIndex = i + highlightedSubstring.length();
                    indexes.add(searchIndex);
                } else {
                    indexes.add(propertyName.length());
                    break;
                }

            }
            StringBuilder result = new StringBuilder();
            for (int j = 1; j < indexes.size(); j++) {
                Integer startIndex = indexes.get(j - 1);
                Integer endIndex = indexes.get(j);
                String substring = propertyName.substring(startIndex, endIndex);
                if(j%2 == 0) {
                    result.append("<span class=\"highlighted\">")
                            .append(substring)
                            .append("</span>");
                } else {
                    result.append("<span>")
                            .append(substring)
                            .append("</span>");
                }
            }
            return result.toString();
        }

        public boolean isSystem() {
            return isSystem;
        }

        public boolean isNotSystem() {
            return !isSystem;
        }

        public void setHighlightedSubstring(@Nullable String highlightedSubstring) {
            this.highlightedSubstring = highlightedSubstring;
        }
    }
}
