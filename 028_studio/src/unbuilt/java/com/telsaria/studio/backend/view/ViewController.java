/*
 * Builds in-memory views of an entity's attributes, resolves reference properties into nested
 * sub-property trees, and writes edited view models back to their configuration inside IDE write
 * commands. getMinimal and getLocal feed getBase, and getLocalEx supplies the full attribute list
 * used by ViewPropertyUtil. attributeToViewProperty links reference attributes to the referenced
 * entity's minimal view. populate and getPathByViewProperties walk nested properties recursively,
 * tracking visited steps in ViewInfo sets to stop runaway nesting.
 */
package com.telsaria.studio.backend.view;

import com.telsaria.studio.backend.dom.view.ViewItem;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.exceptions.CyclicViewReferenceException;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.model.ViewModel;
import com.telsaria.studio.backend.model.ViewPsi;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ViewController {

    public static final List<String> OPTIONAL_SYSTEM_PROPERTIES = Arrays.asList("createTs", "createdBy", "updateTs", "updatedBy");
    public static final List<String> LOADED_SYSTEM_PROPERTIES = Arrays.asList("id", "uuid", "version", "deleteTs", "deletedBy");

    private final Project project;
    private final StudioProject studioProject;

    public ViewController(Project project, StudioProject studioProject) {
        this.project = project;
        this.studioProject = studioProject;
    }

    /**
     * Returns the project-level service instance registered for this class.
     */
    public static ViewController getInstance(Project project) {
        return (ViewController) ServiceManager.getService(project, ViewController.class);
    }

    /**
     * Combines minimal then local properties into a new view named _base; the LinkedHashSet keeps
     * that order and drops any local property equal to one already taken from the minimal view.
     */
    public View getBase(Entity entity) {
        View base = new ViewModel();
        base.setName("_base");
        base.setEntity(entity);

        View minimal = this.getMinimal(entity);
        View local = this.getLocal(entity);
        Set<View.Property> properties = new LinkedHashSet(minimal.getProperties());
        properties.addAll(local.getProperties());
        properties.stream().forEach((property) -> {
            base.getProperties().add(property);
        });
        return base;
    }

    /**
     * Own attributes must also be persistent; reference, system, id, embedded and unknown-type
     * attributes are left out, so each property here is a plain one with an empty path.
     */
    public View getLocal(Entity entity) {
        ViewModel view = new ViewModel();
        view.setName("_local");
        view.setEntity(entity);
        Iterator i$ = entity.getAttributes().iterator();

        EntityAttribute attribute;
        View.Property property;
        while (i$.hasNext()) {
            attribute = (EntityAttribute) i$.next();
            if (attribute.isPersistent() && !attribute.isClass() && !attribute.isSystem() && !attribute.isId() && !attribute.isEmbedded() && !attribute.isUnknownType()) {
                property = this.attributeToViewProperty(attribute);
                view.getProperties().add(property);
            }
        }

        i$ = EntityDesignHelper.getInheritedPersistentAttributes(entity).iterator();

        // Inherited attributes are filtered on reference, system, id, embedded and unknown type.
        while (i$.hasNext()) {
            attribute = (EntityAttribute) i$.next();
            if (!attribute.isClass() && !attribute.isSystem() && !attribute.isId() && !attribute.isEmbedded() && !attribute.isUnknownType()) {
                property = this.attributeToViewProperty(attribute);
                view.getProperties().add(property);
            }
        }

        return view;
    }

    /**
     * Each call starts an empty cache, so views are reused through reference attributes only
     * within that one call.
     */
    public View getMinimal(Entity entity) {
        return this.getMinimal(entity, new HashMap());
    }

    @NotNull
    private View getMinimal(Entity entity, Map<String, View> viewCache) {
        // The cache is keyed by the entity's qualified name; for an entity already seen in the
        // same walk, the cached view is returned even if it is still being filled.
        if (viewCache.containsKey(entity.getFqn())) {
            return (View) viewCache.get(entity.getFqn());
        } else {
            ViewModel view = new ViewModel();
            view.setName("_minimal");
            view.setEntity(entity);
            // registered before the attributes are resolved so that cyclic references reuse this view
            viewCache.put(entity.getFqn(), view);
            // Only name-pattern attributes are included; a reference among them gets the
            // referenced entity's minimal view through the same cache.
            List<EntityAttribute> namePatternAttributes = EntityDesignHelper.getNamePatternAttributes(entity, true);
            Iterator i$ = namePatternAttributes.iterator();

            while (i$.hasNext()) {
                EntityAttribute nameAttribute = (EntityAttribute) i$.next();
                View.Property property = this.attributeToViewProperty(nameAttribute, viewCache);
                view.getProperties().add(property);
            }

            return view;
        }
    }

    /**
     * Unlike getLocal, this keeps reference, system, id and embedded attributes and sets no view
     * name. An own attribute qualifies when it is persistent, transient, has no cardinality or has
     * to-many cardinality; a transient one must also be a meta property, and unknown types are
     * dropped. Inherited persistent attributes are kept unless their type is unknown.
     */
    public View getLocalEx(Entity entity) {
        ViewModel view = new ViewModel();
        view.setEntity(entity);
        Iterator i$ = entity.getAttributes().iterator();

        EntityAttribute attribute;
        while (i$.hasNext()) {
            attribute = (EntityAttribute) i$.next();
            if ((attribute.isPersistent() || attribute.isTransient() || attribute.getCardinality() == null || attribute.getCardinality().isMany()) && (!attribute.isTransient() || attribute.isMetaProperty()) && !attribute.isUnknownType()) {
                view.getProperties().add(this.attributeToViewProperty(attribute));
            }
        }

        i$ = EntityDesignHelper.getInheritedPersistentAttributes(entity).iterator();

        while (i$.hasNext()) {
            attribute = (EntityAttribute) i$.next();
            if (!attribute.isUnknownType()) {
                view.getProperties().add(this.attributeToViewProperty(attribute));
            }
        }

        return view;
    }

    public View.Property attributeToViewProperty(EntityAttribute attr) {
        return this.attributeToViewProperty(attr, new HashMap());
    }

    /**
     * Reference and embedded attributes become class properties whose entity is looked up by type
     * FQN. The minimal view is attached only when the studio project knows that entity; otherwise
     * the entity is set to null and no view is attached.
     */
    private View.Property attributeToViewProperty(EntityAttribute attr, Map<String, View> viewCache) {
        ViewModel.PropertyModel property = new ViewModel.PropertyModel();
        property.setName(attr.getName());
        property.setPath("");
        if (attr.isClass() || attr.isEmbedded()) {
            property.setClass(true);
            String fqn = attr.getType().getFqn();
            Entity entity = this.studioProject.getEntity(fqn);
            property.setEntity(entity);
            if (entity != null) {
                property.setView(this.getMinimal(entity, viewCache));
            }
        }

        return property;
    }

    public void populate(View.Property property, boolean subProperties) {
        this.populate(property, subProperties, new HashSet());
    }

    /**
     * Only class properties are processed; plain ones return at once. A class property first
     * resolves its view from the entity's views by name, where the first view with that name wins.
     * It then optionally copies in the view's properties not already present as sub-properties,
     * and stamps every sub-property with this property's dotted path before recursing into it with
     * the shared visited set.
     */
    private void populate(View.Property property, boolean subProperties, Set<ViewInfo> visited) {
        if (property.isClass()) {
            ViewInfo viewInfo = new ViewInfo(property.getName(), property.getViewName(), property.getEntity(), property.getPath());
            // Throwing once ViewInfo's count is exceeded stops endless nesting, such as a view
            // that reaches its own entity again through references.
            if (viewInfo.hasCyclicReference(visited)) {
                throw new CyclicViewReferenceException();
            } else {
                String viewName = property.getViewName();
                if (StringUtils.isNotEmpty(viewName) && property.getEntity() != null) {
                    Iterator i$ = property.getEntity().getViews().iterator();

                    while (i$.hasNext()) {
                        View view = (View) i$.next();
                        if (viewName.equals(view.getName())) {
                            property.setView(view);
                            break;
                        }
                    }
                }

                visited.add(viewInfo);
                // Path customer and name address give customer.address; an empty path gives just
                // the name.
                String objectPath = StringUtils.isNotEmpty(property.getPath()) ? property.getPath() + "." + property.getName() : property.getName();
                View.Property subProperty;
                Iterator i$;
                if (subProperties && property.getView() != null) {
                    i$ = property.getView().getProperties().iterator();

                    while (i$.hasNext()) {
                        subProperty = (View.Property) i$.next();
                        if (property.getSubProperty(subProperty.getName()) == null) {
                            property.getSubProperties().add(new ViewModel.PropertyModel(subProperty));
                        }
                    }
                }

                i$ = property.getSubProperties().iterator();

                while (i$.hasNext()) {
                    subProperty = (View.Property) i$.next();
                    ((ViewModel.PropertyModel) subProperty).setPath(objectPath);
                    this.populate(subProperty, subProperties, visited);
                }
            }
        }

    }

    /**
     * Returns the view's own properties first, then each ancestor's from nearest to farthest;
     * names may repeat and nothing removes duplicates.
     */
    public List<View.Property> getAllProperties(View view) {
        ArrayList result = new ArrayList(view.getProperties());

        for (View parentView = view.getParent(); parentView != null; parentView = parentView.getParent()) {
            result.addAll(parentView.getProperties());
        }

        return result;
    }

    /**
     * Explicit sub-properties come first. The properties of the attached view, or of the entity's
     * view with that name when none is attached, and of that view's ancestors are added only when
     * no explicit sub-property has the same name.
     */
    public List<View.Property> getAllSubproperties(View.Property property) {
        List<View.Property> result = new ArrayList();
        result.addAll(property.getSubProperties());
        View propertyView = property.getView();
        if (propertyView == null && StringUtils.isNotBlank(property.getViewName()) && property.getEntity() != null) {
            propertyView = property.getEntity().getView(property.getViewName());
        }

        if (propertyView != null) {
            List<View.Property> viewPropertyList = this.getAllProperties(propertyView);
            Iterator i$ = viewPropertyList.iterator();
            while (i$.hasNext()) {
                View.Property viewProperty = (View.Property) i$.next();
                if (property.getSubProperty(viewProperty.getName()) == null) {
                    result.add(viewProperty);
                }

            }
        }

        return result;
    }

    @Nullable
    public View findView(ViewItem viewItem) {
        return ViewPsi.getInstance(viewItem);
    }

    /**
     * Runs as one undoable write command. When the model now belongs to a different view
     * configuration, the old entry is undefined and its file saved, and a new view is added to the
     * model's configuration; callers must then use the returned ViewPsi, not the argument.
     */
    public ViewPsi commitView(ViewPsi view, ViewModel model) {
        return (ViewPsi) WriteCommandAction.writeCommandAction(this.project).withName("Save View").compute(() -> {
            ViewPsi viewPsi = view;
            if (!viewPsi.getViewConfig().equals(model.getViewConfig())) {
                viewPsi.getConfigItem().undefine();
                viewPsi.getViewConfig().save();
                viewPsi = model.getViewConfig().addView();
            }

            viewPsi.copyFrom(model);
            viewPsi.getViewConfig().save();
            return viewPsi;
        });
    }

    public ViewPsi createView(ViewModel model) {
        // Adds a new view to the model's configuration, copies the model into it and saves, all
        // within one write command.
        return (ViewPsi) WriteCommandAction.writeCommandAction(this.project).withName("Create View").compute(() -> {
            ViewPsi view = model.getViewConfig().addView();
            view.copyFrom(model);
            view.getViewConfig().save();
            return view;
        });
    }

    /**
     * Maps each property FQN to its counterpart in the display view built by ViewPropertyUtil,
     * including the nested sub-properties of references.
     */
    public Map<String, View.Property> getPathByViewProperties(View view) {
        Map<String, View.Property> viewPropertyMap = new HashMap();
        List<View> parentViews = new ArrayList<>();
        for (View parentView = view.getParent(); parentView != null; parentView = parentView.getParent()) {
            parentViews.add(0, parentView);
        }
        // Farther ancestors first, the view itself last, so nearer views overwrite farther ones.
        for (View parentView : parentViews) {
            this.addAllTo(parentView, viewPropertyMap);
        }
        this.addAllTo(view, viewPropertyMap);

        return viewPropertyMap;
    }

    private void addAllTo(View view, Map<String, View.Property> viewPropertyMap) {
        // The display view supplies full attribute properties, and a view property with no
        // same-named display property is left out of the map; each reference starts a fresh
        // visited set.
        View displayView = ViewPropertyUtil.buildDisplayView(view, this);

        for (View.Property viewProperty : view.getAllProperties(project)) {
            View.Property property = displayView.getProperty(viewProperty.getName());
            if (property != null) {
                viewPropertyMap.put(viewProperty.getFqn(), property);
                if (property.isClass()) {
                    ViewPropertyUtil.addAllTo(viewProperty, property, viewPropertyMap, new HashSet<>(), this);
                }
            }
        }
    }
}
