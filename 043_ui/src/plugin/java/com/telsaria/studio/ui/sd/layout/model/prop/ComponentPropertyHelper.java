/*
 * Supplies choice lists and metadata for the screen designer's property editors. The lists hold
 * ids of data containers, datasources and loaders reachable from a component's root window, ids of
 * value-holding components, matching action types, and project entities. For key-value datasources
 * it builds a synthetic entity and view from the declared properties. Each declared property
 * resolves to an entity or enum class, a basic or custom datatype, or String. getPropertyType maps
 * a property object to an editor type through an ordered chain of checks. The four id option lists
 * each begin with an empty or single-space entry that stands for "no value".
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.ed.datatypes.CustomDatatype;
import com.telsaria.studio.backend.ed.datatypes.DatatypeManager;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Datatypes;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityAttributeModel;
import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.model.ViewModel;
import com.telsaria.studio.backend.model.base.BaseEntity;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.screen.indexing.ActionTypeSearch;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.HasValue;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.AbstractTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.GroupTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.Layout;
import com.telsaria.studio.ui.sd.layout.gui.impl.PickerField;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.Tree;
import com.telsaria.studio.ui.sd.layout.gui.impl.TreeTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractData;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.Data;
import com.telsaria.studio.ui.sd.layout.model.ComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.DateComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.DoubleComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.IntegerComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.Localizable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.LongComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioPropertyType;
import com.telsaria.studio.ui.sd.layout.model.nogui.DatasourceEntityComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.DatasourceProperty;
import com.telsaria.studio.ui.util.UiWrapper;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.search.GlobalSearchScope;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComponentPropertyHelper {

    /**
     * Returns the component ids of the data sets in the root window's data container, sorted, with
     * blank ids and anything the optional filter rejects left out. If the window has no data
     * container, only the empty entry comes back.
     */
    public static Collection<Object> getDataContainerPropertyOptions(final Component component,
                                                                     @Nullable Predicate<AbstractData> filter) {
        // The TreeSet sorts ids and collapses duplicates; the empty string sorts before every
        // non-empty string, so the "no value" choice always stays first.
        Collection<Object> options = new TreeSet<>();
        options.add("");
        final RootWindow rootWindow = ModelHelper.findRootWindowNN(component);
        final Data dataContainer = rootWindow.getDataContainer();
        if (dataContainer == null) {
            return options;
        }
        for (AbstractData data : dataContainer.getAllDataSet()) {
            String componentId = data.getComponentId();
            // When the edited component is the window itself, data sets that have a property set
            // are not offered.
            if (component instanceof RootWindow && data.getProperty() != null) {
                continue;
            }
            if (StringUtils.isBlank(componentId)) {
                continue;
            }
            if (filter != null && !filter.test(data)) {
                continue;
            }
            options.add(componentId);
        }

        return options;
    }

    /**
     * Filters datasources by the component's kind. Trees and tree tables accept only hierarchical
     * ones, group tables only group ones, and tables or an explicit collection request only
     * collection ones. For example, with collection=true on a plain component, a non-collection
     * datasource is dropped even if it has an id.
     */
    public static Collection<Object> getDatasourcePropertyOptions(Component component, boolean collection) {
        Set<Object> options = new TreeSet<>();
        options.add("");
        RootWindow rootWindow = RootWindow.getInstance(component);
        for (AbstractDataDatasource datasource : rootWindow.getAllDataDatasources()) {
            if (needOnlyHierarchicalDs(component) && !datasource.isHierarchical())
                continue;
            if (needOnlyGroupDs(component) && !datasource.isGroup())
                continue;
            if ((collection || isTabularComponent(component)) && !datasource.isCollection())
                continue;
            if (component instanceof RootWindow && datasource.getProperty() != null)
                continue;
            String componentId = datasource.getComponentId();
            if (StringUtils.isNotBlank(componentId))
                options.add(componentId);
        }
        return options;
    }

    private static boolean isTabularComponent(Component component) {
        return component instanceof AbstractTable;
    }

    private static boolean needOnlyGroupDs(Component component) {
        return component instanceof GroupTable;
    }

    private static boolean needOnlyHierarchicalDs(Component component) {
        return component instanceof Tree || component instanceof TreeTable;
    }

    /**
     * Gathers every non-blank loader id from the root window's data sets; the set sorts them and
     * keeps one entry per id, however many data sets share it.
     */
    public static Collection<Object> getDataLoaderPropertyOptions(Component component) {
        Set<Object> options = new TreeSet<>();
        options.add("");
        RootWindow rootWindow = ModelHelper.findRootWindowNN(component);
        Collection<AbstractData> allDataSet = rootWindow.getAllDataSet();
        for (AbstractData data : allDataSet) {
            String loaderId = data.getLoaderId();
            if (StringUtils.isBlank(loaderId))
                continue;
            options.add(loaderId);
        }

        return options;
    }

    /**
     * Narrows the action type search by an interface name: list components for tables and trees,
     * picker fields for picker fields. For any other owner, componentFqn stays null and is passed
     * to the search unchanged.
     */
    public static Collection<ActionTypeSearch.ActionTypeInfo> getAllActionTypes(GuiComponent.ActionsHolder ownerComponent,
                                                                                Project project) {
        String componentFqn = null;
        if (ownerComponent instanceof AbstractTable || ownerComponent instanceof Tree) {
            componentFqn = "com.telsaria.cuba.gui.components.ListComponent";
        } else if (ownerComponent instanceof PickerField) {
            componentFqn = "com.telsaria.cuba.gui.components.PickerField";
        }
        ActionTypeSearch actionTypeSearch = ActionTypeSearch.getInstance(project);
        return actionTypeSearch.getAllActionTypes(GlobalSearchScope.allScope(project), componentFqn);
    }

    /**
     * Unlike the other option lists this one is not sorted: the LinkedHashSet keeps the order in
     * which the layout walk meets components, after the leading " " entry.
     */
    public static Collection<Object> getHasValueComponentsIds(Component component) {
        LinkedHashSet<Object> components = new LinkedHashSet<>();
        components.add(" ");
        RootWindow rootWindow = ModelHelper.findRootWindowNN(component);
        Layout layout = rootWindow.getLayout();
        UiWrapper.runComponent(component, () -> {
            ModelHelper.acceptChildrenRecursively(layout, child -> {
                // A child counts only if it both carries an id and holds a value, and only when
                // that id is not blank.
                if (child instanceof Identifiable && child instanceof HasValue) {
                    Identifiable identifiable = (Identifiable) child;
                    if (StringUtils.isNotBlank(identifiable.getComponentId())) {
                        components.add(identifiable.getComponentId());
                    }
                }
                return;
            });
        });
        return components;
    }

    /**
     * For a key-value datasource, returns the declared property names in declaration order and
     * never consults the provider. Otherwise it intersects the provider's suitable attributes for
     * the datasource's entity with the property names DataAwarePropertyUtils lists for that
     * datasource, and returns them sorted. The result is empty when no entity can be resolved.
     */
    public static Set<String> getDataProperties(@NotNull Project project, @NotNull AbstractDataDatasource datasource, @NotNull Component component, @NotNull SuitableAttributesProvider suitableAttributesProvider) {
        if (datasource instanceof NoGuiComponent.KeyValueDatasource) {
            NoGuiComponent.KeyValueDatasource kvDatasource = (NoGuiComponent.KeyValueDatasource) datasource;
            return StreamEx.of(kvDatasource.getProperties())
                    .map(DatasourceProperty::getName)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
        }
        Set<String> properties = new TreeSet<>();
        Entity targetEntity = getEntity(project, datasource);
        if (targetEntity == null)
            return properties;

        DataAwarePropertyUtils dataAwarePropertyUtils = new DataAwarePropertyUtils(component, project);
        ArrayList<String> allProperties = new ArrayList<>();
        dataAwarePropertyUtils.fillPropertyOptions(allProperties, 0, datasource);
        Set<String> suitableAttributes = suitableAttributesProvider.getSuitableAttributes(targetEntity, component, project);
        // retainAll changes the provider's set in place, so the provider must return a mutable
        // set. Example: suitable {name, code} and listed [name, id] leave {name}.
        suitableAttributes.retainAll(allProperties);
        properties.addAll(suitableAttributes);
        return properties;
    }

    /**
     * Resolves the entity in a fixed order. A key-value datasource gets a synthetic entity.
     * Otherwise the datasource's own entity is used if present. Failing that, a datasource with
     * both a parent and a property resolves its parent recursively and takes that attribute's
     * type. Null comes back whenever a step fails.
     */
    @Nullable
    public static Entity getEntity(Project project, AbstractDataDatasource datasource) {
        if (datasource instanceof NoGuiComponent.KeyValueDatasource) {
            return createKeyValueEntity(project, (NoGuiComponent.KeyValueDatasource) datasource);
        }
        Entity entity = datasource.getEntityObj(project);
        if (entity != null)
            return entity;

        // Example: if the parent resolves to an entity whose attribute named by getProperty() is
        // typed by another entity, that entity is returned; if the attribute's type is a plain
        // datatype, the result is null.
        if (datasource.getDatasourceParent() != null && datasource.getProperty() != null) {
            Entity parentEntity = getEntity(project, datasource.getDatasourceParent());
            if (parentEntity == null)
                return null;
            EntityAttribute attribute = parentEntity.getAttribute(datasource.getProperty());
            if (attribute == null)
                return null;
            Datatype type = attribute.getType();
            return type instanceof Entity ? (Entity) type : null;
        }
        return null;
    }

    // Builds a synthetic entity whose attributes mirror the key-value datasource properties
    public static Entity createKeyValueEntity(@NotNull Project project, @NotNull NoGuiComponent.KeyValueDatasource dataContainer) {
        EntityModel entity = new EntityModel();
        entity.setName("dumb_key_value");
        entity.setClassName("DumbKeyValue");
        // Properties without a name, or whose class cannot be resolved, produce no attribute, so
        // the entity can have fewer attributes than the datasource has properties.
        for (DatasourceProperty property : dataContainer.getProperties()) {
            EntityAttribute entityAttribute = createEntityAttribute(project, property);
            if (entityAttribute != null)
                entity.getAttributes().add(entityAttribute);
        }
        return entity;
    }

    /**
     * Turns one declared property into an attribute, and a "class" value takes precedence over
     * "datatype". A class must be found in the project's full scope and be an entity or enum; it
     * then becomes a many-to-one association, otherwise null. A datatype name is matched against
     * basic datatypes first, then custom ones.
     */
    @Nullable
    private static EntityAttribute createEntityAttribute(Project project, @NotNull DatasourceProperty property) {
        // The casts assume these property values are Strings; a null or empty name discards the
        // property entirely.
        String name = (String) property.getPropertyValue("name");
        if (StringUtil.isEmpty(name))
            return null;
        String className = (String) property.getPropertyValue("class");
        String datatypeName = (String) property.getPropertyValue("datatype");
        if (StringUtil.isNotEmpty(className)) {
            JavaPsiFacade javaPsiFacade = JavaPsiFacade.getInstance(project);
            PsiClass psiClass = javaPsiFacade.findClass(className, GlobalSearchScope.allScope(project));
            if (psiClass == null)
                return null;
            EntityPsi entityPsi = null;
            if (MetadataUtil.isEntity(psiClass)) {
                entityPsi = EntityPsi.getInstance(psiClass);
            } else if (MetadataUtil.isEnum(psiClass)) {
                entityPsi = EntityPsi.getInstance(psiClass);
            }
            if (entityPsi == null)
                return null;
            return new EntityAttributeModel(name,
                    entityPsi, EntityAttribute.MappingType.ASSOCIATION, "COLUMN", EntityAttribute.Cardinality.MANY_TO_ONE);
        } else if (StringUtil.isNotEmpty(datatypeName)) {
            Datatype datatype = StreamEx.of(Datatypes.BasicDatatype.values()).findFirst(dt -> datatypeName.equals(dt.getName())).orElse(null);
            if (datatype == null) {
                DatatypeManager datatypeManager = DatatypeManager.getInstance(project);
                Collection<CustomDatatype> allCustomDatatypes = datatypeManager.loadAllCustomDatatypes();
                datatype = StreamEx.of(allCustomDatatypes).findFirst(dt -> datatypeName.equals(dt.getDatatypeName())).orElse(null);
            }
            // A datatype name matching neither a basic nor a custom datatype still yields an
            // attribute, typed as String rather than null.
            return new EntityAttributeModel(name, datatype != null ? datatype : Datatypes.BasicDatatype.String, EntityAttribute.MappingType.DATATYPE);
        } else {
            // With neither class nor datatype given, the attribute defaults to a String datatype.
            return new EntityAttributeModel(name, Datatypes.BasicDatatype.String, EntityAttribute.MappingType.DATATYPE);
        }
    }

    /**
     * The checks run in order and the first match wins, so class-based checks take precedence over
     * the BOOLEAN and FLOAT type checks below them. For example, an Integer property never reaches
     * the Type comparisons. Returns null when no branch applies.
     */
    @Nullable
    public static StudioPropertyType getPropertyType(ComponentProperty property) {
        if (property instanceof StudioProperty) {
            return ((StudioProperty) property).getPropertyType();
        } else if (property instanceof IntegerComponentProperty) {
            return StudioPropertyType.INTEGER;
        } else if (property instanceof LongComponentProperty) {
            return StudioPropertyType.LONG;
        } else if (property instanceof DoubleComponentProperty) {
            return StudioPropertyType.DOUBLE;
        } else if (property instanceof DateComponentProperty) {
            return StudioPropertyType.DATE;
        } else if (property instanceof IdComponentProperty) {
            return StudioPropertyType.COMPONENT_ID;
        } else if (property instanceof IconComponentProperty) {
            return StudioPropertyType.ICON_ID;
        } else if (property instanceof AbstractSizeComponentProperty) {
            return StudioPropertyType.SIZE;
        } else if (property instanceof DatasourceEntityComponentProperty || property instanceof MetaClassComponentProperty) {
            return StudioPropertyType.ENTITY_NAME;
        } else if (property instanceof StyleNameComponentProperty) {
            return StudioPropertyType.CSS_CLASSNAME_LIST;
        } else if (property.getType() == ComponentProperty.Type.BOOLEAN) {
            return StudioPropertyType.BOOLEAN;
        } else if (property.getType() == ComponentProperty.Type.FLOAT) {
            return StudioPropertyType.FLOAT;
        } else if (property instanceof Localizable) {
            return StudioPropertyType.LOCALIZED_STRING;
        } else if (property instanceof DatasourceComponentProperty) {
            return StudioPropertyType.DATASOURCE_REF;
        } else if (property instanceof DataContainerProperty) {
            return StudioPropertyType.DATACONTAINER_REF;
        }
        return null;
    }

    /**
     * Compares by identity with the shared ID property, or accepts a StudioProperty that declares
     * itself a component id property.
     */
    public static boolean isComponentId(ComponentProperty property) {
        return property == ComponentProperties.ID ||
                (property instanceof StudioProperty && ((StudioProperty) property).isComponentIdProperty());
    }

    /**
     * Returns null only when no properties are declared. If properties exist but none yields an
     * attribute, an empty view is returned. Entity-typed attributes reference their entity with
     * the "_minimal" view and are marked as class properties; others are added by name only.
     */
    @Nullable
    public static View createKeyValueView(Project project, NoGuiComponent.KeyValueDatasource container) {
        if (container.getProperties().isEmpty())
            return null;
        Entity entity = createKeyValueEntity(project, container);
        View result = new ViewModel();
        result.setName("keyValueView");
        result.setEntity(entity);
        List<EntityAttribute> attributes = entity.getAttributes();
        for (EntityAttribute attribute : attributes) {
            Datatype type = attribute.getType();
            ViewModel.PropertyModel propertyModel = new ViewModel.PropertyModel();
            propertyModel.setName(attribute.getName());

            if (type instanceof Entity) {
                propertyModel.setViewName("_minimal");
                propertyModel.setEntity((Entity) type);
                propertyModel.setClass(true);
            }
            result.getProperties().add(propertyModel);
        }
        return result;
    }

    /**
     * Non-embeddable project entities come first, sorted, followed by non-system-level entities
     * from all base projects, sorted separately. The LinkedHashSet keeps this order and drops any
     * dependency entity equal to one already listed from source.
     */
    public static Collection<Entity> getEntities(StudioProject studioProject) {
        List<Entity> entitiesInSource = new ArrayList<>();
        for (Entity entity : studioProject.getProjectEntities()) {
            if (entity.isEmbeddable())
                continue;
            entitiesInSource.add(entity);
        }
        // Sorting uses the entities' natural ordering, which Collections.sort requires them to
        // implement.
        Collections.sort(entitiesInSource);
        List<Entity> entitiesInDependencies = new ArrayList<>();
        for (BaseProject bp : studioProject.allBaseProjects()) {
            for (BaseEntity entity : bp.getAllEntities()) {
                if (bp.isSystemLevelEntity(entity))
                    continue;
                entitiesInDependencies.add(entity);
            }
        }
        Collections.sort(entitiesInDependencies);

        Set<Entity> entities = new LinkedHashSet<>();
        entities.addAll(entitiesInSource);
        entities.addAll(entitiesInDependencies);
        return entities;
    }
}
