/*
 * Builds display views by merging a view's property tree into the entity's local view from
 * ViewController.getLocalEx. buildDisplayView copies the view's name, parent and flags onto that
 * local view. It then walks the view's own and inherited properties, deduplicated by name. For
 * class-typed properties it overlays the view settings and descends through buildTreeProperty.
 * Plain properties that are missing are inserted at their position in the merged list. addAllTo
 * separately walks a source tree and gathers the matching nodes of a target tree into a map keyed
 * by FQN, loading empty class nodes on demand.
 */
package com.telsaria.studio.backend.view;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.model.ViewModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ViewPropertyUtil {

    /**
     * For each sub-property reported by viewController.getAllSubproperties, finds the same-named
     * child of targetParent and stores it under its FQN. For class-typed ones it recurses twice:
     * once with the source property itself, and once per property of the view attached to it.
     * excludeCyclicRefer is shared by the whole recursion and entries are never removed, so
     * sibling branches see each other's entries.
     */
    public static void addAllTo(View.Property sourceProperty,
                                View.Property targetParent,
                                Map<String, View.Property> allSubProperties,
                                Set<ViewInfo> excludeCyclicRefer,
                                ViewController viewController) {
        for (View.Property property : viewController.getAllSubproperties(sourceProperty)) {
            View.Property allSubProperty = targetParent.getSubProperty(property.getName());
            // Loads children only when the name is missing, the target is a class with an entity,
            // and it has no children yet. A partly filled node is never reloaded, and a name still
            // absent after loading is skipped.
            if (allSubProperty == null && targetParent.isClass() && targetParent.getEntity() != null &&
                    targetParent.getSubProperties().isEmpty()) {
                reloadSubProperties(targetParent, viewController);
                allSubProperty = targetParent.getSubProperty(property.getName());
            }
            if (allSubProperty != null) {
                allSubProperties.put(allSubProperty.getFqn(), allSubProperty);
                if (property.isClass()) {
                    ViewInfo viewInfo = new ViewInfo(allSubProperty.getName(), allSubProperty.getViewName(),
                            allSubProperty.getEntity(), allSubProperty.getPath());
                    // The new entry is checked against the entries gathered so far before it is
                    // added to the set.
                    viewInfo.checkCyclicReference(excludeCyclicRefer);
                    excludeCyclicRefer.add(viewInfo);
                    addAllTo(property, allSubProperty, allSubProperties, excludeCyclicRefer, viewController);
                    if (property.getView() != null) {
                        for (View.Property subProperty : property.getView().getProperties()) {
                            addAllTo(subProperty, allSubProperty, allSubProperties, excludeCyclicRefer, viewController);
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces the node's children with PropertyModel copies of the entity's local view
     * properties, each given this node's FQN as its path. Unlike loadSubProperties it has no
     * null-entity guard, which the caller's check covers, and it does not call populate.
     */
    private static void reloadSubProperties(View.Property property, ViewController viewController) {
        View localView = viewController.getLocalEx(property.getEntity());
        Collection<View.Property> subProperties = property.getSubProperties();
        subProperties.clear();
        for (View.Property p : localView.getProperties()) {
            ViewModel.PropertyModel propertyModel = new ViewModel.PropertyModel(p);
            propertyModel.setPath(property.getFqn());
            subProperties.add(propertyModel);
        }
    }

    /**
     * Remove duplicates from view properties
     */
    private static List<View.Property> getDisplayPropertiesNotRepeat(View view) {
        // The first occurrence of a name wins, and getDisplayProperties lists a view's own
        // properties before its parent's. So child [a, b] over parent [b, c] gives [a, b from the
        // child, c].
        List<View.Property> result = new ArrayList<>();
        Set<String> alreadyAdded = new HashSet<>();
        for (View.Property property : getDisplayProperties(view)) {
            if (!alreadyAdded.contains(property.getName())) {
                result.add(property);
                alreadyAdded.add(property.getName());
            }
        }
        return result;
    }

    /**
     * Recurses up the parent chain and always returns a new list, so the view's own collections
     * are not handed out.
     */
    private static List<View.Property> getDisplayProperties(View view) {
        View parent = view.getParent();
        if (parent == null) {
            return new ArrayList<>(view.getProperties());
        }
        List<View.Property> properties = new ArrayList<>(view.getProperties());
        properties.addAll(getDisplayProperties(parent));
        return properties;
    }

    /**
     * Does nothing when the property has no entity. Otherwise it resets the children from the
     * entity's local view and then calls populate with true.
     */
    private static void loadSubProperties(View.Property property, ViewController viewController) {
        Entity entity = property.getEntity();
        if (entity == null) {
            return;
        }

        View localView = viewController.getLocalEx(entity);

        Collection<View.Property> subProperties = property.getSubProperties();
        subProperties.clear();

        for (View.Property p : localView.getProperties()) {
            ViewModel.PropertyModel propertyModel = new ViewModel.PropertyModel(p);
            propertyModel.setPath(property.getFqn());
            subProperties.add(propertyModel);
        }

        viewController.populate(property, true);
    }

    public static View buildDisplayView(View view, ViewController viewController) {
        View localView = viewController.getLocalEx(view.getEntity());

        localView.setName(view.getName());
        localView.setParentName(view.getParentName());
        localView.setSystemProperties(view.isSystemPropertiesEx());
        localView.setOverwrite(view.isOverwrite());

        // i counts every merged property, class-typed ones included, so a missing plain property
        // is inserted at its index in the merged list. With merged [a, b, c] and only c absent
        // locally, c goes in at index 2.
        int i = 0;
        for (View.Property property : getDisplayPropertiesNotRepeat(view)) {
            if (property.isClass()) {
                // The cast expects local view properties to be PropertyModel instances. A
                // class-typed property with no local counterpart is skipped along with its
                // subtree.
                ViewModel.PropertyModel localProperty = (ViewModel.PropertyModel) localView.getProperty(property.getName());
                if (localProperty != null) {

                    localProperty.setView(property.getView());
                    localProperty.setViewName(property.getViewName());
                    localProperty.setLazy(property.isLazy());
                    localProperty.setFetchType(property.getFetchType());
                    localProperty.setPath(property.getPath());

                    // Each top-level class property starts with a fresh set, so the ViewInfo set
                    // is shared only within that property's subtree.
                    buildTreeProperty(localProperty, property, new HashSet<ViewInfo>(), viewController);
                }
            } else if (localView.getProperty(property.getName()) == null) {
                localView.getProperties().add(i, new ViewModel.PropertyModel(property));
            }
            i++;
        }

        return localView;
    }

    /**
     * Registers the target's ViewInfo in checkedViews, rebuilds localProperty's children, and then
     * merges the target's children into them the same way buildDisplayView merges top-level
     * properties.
     */
    private static void buildTreeProperty(View.Property localProperty, View.Property targetProperty, Set<ViewInfo> checkedViews, ViewController viewController) {
        Entity viewEntity = targetProperty.getEntity();
        String viewName = targetProperty.getViewName();

        ViewInfo viewInfo = new ViewInfo(targetProperty.getName(), viewName, viewEntity, targetProperty.getPath());
        viewInfo.checkCyclicReference(checkedViews);
        checkedViews.add(viewInfo);

        loadSubProperties(localProperty, viewController);
        int i = 0;

        List<View.Property> properties = targetProperty.getSubProperties();
        // The target's explicit children take precedence. Only when it has none and names a view
        // are the display properties of that entity view used, and an unknown view name throws
        // IllegalStateException.
        if (properties.isEmpty() && !Strings.isNullOrEmpty(viewName)) {
            View regViewEx = viewEntity.getView(viewName);
            if (regViewEx == null) {
                throw new IllegalStateException("Entity " + viewEntity.getName() + " hasn't view with name " + viewName);
            }
            properties = getDisplayPropertiesNotRepeat(regViewEx);
        }
        for (View.Property property : properties) {
            if (property.isClass()) {
                View.Property localPropertyEx = localProperty.getSubProperty(property.getName());
                if (localPropertyEx != null) {
                    localPropertyEx.setView(property.getView());
                    localPropertyEx.setViewName(property.getViewName());
                    localPropertyEx.setFetchType(property.getFetchType());

                    buildTreeProperty(localPropertyEx, property, checkedViews, viewController);
                }
            } else if (localProperty.getSubProperty(property.getName()) == null) {
                // Inserted plain properties keep the index they had in the merged list, as at the
                // top level.
                localProperty.getSubProperties().add(i, new ViewModel.PropertyModel(property));
            }
            i++;
        }
    }

}
