/*
 * Builds default views of an entity from its attributes and resolves view properties against the
 * views they name. The create methods each filter attributes and turn them into flat properties
 * via toViewProperty, which marks reference and embedded attributes as class properties tied to
 * their entity. resolveViewProperty then walks a property tree depth first, linking each class
 * property to the named view of its entity and, when asked, copying that view's properties in as
 * sub-properties.
 */
package com.telsaria.studio.backend.db.views;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.db.EntityUtils;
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
    private Project metadata;

    public ViewBuilder(Project metadata) {
        this.metadata = metadata;
    }

    public View createLocalView(Entity entity) {
        View view = new View();
        view.setName("_local");
        view.setEntity(entity);
        for (Attribute attr : entity.getAttributes()) {
            // Keeps only persistent, plain-value attributes: references, inherited, system, id,
            // embedded and unknown-type attributes are skipped. The additional attributes below
            // use a looser test that does not check persistence, inheritance or embedding.
            if (!(attr.isPersistent() && !attr.isClass() && !attr.isInherited() &&
                    !attr.isSystem() && !attr.isId() && !attr.isEmbedded() && !attr.isUnknownType())) {
                continue;
            }

            ViewProperty property = toViewProperty(attr);
            view.getProperties().add(property);
        }

        for (Attribute attr : EntityUtils.getAdditionalAttributes(entity)) {
            if (!(!attr.isClass() && !attr.isSystem() && !attr.isId() && !attr.isUnknownType())) {
                continue;
            }

            ViewProperty property = toViewProperty(attr);
            view.getProperties().add(property);
        }

        return view;
    }

    public View createMinimalView(Entity entity) {
        View view = new View();
        view.setName("_minimal");
        view.setEntity(entity);

        // Which attributes appear is decided entirely by EntityUtils; each one returned is added
        // without further filtering.
        for (Attribute attr : EntityUtils.getMinimalAttributes(entity, true)) {
            ViewProperty property = toViewProperty(attr);
            view.getProperties().add(property);
        }

        return view;
    }

    public View createFullView(Entity entity) {
        View view = new View();
        // Unlike the local and minimal builders, no name is set on this view.
        view.setEntity(entity);

        for (Attribute attr : entity.getAttributes()) {
            // Skips inherited attributes, and attributes that are neither persistent nor transient
            // unless their cardinality is missing or to-many.
            if (!((attr.isPersistent() || attr.isTransient()) || attr.getCardinality() == null ||
                    attr.getCardinality().isMany()) ||
                    attr.isInherited()) {
                continue;
            }

            if (attr.isTransient() && !attr.isMetaProperty()) {
                continue;
            }
            if (attr.isUnknownType()) {
                continue;
            }
            view.getProperties().add(toViewProperty(attr));
        }

        for (Attribute attr : EntityUtils.getAdditionalAttributes(entity)) {
            if (attr.isUnknownType()) {
                continue;
            }
            view.getProperties().add(toViewProperty(attr));
        }

        return view;
    }

    /**
     * Own properties come first, then each ancestor's in turn up the parent chain, with no removal
     * of duplicate names; e.g. view A with parent B yields A's properties followed by B's.
     */
    public List<ViewProperty> collectProperties(View view) {
        List<ViewProperty> properties = new ArrayList<>(view.getProperties());
        View parentView = view.getParent();
        while (parentView != null) {
            properties.addAll(parentView.getProperties());
            parentView = parentView.getParent();
        }
        return properties;
    }

    /**
     * Explicit sub-properties take precedence: a property from the referenced view or its
     * ancestors is added only when no sub-property of that name exists.
     */
    public List<ViewProperty> collectNestedProperties(ViewProperty property) {
        List<ViewProperty> properties = new ArrayList<>();
        properties.addAll(property.getSubProperties());
        if (property.getView() != null) {
            for (ViewProperty p : collectProperties(property.getView())) {
                if (property.findSubProperty(p.getName()) == null)
                    properties.add(p);
            }
        }
        return properties;
    }

    public void resolveViewProperty(ViewProperty viewProperty, boolean withSystem) {
        resolveViewRecursive(viewProperty, withSystem, new HashSet<>(), 0);
    }

    private void resolveViewRecursive(ViewProperty viewProperty,
                                      boolean withSystem,
                                      Set<String> visitedNested,
                                      int level) {
        if (!viewProperty.isClass())
            return;

        String nameForSystem;
        // A property with a fully qualified name is keyed by it; otherwise the key is the depth
        // plus the name, and the depth grows only along such unnamed paths, e.g. an unnamed
        // "customer" at the top is keyed "1.customer".
        if (!Strings.isNullOrEmpty(viewProperty.getFqn())) {
            nameForSystem = viewProperty.getFqn();
        } else {
            level = level + 1;
            nameForSystem = level + "." + viewProperty.getName();
        }

        // The visited set stops cycles between views that reference each other; a key already seen
        // is not resolved again, even in another branch.
        if (visitedNested.contains(nameForSystem)) {
            return;
        }

        String viewName = viewProperty.getViewName();
        if (!Strings.isNullOrEmpty(viewName) && viewProperty.getEntity() != null) {

            // The first view of the referenced entity with that name wins; when none matches, any
            // view already set on the property is kept.
            for (View view : viewProperty.getEntity().getViews()) {
                if (viewName.equals(view.getName())) {
                    viewProperty.setView(view);
                    break;
                }
            }
        }

        visitedNested.add(nameForSystem);

        if (withSystem && viewProperty.getView() != null) {
            // Copies carry the parent's path extended by its name, e.g. path "order" and name
            // "customer" give "order.customer"; existing sub-properties of the same name are kept
            // and not duplicated.
            String path = Strings.isNullOrEmpty(viewProperty.getPath()) ? viewProperty.getName() :
                    viewProperty.getPath() + "." + viewProperty.getName();
            for (ViewProperty p : viewProperty.getView().getProperties()) {
                if (viewProperty.findSubProperty(p.getName()) == null) {
                    ViewProperty np = new ViewProperty(p);
                    np.setPath(path);
                    viewProperty.getSubProperties().add(np);
                }
            }
        }

        List<ViewProperty> nested = viewProperty.getSubProperties();
        // Iterates the list just extended, so the copied properties are resolved as well.
        for (ViewProperty prop : nested) {
            resolveViewRecursive(prop, withSystem, visitedNested, level);
        }
    }

    private ViewProperty toViewProperty(Attribute attr) {
        ViewProperty viewProperty = new ViewProperty();
        viewProperty.setName(attr.getName());
        // An empty path marks a top-level property, which resolveViewRecursive then treats as
        // having its name alone as the path.
        viewProperty.setPath("");
        if (attr.isClass() || attr.isEmbedded()) {
            viewProperty.setClass(true);
            String fqn = attr.getType().getFqn();
            viewProperty.setEntity(this.metadata.findEntity(fqn));
        }

        return viewProperty;
    }
}
