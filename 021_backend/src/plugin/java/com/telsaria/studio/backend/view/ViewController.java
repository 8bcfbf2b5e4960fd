/*
 * Builds an entity's standard views (_minimal, _local, _base and an unnamed extended-local view)
 * from its attributes. It also expands class-typed view properties into nested sub-properties and
 * saves view models back to their configuration files inside write commands. Class and embedded
 * attributes get nested minimal views through attributeToViewProperty and getMinimal, which share
 * a cache keyed by entity FQN so that reference chains terminate. populate walks sub-properties
 * depth first, setting dotted paths and rejecting cyclic view references. getPathByViewProperties
 * flattens a view hierarchy into a map keyed by property path.
 */
package com.telsaria.studio.backend.view;

import com.telsaria.studio.backend.dom.view.ViewItem;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.exceptions.CyclicViewReferenceException;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.model.View.Property;
import com.telsaria.studio.backend.model.ViewModel;
import com.telsaria.studio.backend.model.ViewPsi;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ViewController {
    public static final List<String> OPTIONAL_SYSTEM_PROPERTIES =
            Arrays.asList("createTs", "createdBy", "updateTs", "updatedBy");
    public static final List<String> LOADED_SYSTEM_PROPERTIES =
            Arrays.asList("id", "uuid", "version", "deleteTs", "deletedBy");


    /**
     * project is needed for write commands and View.getAllProperties, while studioProject resolves
     * attribute types to entities by FQN.
     */
    private final Project project;
    private final StudioProject studioProject;

    public ViewController(Project project) {
        this.project = project;
        this.studioProject = StudioProject.getInstance(project);
    }

    /**
     * Returns the project-level service instance registered with the platform instead of building
     * a new controller.
     */
    public static ViewController getInstance(Project project) {
        return ServiceManager.getService(project, ViewController.class);
    }

    /**
     * Minimal (name pattern) properties come first, then local ones. The LinkedHashSet keeps that
     * order and drops any local property equal to one already added.
     */
    public View getBase(Entity entity) {
        View view = new ViewModel();
        view.setName("_base");
        view.setEntity(entity);
        View minimal = getMinimal(entity);
        View localEx = getLocal(entity);

        Set<View.Property> properties = new LinkedHashSet<>(minimal.getProperties());
        properties.addAll(localEx.getProperties());

        properties.forEach(property -> view.getProperties().add(property));

        return view;
    }

    public View getLocal(Entity entity) {
        ViewModel view = new ViewModel();
        view.setName("_local");
        view.setEntity(entity);

        // Only persistent scalar attributes qualify, because references, embedded, system, id and
        // unknown-type attributes are skipped. As a result, no property produced here is marked as
        // class.
        for (EntityAttribute ea : entity.getAttributes()) {
            if (ea.isPersistent() && !ea.isClass() && !ea.isSystem()
                    && !ea.isId() && !ea.isEmbedded() && !ea.isUnknownType()) {
                Property p = attributeToViewProperty(ea);
                view.getProperties().add(p);
            }
        }

        // Inherited attributes are already persistent, and embedded ones are excluded here too,
        // as for the entity's own attributes.
        for (EntityAttribute ea : EntityDesignHelper.getInheritedPersistentAttributes(entity)) {
            if (!ea.isClass() && !ea.isSystem() && !ea.isId() && !ea.isEmbedded() && !ea.isUnknownType()) {
                Property p = attributeToViewProperty(ea);
                view.getProperties().add(p);
            }
        }
        return view;
    }

    public View getMinimal(Entity entity) {
        // A fresh cache per top-level call means each call builds new nested view objects.
        return getMinimal(entity, new HashMap<>());
    }

    @NotNull
    private View getMinimal(Entity entity, Map<String, View> cache) {
        // A cache hit returns the entity's view even while that view is still being filled.
        if (cache.containsKey(entity.getFqn())) {
            return cache.get(entity.getFqn());
        }
        View view = new ViewModel();
        view.setName("_minimal");
        view.setEntity(entity);
        // The view is cached before its name attributes are processed, which stops recursion
        // through references. If A's name pattern uses b of type B and B's uses a of type A, then
        // getMinimal(A) reaches getMinimal(B), and B's attribute a gets the cached, half-built A
        // view instead of looping.
        cache.put(entity.getFqn(), view);

        List<EntityAttribute> nameAttributes = EntityDesignHelper.getNamePatternAttributes(entity, true);
        for (EntityAttribute ea : nameAttributes) {
            View.Property p = attributeToViewProperty(ea, cache);
            view.getProperties().add(p);
        }

        return view;
    }

    /**
     * Unlike getLocal, this view has no name and keeps class, embedded, system and id attributes.
     */
    public View getLocalEx(Entity entity) {
        ViewModel view = new ViewModel();
        view.setEntity(entity);

        for (EntityAttribute ea : entity.getAttributes()) {
            // Because && binds before ||, an attribute is skipped when it is a to-one reference
            // that is neither persistent nor transient, when it is transient but not a meta
            // property, or when its type is unknown. To-many attributes and non-persistent ones
            // with null cardinality are kept.
            if (!(ea.isPersistent() || ea.isTransient()) && ea.getCardinality() != null && !ea.getCardinality().isMany()
                    || (ea.isTransient() && !ea.isMetaProperty()) || ea.isUnknownType()) {
                continue;
            }
            Property prop = attributeToViewProperty(ea);
            view.getProperties().add(prop);
        }

        // Inherited attributes are filtered only by unknown type.
        for (EntityAttribute ea : EntityDesignHelper.getInheritedPersistentAttributes(entity)) {
            if (ea.isUnknownType()) {
                continue;
            }
            Property prop = attributeToViewProperty(ea);
            view.getProperties().add(prop);
        }

        return view;
    }

    public View.Property attributeToViewProperty(EntityAttribute ea) {
        // Each call uses its own cache, so nested minimal views are rebuilt per property.
        return attributeToViewProperty(ea, new HashMap<>());
    }

    private View.Property attributeToViewProperty(EntityAttribute ea, Map<String, View> cache) {
        ViewModel.PropertyModel p = new ViewModel.PropertyModel();
        p.setName(ea.getName());
        // An empty path means the property hangs directly off its view, and populate sets dotted
        // paths later.
        p.setPath("");

        // Class and embedded attributes become class properties. If no entity matches the type
        // FQN, the property stays class with a null entity and no view.
        if (ea.isClass() || ea.isEmbedded()) {
            p.setClass(true);

            String fqn = ea.getType().getFqn();
            Entity e = studioProject.getEntity(fqn);
            p.setEntity(e);
            if (e != null) {
                View v = getMinimal(e, cache);
                p.setView(v);
            }
        }

        return p;
    }

    /**
     * Expands a class property in place and throws CyclicViewReferenceException if a view
     * reference loops back.
     */
    public void populate(View.Property property, boolean load) {
        populate(property, load, new HashSet<>());
    }

    /**
     * The set is shared by the whole recursive walk and entries are never removed. It therefore
     * holds every class property visited so far, siblings included, not only ancestors.
     */
    private void populate(View.Property property, boolean load, Set<ViewInfo> cache) {
        if (!property.isClass()) {
            return;
        }
        ViewInfo viewInfo = new ViewInfo(property.getName(),
                property.getViewName(), property.getEntity(), property.getPath());
        // This check runs before the current entry is added, so the property is compared only
        // against previously visited ones.
        if (viewInfo.hasCyclicReference(cache)) {
            throw new CyclicViewReferenceException(viewInfo);
        }

        String viewName = property.getViewName();
        // A matching view name on the entity replaces the property's current view. With no match
        // or an empty name, the existing view is kept.
        if (StringUtils.isNotEmpty(viewName) && property.getEntity() != null) {
            for (View v : property.getEntity().getViews()) {
                if (viewName.equals(v.getName())) {
                    property.setView(v);
                    break;
                }
            }
        }

        cache.add(viewInfo);

        // For path order and name customer, sub-properties get order.customer. At top level the
        // path is empty, so they get just customer.
        String pathAppend = StringUtils.isNotEmpty(property.getPath())
                ? property.getPath() + "." + property.getName() : property.getName();

        View view = property.getView();
        // Loading adds a copy of each view property whose name is not already a sub-property, so
        // explicit sub-properties win over the view's defaults.
        if (load) {
            if (view != null) {
                for (View.Property viewProp : view.getProperties()) {
                    View.Property subProperty = property.getSubProperty(viewProp.getName());
                    if (subProperty == null) {
                        ViewModel.PropertyModel subp = new ViewModel.PropertyModel(viewProp);
                        property.getSubProperties().add(subp);
                    }
                }
            }
        }

        for (View.Property subProperty : property.getSubProperties()) {
            ((ViewModel.PropertyModel) subProperty).setPath(pathAppend);
            populate(subProperty, load, cache);
        }
    }

    /**
     * Own properties come first, then each ancestor's, nearest first, and names repeated across
     * levels are not merged.
     */
    public List<View.Property> getAllProperties(View view) {
        ArrayList<View.Property> result = new ArrayList<>(view.getProperties());

        View ancestor = view.getParent();
        while (ancestor != null) {
            result.addAll(ancestor.getProperties());
            ancestor = ancestor.getParent();
        }

        return result;
    }

    public List<View.Property> getAllSubproperties(View.Property property) {
        List<View.Property> result = new ArrayList<>(property.getSubProperties());

        View view = property.getView();
        // When the property holds no view object, the view is looked up on its entity by name.
        if (view == null && StringUtils.isNotBlank(property.getViewName()) && property.getEntity() != null) {
            view = property.getEntity().getView(property.getViewName());
        }

        if (view != null) {
            for (Property p : getAllProperties(view)) {
                // Explicit sub-properties take precedence, so view properties with the same name
                // are left out.
                if (property.getSubProperty(p.getName()) == null) {
                    result.add(p);
                }
            }
        }

        return result;
    }

    @Nullable
    public View findView(ViewItem item) {
        return ViewPsi.getInstance(item);
    }

    /**
     * Returns the item that now holds the view, which is a new item when the model points at a
     * different config, so callers must use the returned object.
     */
    public ViewPsi commitView(ViewPsi originalViewItem, ViewModel viewModel) {
        return WriteCommandAction.writeCommandAction(project)
                .withName("Save View")
                .compute(() -> {
                    ViewPsi currentViewItem = originalViewItem;
                    // When the model's config differs, the old definition is undefined and its
                    // config saved before a new item is added to the target config.
                    if (!currentViewItem.getViewConfig().equals(viewModel.getViewConfig())) {
                        currentViewItem.getConfigItem().undefine();
                        currentViewItem.getViewConfig().save();

                        currentViewItem = viewModel.getViewConfig().addView();
                    }

                    currentViewItem.copyFrom(viewModel);
                    currentViewItem.getViewConfig().save();
                    return currentViewItem;
                });
    }

    public ViewPsi createView(ViewModel viewModel) {
        // Runs as a write command on the target config document: it adds a view item, copies the
        // model into it and saves.
        return WriteCommandAction.writeCommandAction(project, viewModel.getViewConfig().getDocument())
                .withName("Create View")
                .compute(() -> {
                    ViewPsi viewItem = viewModel.getViewConfig().addView();
                    viewItem.copyFrom(viewModel);
                    viewItem.getViewConfig().save();
                    return viewItem;
                });
    }

    /**
     * Keys are property paths. For C extending B extending A, the map is filled with id entries
     * first, then A, B and finally C.
     */
    public Map<String, View.Property> getPathByViewProperties(View view) {
        Map<String, Property> viewProperties = new HashMap<>();

        // Id entries go in first, so view properties with the same path overwrite them, and
        // the view overwrites its ancestors, nearer ancestors overwriting farther ones.
        addIdProperties(view, viewProperties);

        List<View> ancestors = new ArrayList<>();
        View ancestor = view.getParent();
        while (ancestor != null) {
            // Inserting at index 0 puts the farthest ancestor first.
            ancestors.add(0, ancestor);
            ancestor = ancestor.getParent();
        }
        for (View a : ancestors) {
            addAllTo(a, viewProperties);
        }
        addAllTo(view, viewProperties);

        return viewProperties;
    }

    private void addIdProperties(View view, Map<String, Property> map) {
        Entity entity = view.getEntity();
        if (entity == null) {
            return;
        }
        EntityAttribute idAttribute = EntityDesignHelper.getIdAttributeOrNull(entity);
        if (idAttribute == null) {
            return;
        }
        // For an id attribute pk whose type is an entity with attributes a and b, the keys are pk,
        // pk.a and pk.b, and the names are pk, a and b.
        String idPropertyName = idAttribute.getName();
        createAndPutProperty(idPropertyName, idPropertyName, map);

        Datatype idDatatype = idAttribute.getType();
        if (idDatatype instanceof Entity) {
            Entity idClass = (Entity) idDatatype;
            for (EntityAttribute attribute : idClass.getAttributes()) {
                String attrName = attribute.getName();
                createAndPutProperty(attrName, idPropertyName + "." + attrName, map);
            }
        }
    }

    private void createAndPutProperty(String name, String path, Map<String, Property> map) {
        ViewModel.PropertyModel property = new ViewModel.PropertyModel();
        property.setName(name);
        property.setPath(path);
        // An earlier entry with the same path is replaced.
        map.put(property.getPath(), property);
    }

    /**
     * Values come from the display view built for this view, not from the view itself. Properties
     * with no display counterpart by name are skipped, and class ones are expanded recursively
     * with a fresh visited set.
     */
    private void addAllTo(View view, Map<String, Property> map) {
        View displayView = ViewPropertyUtil.buildDisplayView(view, this);
        for (Property property : view.getAllProperties(project)) {
            Property displayViewProperty = displayView.getProperty(property.getName());
            if (displayViewProperty != null) {
                // The map is keyed by the original property's fqn but stores the display property.
                map.put(property.getFqn(), displayViewProperty);
                if (displayViewProperty.isClass()) {
                    ViewPropertyUtil.addAllTo(property, displayViewProperty, map, new HashSet<>(), this);
                }
            }
        }
    }
}
