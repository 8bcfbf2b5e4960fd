/*
 * Builds display views, in which a view's chosen properties are merged into the full attribute
 * list of its entity, and walks matching property trees to fill a map from FQN to property.
 * buildDisplayView copies the view's settings and expands each reference property through
 * buildTreeProperty, which reloads the target's sub-properties from the entity and recursively
 * applies the source's chosen sub-properties. addAllTo walks the source and display trees side by
 * side. Each recursive walk records ViewInfo steps and throws CyclicViewReferenceException when
 * nesting runs too deep.
 */
package com.telsaria.studio.backend.view;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.exceptions.CyclicViewReferenceException;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.model.ViewModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ViewPropertyUtil {

    /**
     * For each sub-property of source, including those inherited from its view, finds the
     * same-named sub-property of target and maps its FQN to it; viewInfoSet is shared by the whole
     * recursion.
     */
    public static void addAllTo(View.Property source, View.Property target, Map<String, View.Property> viewPropertyMap, Set<ViewInfo> viewInfoSet, ViewController viewController) {
        List<View.Property> subProperties;
        subProperties = viewController.getAllSubproperties(source);
        Iterator iterator = subProperties.iterator();

        while (iterator.hasNext()) {
            View.Property subProperty = (View.Property) iterator.next();
            View.Property subTargetProperty = target.getSubProperty(subProperty.getName());
            // A reference target that has no sub-properties yet is filled once from its entity's
            // full attribute list, and then the lookup is retried.
            if (subTargetProperty == null && target.isClass() && target.getEntity() != null && target.getSubProperties().isEmpty()) {
                reloadSubProperties(target, viewController);
                subTargetProperty = target.getSubProperty(subProperty.getName());
            }

            if (subTargetProperty != null) {
                viewPropertyMap.put(subTargetProperty.getFqn(), subTargetProperty);
                if (subProperty.isClass()) {
                    ViewInfo viewInfo = new ViewInfo(subTargetProperty.getName(), subTargetProperty.getViewName(), subTargetProperty.getEntity(), subTargetProperty.getPath());
                    if (viewInfo.hasCyclicReference(viewInfoSet)) {
                        throw new CyclicViewReferenceException();
                    }

                    viewInfoSet.add(viewInfo);
                    addAllTo(subProperty, subTargetProperty, viewPropertyMap, viewInfoSet, viewController);
                    // Each property of the sub-property's view is also used as a source against
                    // the same target, so nested choices made in that view are mapped too.
                    if (subProperty.getView() != null) {
                        Iterator i$ = subProperty.getView().getProperties().iterator();

                        while (i$.hasNext()) {
                            View.Property viewProperty = (View.Property) i$.next();
                            addAllTo(viewProperty, subTargetProperty, viewPropertyMap, viewInfoSet, viewController);
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces all sub-properties with copies of the entity's full attribute list, each given this
     * property's FQN as its path; the entity must not be null.
     */
    private static void reloadSubProperties(View.Property property, ViewController viewController) {
        View displayMetaModel = viewController.getLocalEx(property.getEntity());
        Collection<View.Property> properties = property.getSubProperties();
        properties.clear();
        Iterator i$ = displayMetaModel.getProperties().iterator();

        while (i$.hasNext()) {
            View.Property displayProperty = (View.Property) i$.next();
            ViewModel.PropertyModel subProperty = new ViewModel.PropertyModel(displayProperty);
            subProperty.setPath(property.getFqn());
            properties.add(subProperty);
        }

    }

    /**
     * Keeps the first property for each name, so a view's own property shadows a same-named one
     * from an ancestor.
     */
    private static List<View.Property> getDisplayPropertiesNotRepeat(View displayView) {
        List<View.Property> result = new ArrayList();
        Set<String> propertyNames = new HashSet();
        Iterator i$ = getDisplayProperties(displayView).iterator();

        while (i$.hasNext()) {
            View.Property displayProperty = (View.Property) i$.next();
            if (!propertyNames.contains(displayProperty.getName())) {
                result.add(displayProperty);
                propertyNames.add(displayProperty.getName());
            }
        }

        return result;
    }

    /**
     * Returns the view's own properties followed recursively by each ancestor's, nearest first.
     */
    private static List<View.Property> getDisplayProperties(View displayView) {
        View parentView = displayView.getParent();
        if (parentView == null) {
            return new ArrayList(displayView.getProperties());
        }

        List<View.Property> result = new ArrayList(displayView.getProperties());
        result.addAll(getDisplayProperties(parentView));
        return result;
    }

    /**
     * Works like reloadSubProperties but returns quietly when there is no entity, and then
     * populates the filled tree so nested views are resolved.
     */
    private static void loadSubProperties(View.Property property, ViewController viewController) {
        Entity entity = property.getEntity();
        if (entity == null) {
            return;
        }

        View displayView = viewController.getLocalEx(entity);
        Collection<View.Property> properties = property.getSubProperties();
        properties.clear();
        Iterator i$ = displayView.getProperties().iterator();

        while (i$.hasNext()) {
            View.Property displayProperty = (View.Property) i$.next();
            ViewModel.PropertyModel subProperty = new ViewModel.PropertyModel(displayProperty);
            subProperty.setPath(property.getFqn());
            properties.add(subProperty);
        }

        viewController.populate(property, true);
    }

    /**
     * Starts from getLocalEx of the view's entity, so the result lists every attribute, then
     * copies the name, parent name, system-properties flag and overwrite flag.
     */
    public static View buildDisplayView(View view, ViewController viewController) {
        View displayView = viewController.getLocalEx(view.getEntity());
        displayView.setName(view.getName());
        displayView.setParentName(view.getParentName());
        displayView.setSystemProperties(view.isSystemPropertiesEx());
        displayView.setOverwrite(view.isOverwrite());
        int index = 0;

        View.Property viewProperty;
        View.Property displayProperty;

        // index counts every visited property, so a plain property missing from the display view
        // is inserted at the position it holds in the deduplicated list; reference properties only
        // update the matching display property.
        for (Iterator i$ = getDisplayPropertiesNotRepeat(view).iterator(); i$.hasNext(); ++index) {
            viewProperty = (View.Property) i$.next();
            if (viewProperty.isClass()) {
                ViewModel.PropertyModel targetProperty = (ViewModel.PropertyModel) displayView.getProperty(viewProperty.getName());
                if (targetProperty != null) {
                    targetProperty.setView(viewProperty.getView());
                    targetProperty.setViewName(viewProperty.getViewName());
                    targetProperty.setLazy(viewProperty.isLazy());
                    targetProperty.setFetchType(viewProperty.getFetchType());
                    targetProperty.setPath(viewProperty.getPath());
                    // Each top-level reference gets its own visited set.
                    buildTreeProperty(targetProperty, viewProperty, new HashSet(), viewController);
                }
            } else if (displayView.getProperty(viewProperty.getName()) == null) {
                displayProperty = new ViewModel.PropertyModel(viewProperty);
                displayView.getProperties().add(index, displayProperty);
            }
        }

        return displayView;
    }

    /**
     * Records the step and reloads targetProperty's sub-properties from its entity. It then
     * applies viewProperty's explicit sub-properties or, when it has none, all properties of its
     * named view and that view's ancestors.
     */
    private static void buildTreeProperty(View.Property targetProperty, View.Property viewProperty, Set<ViewInfo> viewInfoSet, ViewController viewController) {
        Entity entity = viewProperty.getEntity();
        String viewName = viewProperty.getViewName();
        ViewInfo viewInfo = new ViewInfo(viewProperty.getName(), viewName, entity, viewProperty.getPath());
        if (viewInfo.hasCyclicReference(viewInfoSet)) {
            throw new CyclicViewReferenceException();
        }

        viewInfoSet.add(viewInfo);
        loadSubProperties(targetProperty, viewController);
        View.Property targetSubProperty = null;
        List<View.Property> properties = viewProperty.getSubProperties();
        if (properties.isEmpty() && !Strings.isNullOrEmpty(viewName)) {
            View view = entity.getView(viewName);
            // A view name the entity doesn't know is treated as a configuration error, not as an
            // empty subtree.
            if (view == null) {
                throw new IllegalStateException("Entity " + entity.getName() + " hasn't view with name " + viewName);
            }

            properties = getDisplayProperties(view);
        }

        int index = 0;
        View.Property subProperty;
        for (Iterator i$ = properties.iterator(); i$.hasNext(); ++index) {
            subProperty = (View.Property) i$.next();
            // Reference sub-properties copy view, view name and fetch type onto the existing
            // target child and recurse with the shared set; plain ones missing from the target are
            // inserted at their position.
            if (subProperty.isClass()) {
                targetSubProperty = targetProperty.getSubProperty(subProperty.getName());
                if (targetSubProperty != null) {
                    targetSubProperty.setView(subProperty.getView());
                    targetSubProperty.setViewName(subProperty.getViewName());
                    targetSubProperty.setFetchType(subProperty.getFetchType());
                    buildTreeProperty(targetSubProperty, subProperty, viewInfoSet, viewController);
                }
            } else if (targetProperty.getSubProperty(subProperty.getName()) == null) {
                targetProperty.getSubProperties().add(index, new ViewModel.PropertyModel(subProperty));
            }
        }

    }
}
