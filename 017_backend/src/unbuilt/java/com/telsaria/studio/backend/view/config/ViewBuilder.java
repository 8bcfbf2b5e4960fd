/*
 * Builds an entity's default views and expands view property trees. The _local view takes the
 * entity's own plain persistent attributes plus inherited ones, _minimal takes the attributes
 * EntityAttributes reports as minimal, and the unnamed full view takes nearly all attributes.
 * Every property comes from createProperty, which links reference and embedded attributes to their
 * target entity in the project model. Expansion resolves named child views and can copy their
 * properties in, with a set of visited keys stopping repeats.
 */
package com.telsaria.studio.backend.view.config;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.entity.EntityAttributes;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.ViewProperty;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ViewBuilder {
    private Project model;

    public ViewBuilder(Project model) {
        this.model = model;
    }

    public View createLocalView(Entity entity) {
        View view = new View();
        view.setName("_local");
        view.setEntity(entity);

        // Only plain stored values of the entity itself qualify: references, embedded values, ids,
        // system fields and unknown types are all left out.
        for (Attribute attribute : entity.getAttributes()) {
            if (attribute.isPersistent()
                    && !attribute.isClass()
                    && !attribute.isInherited()
                    && !attribute.isSystem()
                    && !attribute.isId()
                    && !attribute.isEmbedded()
                    && !attribute.isUnknownType()) {
                ViewProperty viewProperty = createProperty(attribute);
                view.getProperties().add(viewProperty);
            }
        }

        // Inherited attributes pass a looser filter with no persistence or embedded check, so an
        // inherited embedded attribute still becomes a property.
        for (Attribute attribute : EntityAttributes.getInheritedAttributes(entity)) {
            if (!attribute.isClass()
                    && !attribute.isSystem()
                    && !attribute.isId()
                    && !attribute.isUnknownType()) {
                ViewProperty viewProperty = createProperty(attribute);
                view.getProperties().add(viewProperty);
            }
        }

        return view;
    }

    public View createMinimalView(Entity entity) {

        View view = new View();
        view.setName("_minimal");

        view.setEntity(entity);

        for (Attribute attribute : EntityAttributes.getMinimalAttributes(entity, true)) {
            ViewProperty viewProperty = createProperty(attribute);
            view.getProperties().add(viewProperty);
        }
        return view;
    }

    public View createFullView(Entity entity) {
        View view = new View();
        view.setEntity(entity);

        for (Attribute attribute : entity.getAttributes()) {
            // An own attribute is kept if it is persistent, transient, has no cardinality or has a
            // to-many cardinality, and also is not inherited, is of known type, and is not
            // transient unless it is a meta-property; so a transient non-meta attribute is always
            // dropped.
            if ((attribute.isPersistent()
                    || attribute.isTransient()
                    || attribute.getCardinality() == null
                    || attribute.getCardinality().isMany())
                    && !attribute.isInherited()
                    && !(attribute.isTransient() && !attribute.isMetaProperty())
                    && !attribute.isUnknownType()) {

                view.getProperties().add(createProperty(attribute));
            }
        }

        for (Attribute attribute : EntityAttributes.getInheritedAttributes(entity)) {
            if (attribute.isUnknownType()) {
                continue;
            }
            view.getProperties().add(createProperty(attribute));
        }

        return view;
    }

    /**
     * Collects the view's own properties followed by those of each ancestor up the parent chain; a
     * name defined at several levels appears once per level.
     */
    public List<ViewProperty> getAllProperties(View view) {
        final List<ViewProperty> result = new ArrayList<>(view.getProperties());
        View parent = view.getParent();
        while (parent != null) {
            result.addAll(parent.getProperties());
            parent = parent.getParent();
        }
        return result;
    }

    /**
     * Starts from the explicit sub-properties and adds each property of the linked view, ancestors
     * included, whose name is not yet among them.
     */
    public List<ViewProperty> getPropertyChildren(ViewProperty parent) {
        final List<ViewProperty> options = new ArrayList<>();
        options.addAll(parent.getSubProperties());
        if (parent.getView() != null) {
            for (ViewProperty option : getAllProperties(parent.getView())) {
                if (parent.findSubProperty(option.getName()) == null)
                    options.add(option);
            }
        }
        return options;
    }

    public void expandProperties(ViewProperty viewProperty, boolean expandViews) {
        expandPropertyTree(viewProperty, expandViews, new HashSet<String>(), 0);
    }

    private void expandPropertyTree(ViewProperty viewProperty, boolean expandViews,
                                           Set<String> parents, int level) {
        if (!viewProperty.isClass()) {
            return;
        }

        String fqn;
        if (!Strings.isNullOrEmpty(viewProperty.getFqn())) {
            fqn = viewProperty.getFqn();
        } else {
            // Without a stored fqn the key is depth plus name, e.g. a root property customer gives
            // 1.customer and its child address gives 2.address, since the incremented level is
            // passed down.
            fqn = ++level + "." + viewProperty.getName();
        }

        // The key set is shared by the whole walk and never cleared, so a key seen once stops any
        // later property with that key, not only ancestors.
        if (parents.contains(fqn)) {
            return;
        }

        String viewName = viewProperty.getViewName();
        if (!Strings.isNullOrEmpty(viewName) && viewProperty.getEntity() != null) {
            for (View childView : viewProperty.getEntity().getViews()) {
                if (viewName.equals(childView.getName())) {
                    viewProperty.setView(childView);
                    break;
                }
            }
        }
        parents.add(fqn);
        if (expandViews && viewProperty.getView() != null) {
            // Copies get a path of the parent's path and name, e.g. a property order under path
            // customer gives customer.order; only names not already present are copied.
            String path = !Strings.isNullOrEmpty(viewProperty.getPath()) ?
                    viewProperty.getPath() + "." + viewProperty.getName() : viewProperty.getName();

            for (ViewProperty subProperty : viewProperty.getView().getProperties()) {
                if (viewProperty.findSubProperty(subProperty.getName()) == null) {
                    ViewProperty copy = new ViewProperty(subProperty);
                    copy.setPath(path);
                    viewProperty.getSubProperties().add(copy);
                }
            }
        }
        for (ViewProperty subProperty : viewProperty.getSubProperties()) {
            expandPropertyTree(subProperty, expandViews, parents, level);
        }
    }

    private ViewProperty createProperty(Attribute attribute) {
        final ViewProperty property = new ViewProperty();
        property.setName(attribute.getName());
        property.setPath("");
        // Reference and embedded attributes are marked as class properties and linked to the
        // project entity whose fqn matches the attribute type.
        if (attribute.isClass() || attribute.isEmbedded()) {
            property.setClass(true);
            String attributeFqn = attribute.getType().getFqn();
            Entity targetEntity = model.findEntity(attributeFqn);
            property.setEntity(targetEntity);
        }
        return property;
    }
}
