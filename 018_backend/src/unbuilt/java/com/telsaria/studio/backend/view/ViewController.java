/*
 * Builds in-memory view models for an entity and saves edited views back into their XML view
 * configurations. getMinimal and getLocal produce the generated "_minimal" and "_local" views from
 * the entity's attributes, and getBase merges the two. attributeToViewProperty turns each
 * attribute into a property, and reference properties point at the target entity's "_minimal"
 * view. populate then walks a property tree recursively, resolving views by name and filling in
 * sub-properties. commitView and createView write a ViewModel into a ViewPsi inside an undoable
 * write command.
 */
package com.telsaria.studio.backend.view;

import com.telsaria.studio.backend.dom.view.ViewItem;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.exceptions.CyclicViewReferenceException;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.model.View.Property;
import com.telsaria.studio.backend.model.ViewModel;
import com.telsaria.studio.backend.model.ViewModel.PropertyModel;
import com.telsaria.studio.backend.model.ViewPsi;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

public class ViewController {

    public static final List<String> OPTIONAL_SYSTEM_PROPERTIES = Arrays.asList("createTs", "createdBy", "updateTs", "updatedBy");
    public static final List<String> LOADED_SYSTEM_PROPERTIES = Arrays.asList("id", "uuid", "version", "deleteTs", "deletedBy");

    private final Project project;
    private final StudioProject studioProject;

    /**
     * Looks the controller up as a project-level service, so callers share one instance per open
     * project.
     */
    public static ViewController getInstance(Project project) {
        return ServiceManager.getService(project, ViewController.class);
    }

    public ViewController(Project project, StudioProject studioProject) {
        this.project = project;
        this.studioProject = studioProject;
    }

    /**
     * Lists the "_minimal" properties first, then the "_local" ones, and drops any entry that
     * equals an earlier one under Property's equals, so the first occurrence keeps its position.
     */
    public View getBase(Entity entity) {
        View view = new ViewModel();
        view.setName("_base");
        view.setEntity(entity);
        View minimal = getMinimal(entity);
        View localEx = getLocal(entity);

        Set<View.Property> addProperties = new LinkedHashSet<>(minimal.getProperties());
        addProperties.addAll(localEx.getProperties());
        addProperties.forEach(p -> view.getProperties().add(p));

        return view;
    }

    /**
     * Takes the entity's own persistent attributes, then its inherited persistent ones, and skips
     * references, system, id, embedded and unknown-type attributes in both passes. The result
     * holds only plain scalar fields. Duplicate names across the two passes are not filtered.
     */
    public View getLocal(Entity entity) {
        View view = new ViewModel();
        view.setName("_local");
        view.setEntity(entity);

        for (EntityAttribute attribute : entity.getAttributes()) {
            if (attribute.isPersistent()) {
                if (!attribute.isClass() &&
                        !attribute.isSystem() &&
                        !attribute.isId() &&
                        !attribute.isEmbedded() &&
                        !attribute.isUnknownType()) {
                    View.Property property = attributeToViewProperty(attribute);
                    view.getProperties().add(property);
                }
            }
        }

        for (EntityAttribute attribute : EntityDesignHelper.getInheritedPersistentAttributes(entity)) {
            if (!attribute.isClass() &&
                    !attribute.isSystem() &&
                    !attribute.isId() &&
                    !attribute.isEmbedded() &&
                    !attribute.isUnknownType()) {
                View.Property property = attributeToViewProperty(attribute);
                view.getProperties().add(property);
            }
        }

        return view;
    }

    /**
     * Passes true to getNamePatternAttributes and adds the returned attributes in order; an entity
     * with no name pattern attributes gives an empty view.
     */
    public View getMinimal(Entity entity) {
        View view = new ViewModel();
        view.setName("_minimal");
        view.setEntity(entity);

        List<EntityAttribute> nameAttributes = EntityDesignHelper.getNamePatternAttributes(entity, true);

        for (EntityAttribute attribute : nameAttributes) {
            View.Property property = attributeToViewProperty(attribute);
            view.getProperties().add(property);
        }

        return view;
    }

    /**
     * Unlike getLocal, this keeps references and embedded attributes, and it never sets a view
     * name.
     */
    public View getLocalEx(Entity entity) {
        View view = new ViewModel();
        view.setEntity(entity);

        // Example: a non-persistent, non-transient attribute with a to-one cardinality is left
        // out, a transient meta property is kept, and a non-persistent, non-transient attribute
        // with a null cardinality is kept.
        for (EntityAttribute attribute : entity.getAttributes()) {

            // skips non-persistent non-transient to-one references, transient non-meta properties and unknown types
            boolean propertyBelongsToView = !((!attribute.isPersistent() && !attribute.isTransient()
                    && attribute.getCardinality() != null && !attribute.getCardinality().isMany())
                    || (attribute.isTransient() && !attribute.isMetaProperty())
                    || attribute.isUnknownType());

            if (propertyBelongsToView) {
                view.getProperties().add(attributeToViewProperty(attribute));
            }
        }

        // Inherited persistent attributes are filtered only by unknown type, so inherited
        // references and system fields are included.
        for (EntityAttribute attribute : EntityDesignHelper.getInheritedPersistentAttributes(entity)) {
            if (!attribute.isUnknownType()) {
                view.getProperties().add(attributeToViewProperty(attribute));
            }
        }

        return view;
    }

    /**
     * Every property starts with an empty path, which populate later fills in.
     */
    public View.Property attributeToViewProperty(EntityAttribute attribute) {
        PropertyModel property = new PropertyModel();
        property.setName(attribute.getName());
        property.setPath("");

        // For a reference or embedded attribute, the target entity is resolved by the type's fully
        // qualified name. The "_minimal" view is attached only when that entity is found;
        // otherwise the entity stays null and no view is set.
        if (attribute.isClass() || attribute.isEmbedded()) {
            property.setClass(true);
            String type = attribute.getType().getFqn();
            Entity propertyEntity = studioProject.getEntity(type);
            property.setEntity(propertyEntity);
            if (propertyEntity != null) {
                View propertyView = propertyEntity.getView("_minimal");
                property.setView(propertyView);
            }
        }

        return property;
    }

    /**
     * Each public call starts a fresh chain set, so cycle detection covers a single walk of one
     * tree.
     */
    public void populate(View.Property property, boolean fillFields) {
        populate(property, fillFields, new HashSet<ViewInfo>());
    }

    /**
     * chains is one set shared by the whole recursive walk, not a per-branch stack, and entries
     * are never removed from it. Non-class properties return before any check or path work.
     */
    private void populate(View.Property property, boolean fillFields, Set<ViewInfo> chains) {
        if (!property.isClass()) return;

        ViewInfo viewInfo = new ViewInfo(property.getName(), property.getViewName(), property.getEntity(), property.getPath());
        if (viewInfo.hasCyclicReference(chains)) {
            throw new CyclicViewReferenceException();
        }

        // When the view name matches one of the entity's views, that view replaces any view
        // already set, and the first match wins. An empty name or a null entity keeps the current
        // view.
        String viewRef = property.getViewName();
        if (StringUtils.isNotEmpty(viewRef) && property.getEntity() != null) {
            for (View view : property.getEntity().getViews()) {
                if (viewRef.equals(view.getName())) {
                    property.setView(view);
                    break;
                }
            }
        }
        // The property is recorded only after the cycle check, so it is checked against its
        // ancestors and against earlier entries, never against itself.
        chains.add(viewInfo);

        // Example: name "customer" with path "order" gives "order.customer"; with an empty path it
        // gives just "customer".
        String parentPath = StringUtils.isNotEmpty(property.getPath()) ? property.getPath() + "." + property.getName() : property.getName();

        // Copies only view properties whose names are not already sub-properties, so explicit
        // sub-properties override the view's entries.
        if (fillFields && property.getView() != null) {
            for (View.Property viewProperty : property.getView().getProperties()) {
                if (property.getSubProperty(viewProperty.getName()) == null) {
                    Property newProperty = new PropertyModel(viewProperty);
                    property.getSubProperties().add(newProperty);
                }
            }
        }

        // The cast requires every sub-property to be a PropertyModel and throws ClassCastException
        // otherwise. Path is set before recursing so each child builds its own parentPath from it.
        for (View.Property subProperty : property.getSubProperties()) {
            ((PropertyModel) subProperty).setPath(parentPath);
            populate(subProperty, fillFields, chains);
        }
    }

    /**
     * Collects the view's own properties first, then each ancestor's, nearest first, with no
     * de-duplication across levels.
     */
    public List<View.Property> getAllProperties(View view) {
        ArrayList<View.Property> properties = new ArrayList<>(view.getProperties());
        View parent = view.getParent();
        while (parent != null) {
            properties.addAll(parent.getProperties());
            parent = parent.getParent();
        }
        return properties;
    }

    /**
     * Returns the explicit sub-properties first, then the view's properties, including inherited
     * ones, whose names do not match an explicit sub-property. When no view is set, it is looked
     * up by name on the entity. Names repeated between a view and its ancestors are not filtered
     * against each other.
     */
    public List<View.Property> getAllSubproperties(View.Property property) {
        List<View.Property> properties = new ArrayList<>();
        properties.addAll(property.getSubProperties());

        View view = property.getView();
        if (view == null
                && StringUtils.isNotBlank(property.getViewName())
                && property.getEntity() != null) {
            view = property.getEntity().getView(property.getViewName());
        }

        if (view != null) {
            List<View.Property> propertiesAll = getAllProperties(view);
            for (View.Property viewProperty : propertiesAll) {
                if (property.getSubProperty(viewProperty.getName()) == null) {
                    properties.add(viewProperty);
                }
            }
        }

        return properties;
    }

    @Nullable
    public View findView(ViewItem viewItem) {
        return ViewPsi.getInstance(viewItem);
    }

    /**
     * Runs as one undoable write command named "Save View".
     */
    public ViewPsi commitView(ViewPsi initialView, ViewModel inputView) {
        return WriteCommandAction.writeCommandAction(project)
                .withName("Save View")
                .compute(() -> {
                    ViewPsi resultView = initialView;

                    // When the target configuration differs, the view is removed from the old
                    // configuration, the old file is saved, and a fresh view is added to the new
                    // one. The copy below then always goes into the config that will hold the
                    // view.
                    if (!resultView.getViewConfig().equals(inputView.getViewConfig())) {
                        resultView.getConfigItem().undefine();
                        resultView.getViewConfig().save();

                        resultView = inputView.getViewConfig().addView();
                    }

                    resultView.copyFrom(inputView);
                    resultView.getViewConfig().save();

                    return resultView;
                });
    }


    /**
     * Adds a new view element to the input's configuration, copies the model into it and saves the
     * file, all in a single undoable write command.
     */
    public ViewPsi createView(ViewModel inputView) {
        return WriteCommandAction.writeCommandAction(project)
                .withName("Create View")
                .compute(() -> {
                    ViewPsi result = inputView.getViewConfig().addView();
                    result.copyFrom(inputView);

                    result.getViewConfig().save();
                    return result;
                });
    }
}
