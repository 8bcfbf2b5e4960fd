/*
 * Builds the inputs a screen template needs from a view and its entity: which properties become
 * editor fields or browse columns, which lookup associations need options datasources, which
 * embedded and collection attributes need nested datasources, and the field-group and table XML
 * rendered through the template engine. Most public methods first validate their wrapper argument,
 * then start from getOrderedRootProperties, which merges the properties of the view and its parent
 * views, appends the identifier when it is missing, and sorts them by entity attribute order. The
 * private filters allowPutToDataAware, addToEmbeddedProps and isLookupType decide which attributes
 * are included. Options datasource ids are built the same way (plural attribute name plus "Ds") in
 * generateOptionsDs and in the field-group entries, so the two must stay in step for the generated
 * XML to reference existing datasources.
 */
package com.telsaria.studio.backend.sd.template;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.util.EntityUtils;
import com.telsaria.studio.common.ClassNameUtils;
import com.telsaria.studio.common.Inflector;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.MappingType;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.ViewProperty;
import com.telsaria.studio.common.model.TypedItem;
import com.telsaria.studio.common.model.DataType2;
import com.telsaria.studio.common.model.template.DatasourceInfo;
import com.telsaria.studio.common.model.EntityDescriptor;
import com.telsaria.studio.common.model.wrappers.EntityWrapper;
import com.telsaria.studio.common.model.wrappers.ViewWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class ScreenTemplateHelper {
    /**
     * Used for collecting view properties, for project-aware pluralization and as the root path
     * when deriving controller class names.
     */
    private final Project project;
    private final TemplateEngine templateEngine;

    public ScreenTemplateHelper(Project project, TemplateEngine templateEngine) {
        this.project = project;
        this.templateEngine = templateEngine;
    }

    /**
     * Compute the datasources that will be used as datasources of options for lookup attributes of the view,
     * including lookup attributes of embedded properties.
     *
     * @return datasources of option sources in the order they were found
     */
    public Set<DatasourceInfo> getOptionsDatasources(ViewWrapper viewWrapper) {
        // Throws IllegalArgumentException when the wrapper or its view is null.
        checkViewArgument(viewWrapper);
        View view = viewWrapper.getEditableObject();

        EntityDescriptor entity = view.getEntity();
        // A view without an entity has no attributes to resolve, so no datasources are produced.
        if (entity == null)
            return Collections.emptySet();

        // Insertion order is kept so datasources are emitted in the order their properties were
        // found.
        Set<DatasourceInfo> groupDatasources = new LinkedHashSet<>();

        for (ViewProperty property : view.collectProperties(project)) {
            EntityAttribute attribute = entity.findAttribute(property.getName());
            if (attribute == null)
                continue;

            if (isLookupType(attribute)) {
                DatasourceInfo datasourceInfo = generateOptionsDs(attribute);
                groupDatasources.add(datasourceInfo);
            }

            // Embedded properties are checked in addition to the lookup test, so lookup attributes
            // inside an embedded value also get options datasources.
            if (property.getEntity() != null && property.getEntity().isEmbeddable()) {
                Set<ViewProperty> subProperties = getSubProperties(property);
                for (ViewProperty subViewProperty : subProperties) {
                    EntityAttribute subAttribute = property.getEntity().findAttribute(subViewProperty.getName());
                    // Sub-attributes that are system, system-level, embedded, of unknown type or
                    // many-valued are skipped, matching the fields that
                    // getEditorFieldGroupFieldsForEmbeddedProp creates.
                    if (subAttribute == null || !addToEmbeddedProps(subAttribute))
                        continue;

                    if (isLookupType(subAttribute)) {
                        DatasourceInfo datasourceInfo = generateOptionsDs(subAttribute);
                        groupDatasources.add(datasourceInfo);
                    }
                }
            }
        }
        return groupDatasources;
    }

    @Nonnull
    private DatasourceInfo generateOptionsDs(EntityAttribute attribute) {
        // The cast holds because callers only pass attributes that passed isLookupType, which
        // requires an EntityDescriptor type.
        EntityDescriptor type = (EntityDescriptor) attribute.getType();
        // Must match the optionsDatasource value written into field entries; for attribute
        // customer, if pluralize returns customers, the id is customersDs.
        String dsName = Inflector.pluralize(attribute.getName(), null) + "Ds";
        DatasourceInfo datasourceInfo = new DatasourceInfo();
        datasourceInfo.setDsTag("collectionDatasource");
        datasourceInfo.setId(dsName);
        datasourceInfo.setEntityFqn(type.getFqn());
        datasourceInfo.setViewName("_minimal");
        // Loads every instance of the target entity with the _minimal view, e.g. "select e from
        // Customer e" when the type name is Customer.
        datasourceInfo.setQuery("select e from " + type.getName() + " e");
        return datasourceInfo;
    }

    /**
     * True only for single-valued associations to an entity that have a lookup type set; a null
     * cardinality also counts as not a lookup.
     */
    private boolean isLookupType(@Nullable EntityAttribute attribute) {
        return attribute != null && attribute.getLookupType() != null
                && attribute.getMappingType() == MappingType.ASSOCIATION
                && attribute.getCardinality() != null && !attribute.getCardinality().isMany()
                && attribute.getType() instanceof EntityDescriptor;
    }

    /**
     * Returns names of root properties whose entity is embeddable; a HashSet is used, so the order
     * of the result is not preserved.
     */
    public Set<String> getEditorNestedDatasourceProperties(ViewWrapper viewWrapper) {
        checkViewArgument(viewWrapper);
        Set<String> propertyFqns = new HashSet<>();

        for (ViewProperty property : getOrderedRootProperties(viewWrapper.getEditableObject())) {
            if (property.getEntity() != null && property.getEntity().isEmbeddable()) {
                propertyFqns.add(property.getName());
            }
        }
        return propertyFqns;
    }

    public Set<String> getEditorNestedCollectionDatasourceProperties(ViewWrapper viewWrapper) {
        checkViewArgument(viewWrapper);
        View view = viewWrapper.getEditableObject();

        Set<String> propertyFqns = new HashSet<>();

        List<ViewProperty> properties = getOrderedRootProperties(view);

        EntityDescriptor entityDescriptor = view.getEntity();

        for (ViewProperty property : properties) {
            String propertyFqn = property.getName();
            if (StringUtils.isBlank(propertyFqn)) {
                continue;
            }
            // The view is assumed to have an entity here, since entityDescriptor is dereferenced
            // without a check.
            EntityAttribute attribute = entityDescriptor.findAttribute(propertyFqn);
            if (attribute == null)
                continue;

            // && binds tighter than ||, so this accepts every MANY_TO_MANY attribute plus
            // ONE_TO_MANY attributes mapped as composition; a ONE_TO_MANY association is not
            // included.
            if (attribute.getCardinality() == Cardinality.MANY_TO_MANY
                    || attribute.getCardinality() == Cardinality.ONE_TO_MANY
                    && attribute.getMappingType() == MappingType.COMPOSITION) {
                propertyFqns.add(attribute.getName());
            }
        }
        return propertyFqns;
    }

    public String generateDescriptorFileName(EntityWrapper entityWrapper) {
        checkEntityArgument(entityWrapper);
        return generateDescriptorFileName(entityWrapper.getEditableObject());
    }

    /**
     * Renders the main fieldGroup and then one extra fieldGroup for each embedded property whose
     * fields could not be merged into the main group, concatenated into one string.
     */
    public String generateFiledGroupXml(ViewWrapper viewWrapper, @Nullable String columnWidth, String datasource) {
        checkViewArgument(viewWrapper);
        View view = viewWrapper.getEditableObject();

        Map<String, Object> params = new HashMap<>();
        params.put("id", "fieldGroup");
        params.put("datasource", datasource);
        // A null or blank width falls back to 200px; the same default is applied to the extra
        // groups below.
        params.put("columnWidth", StringUtils.isBlank(columnWidth) ? "200px" : columnWidth);

        List<TemplateParams> fieldGroups = new ArrayList<>();

        // Besides returning the main fields, this call appends the separate embedded groups to
        // fieldGroups.
        Map<String, Map<String, String>> fields = getEditorFieldGroupFields(view, fieldGroups);
        params.put("fields", fields);

        StringBuilder contents = new StringBuilder();
        contents.append(templateEngine.process("sd/fieldGroup.xml", params));

        for (TemplateParams tp : fieldGroups) {
            Map<String, Object> localParams = new HashMap<>();
            // For these groups the caption field carries the group id and the message field
            // carries the datasource id, as filled in getEditorFieldGroupFields.
            localParams.put("id", tp.caption);
            localParams.put("datasource", tp.message);
            localParams.put("columnWidth", StringUtils.isBlank(columnWidth) ? "200px" : columnWidth);
            localParams.put("fields", tp.values);
            contents.append(templateEngine.process("sd/fieldGroup.xml", localParams));
        }
        return contents.toString();
    }

    /**
     * Returns one rendered collection table per resolvable property name, keyed by that name in
     * the iteration order of propertyNames.
     */
    public Map<String, String> getEditorCollectionAttributesTablesXml(Set<String> propertyNames, ViewWrapper viewWrapper) {
        checkViewArgument(viewWrapper);
        View view = viewWrapper.getEditableObject();

        Map<String, String> fieldGroups = new LinkedHashMap<>();

        EntityDescriptor descriptor = view.getEntity();
        for (String propertyName : propertyNames) {
            ViewProperty viewProperty = view.findPropertyRecursive(propertyName);
            EntityAttribute attribute = null;
            String ownerClassName = null;
            EntityDescriptor d = descriptor;
            // Walks from the view's entity up its parent chain; the first entity that declares the
            // attribute itself supplies ownerClassName.
            while (d != null && attribute == null) {
                attribute = d.getOwnAttribute(propertyName);
                if (attribute != null)
                    ownerClassName = d.getClassName();
                d = d.getParent();
            }
            // Names that match no attribute in the hierarchy or no view property are skipped, so
            // the result can have fewer entries than propertyNames.
            if (attribute == null || viewProperty == null)
                continue;

            // Columns come from the nested view's ordered root properties and then from explicit
            // sub-properties; the set drops repeated names while keeping first-seen order.
            Set<String> columns = new LinkedHashSet<>();
            if (viewProperty.getView() != null) {
                for (ViewProperty property : getOrderedRootProperties(viewProperty.getView())) {
                    columns.add(property.getName());
                }
            }
            for (ViewProperty subProperty : viewProperty.getSubProperties()) {
                columns.add(subProperty.getName());
            }

            // The binding uses the view's entity for entity_className, while ownerClassName is the
            // class that declares the attribute, which can be a parent.
            Map<String, Object> binding = getCollectionAttributeBinding(descriptor, propertyName, attribute, ownerClassName, columns);
            String contents = templateEngine.process("sd/collectionAttributeTable.xml", binding);

            fieldGroups.put(propertyName, contents);
        }
        return fieldGroups;
    }

    public String pluralForm(String s) {
        return Inflector.pluralize(s, project);
    }

    /**
     * Builds browse table column paths in view-property order, expanding embedded attributes into
     * dotted sub-columns.
     */
    public Set<String> getBrowseColumns(EntityWrapper entityWrapper, ViewWrapper viewWrapper) {
        checkViewArgument(viewWrapper);
        checkEntityArgument(entityWrapper);
        View view = viewWrapper.getEditableObject();
        EntityDescriptor descriptor = entityWrapper.getEditableObject();

        Set<String> properties = new LinkedHashSet<>();

        List<ViewProperty> viewProperties = getOrderedRootProperties(view);

        for (ViewProperty viewProperty : viewProperties) {
            EntityAttribute attribute = descriptor.findAttribute(viewProperty.getName());
            // Null, system-level, unknown-type, byte-array and many-valued attributes are dropped
            // here, which also keeps attribute non-null below.
            if (!allowPutToDataAware(attribute)) {
                continue;
            }

            // A property whose name is already present is expanded instead of added again; e.g.
            // embedded address with sub-property city yields address.city.
            if (attribute.isEmbedded() || attribute.getCardinality() != null && attribute.getCardinality().isMany()
                    || properties.contains(viewProperty.getName())) {
                Set<String> _properties = getBrowseColumnsForEmbeddedProp(viewProperty, getSubProperties(viewProperty));
                properties.addAll(_properties);
            } else {
                properties.add(viewProperty.getName());
            }
        }
        return properties;
    }

    /**
     * Drops the extension after the last dot, so order-edit.xml becomes order-edit before it is
     * resolved against the project root path.
     */
    public String generateControllerNameByDescriptorName(String descriptorName) {
        int idx = descriptorName.lastIndexOf(".");
        if (idx > -1) {
            descriptorName = descriptorName.substring(0, idx);
        }
        // A blank name, such as from input ".xml", is returned unchanged instead of being resolved
        // to a class.
        if (StringUtils.isBlank(descriptorName)) {
            return descriptorName;
        }
        return ClassNameUtils.fromPath(project.getRootPath() + "/" + descriptorName).getClassName();
    }

    private void checkViewArgument(ViewWrapper viewWrapper) {
        if (viewWrapper == null || viewWrapper.getEditableObject() == null) {
            throw new IllegalArgumentException("View is null");
        }
    }

    private void checkEntityArgument(EntityWrapper entityWrapper) {
        if (entityWrapper == null || entityWrapper.getEditableObject() == null) {
            throw new IllegalArgumentException("Entity is null");
        }
    }

    /**
     * Returns property.sub paths for plain sub-attributes only, skipping unknown, embedded,
     * many-valued and system-level ones; the property must have an entity.
     */
    protected Set<String> getBrowseColumnsForEmbeddedProp(ViewProperty property, Collection<ViewProperty> subProperties) {
        Set<String> list = new LinkedHashSet<>();
        for (ViewProperty p : subProperties) {
            EntityAttribute subAttribute = property.getEntity().findAttribute(p.getName());
            if (subAttribute == null || subAttribute.isEmbedded()
                    || subAttribute.getCardinality() != null && subAttribute.getCardinality().isMany()
                    || subAttribute.isSystemLevel()) {
                continue;
            }
            if (list.contains(property.getName() + "." + p.getName()))
                continue;

            list.add(property.getName() + "." + p.getName());
        }
        return list;
    }

    /**
     * Builds the model for sd/collectionAttributeTable.xml; group box, 200px height and
     * openTypeDialog false are fixed, while the two cardinality flags let the template choose its
     * add and remove behaviour.
     */
    protected Map<String, Object> getCollectionAttributeBinding(EntityDescriptor entity, String propertyName, EntityAttribute attribute, String ownerClassName, Set<String> columns) {
        Map<String, Object> params = new HashMap<>();
        params.put("viewProperty_name", propertyName);
        params.put("owner", attribute.isOwner());
        params.put("attribute_owner_entity_className", ownerClassName);
        params.put("entity_className", entity.getClassName());
        params.put("entity_packageName", entity.getPackageName());
        params.put("createGroupBox", true);
        params.put("tableHeight", "200px");
        params.put("openTypeDialog", false);
        params.put("cardinality_ONE_TO_MANY", attribute.getCardinality() == Cardinality.ONE_TO_MANY);
        params.put("cardinality_MANY_TO_MANY", attribute.getCardinality() == Cardinality.MANY_TO_MANY);
        params.put("columns", columns);
        return params;
    }

    private List<String> getAttributeNames(EntityDescriptor descriptor) {
        // Inherited attribute names come first, then the entity's own, and this list defines the
        // sort order used by ViewPropertyComparator.
        List<String> attributeNames = descriptor.getInheritedAttributes().stream()
                .map(TypedItem::getName).collect(Collectors.toList());
        attributeNames.addAll(descriptor.getAttributes().stream()
                .map(TypedItem::getName).collect(Collectors.toList()));
        return attributeNames;
    }

    /**
     * Whether attribute should be included into fieldGroup or table
     */
    private boolean allowPutToDataAware(@Nullable EntityAttribute attribute) {
        // Many-valued attributes are excluded here, so collections are handled by the separate
        // collection tables instead of field groups or browse columns.
        if (attribute == null
                || attribute.isSystemLevel()
                || attribute.isUnknownType()
                || attribute.getType() == DataType2.ByteArray
                || attribute.getCardinality() != null && attribute.getCardinality().isMany()) {
            return false;
        }

        // Any non-system attribute that passed the checks above is included.
        if (!attribute.isSystem()) {
            return true;
        }

        // A system attribute is kept only when it is the identifier and its type is String or an
        // entity (an embedded id).
        return attribute.isId() && (attribute.getType() == DataType2.String
                || attribute.getType() instanceof EntityDescriptor);
    }

    /**
     * Maps each field name to its extra template attributes; embedded sub-fields are either merged
     * into this map or collected into fieldGroups as a separate group.
     */
    protected Map<String, Map<String, String>> getEditorFieldGroupFields(View view, List<TemplateParams> fieldGroups) {
        Map<String, Map<String, String>> fieldNames = new LinkedHashMap<>();

        List<ViewProperty> viewProperties = getOrderedRootProperties(view);

        for (ViewProperty p : viewProperties) {
            EntityAttribute attribute = view.getEntity().findAttribute(p.getName());
            // allowPutToDataAware returns false for null before isEmbedded is evaluated, so
            // attribute is non-null inside; the view must have an entity.
            if (allowPutToDataAware(attribute) && !attribute.isEmbedded()) {
                Map<String, String> subValues = new LinkedHashMap<>();
                // A String attribute with no length gets rows=5, rendering it as a multi-line
                // field.
                if (attribute.getType() == DataType2.String && Strings.isNullOrEmpty(attribute.getLength())) {
                    subValues.put("rows", "5");
                }
                if (isLookupType(attribute)) {
                    // Refers to the datasource id built by generateOptionsDs for the same
                    // attribute.
                    subValues.put("optionsDatasource", Inflector.pluralize(attribute.getName(), null) + "Ds");
                }

                fieldNames.put(attribute.getName(), subValues);
            }
            if (p.getEntity() != null && p.getEntity().isEmbeddable()) {
                Map<String, Map<String, String>> fieldGroupFieldsForEmbeddedProp = getEditorFieldGroupFieldsForEmbeddedProp(p, getSubProperties(p));
                // Only the first embedded field name is checked against the main map; e.g. if main
                // already has name and embedded address yields name and city, both go into a
                // separate group addressFieldGroup with datasource addressDs.
                if (!fieldGroupFieldsForEmbeddedProp.isEmpty()
                        && !fieldNames.containsKey(fieldGroupFieldsForEmbeddedProp.keySet().iterator().next())) {
                    fieldNames.putAll(fieldGroupFieldsForEmbeddedProp);
                } else if (!fieldGroupFieldsForEmbeddedProp.isEmpty()) {
                    Map.Entry<String, Map<String, String>> e = fieldGroupFieldsForEmbeddedProp.entrySet().iterator().next();
                    TemplateParams tp = new TemplateParams(this);
                    // Every entry carries the same datasource value, property name plus "Ds", so
                    // reading it from the first entry is enough.
                    tp.message = e.getValue().get("datasource");
                    tp.caption = p.getName() + "FieldGroup";
                    Map<String, Map<String, String>> values = new LinkedHashMap<>();
                    for (Map.Entry<String, Map<String, String>> entry : fieldGroupFieldsForEmbeddedProp.entrySet()) {
                        // The datasource key is removed per field because the separate group sets
                        // it once for all its fields.
                        entry.getValue().remove("datasource");
                        values.put(entry.getKey(), entry.getValue());
                    }
                    tp.values = values;
                    fieldGroups.add(tp);
                }
            }
        }
        return fieldNames;
    }

    /**
     * Combines the nested view's properties with explicit sub-properties, views first, keeping
     * insertion order.
     */
    private Set<ViewProperty> getSubProperties(ViewProperty property) {
        Set<ViewProperty> subProperties = new LinkedHashSet<>();
        if (property.getView() != null) {
            subProperties.addAll(property.getView().getProperties());
        }
        subProperties.addAll(property.getSubProperties());
        return subProperties;
    }

    protected List<ViewProperty> getOrderedRootProperties(View view) {
        List<ViewProperty> properties = getRootProperties(view);
        // The list from getRootProperties is freshly built, so sorting it in place does not
        // reorder the view; the view must have an entity for getAttributeNames.
        properties.sort(new ViewPropertyComparator(this, getAttributeNames(view.getEntity())));
        return properties;
    }

    /**
     * Recurses to the parent first, so parent properties are collected before the view's own, and
     * a name repeated in the child is merged with the parent's entry.
     */
    protected List<ViewProperty> getRootProperties(View view) {
        List<ViewProperty> properties = new ArrayList<>();

        if (view.getParent() != null) {
            properties.addAll(getRootProperties(view.getParent()));
        }

        for (ViewProperty property : view.getProperties()) {
            ViewProperty duplicate = properties.stream()
                    .filter(p -> property.getName().equals(p.getName()))
                    .findFirst().orElse(null);

            if (duplicate != null) {
                // The merged property holds the parent's sub-properties followed by the child's,
                // sorted by attribute order when an entity is known; child values win for entity,
                // fetch type and view, while lazy and class are combined with OR.
                ViewProperty newProperty = new ViewProperty(property.getName(), property.getPath());
                newProperty.getSubProperties().addAll(duplicate.getSubProperties());
                newProperty.getSubProperties().addAll(property.getSubProperties());

                EntityDescriptor entity = property.getEntity();
                if (entity != null) {
                    newProperty.getSubProperties().sort(new ViewPropertyComparator(this,
                            getAttributeNames(entity)));
                }

                newProperty.setEntity(entity != null ? entity : duplicate.getEntity());
                newProperty.setFetchType(property.getFetchType() != null ? property.getFetchType() : duplicate.getFetchType());
                newProperty.setLazy(property.isLazy() || duplicate.isLazy());
                newProperty.setView(property.getView() != null ? property.getView() : duplicate.getView());
                newProperty.setClass(property.isClass() || duplicate.isClass());

                // Removing and appending moves the merged property to the end, after the order
                // that the later sort replaces.
                properties.remove(duplicate);
                properties.add(newProperty);
            } else {
                properties.add(property);
            }
        }

        // Runs at each recursion level, and the presence check below stops the identifier from
        // being added twice.
        addIdProperty(view, properties);

        return properties;
    }

    /**
     * Appends the entity's identifier when the view lacks it, but only for String ids or
     * embeddable entity ids; ids of other types are left out.
     */
    private void addIdProperty(View view, List<ViewProperty> properties) {
        EntityDescriptor entityDescriptor = view.getEntity();
        if (entityDescriptor == null) {
            return;
        }

        EntityAttribute identifierAttribute = EntityUtils.getIdAttribute(entityDescriptor);
        if (identifierAttribute == null) {
            return;
        }

        ViewProperty idProperty = properties.stream()
                .filter(p -> identifierAttribute.getName().equals(p.getName()))
                .findFirst().orElse(null);

        if (idProperty != null) {
            return;
        }

        if (identifierAttribute.getType() == DataType2.String) {
            properties.add(new ViewProperty(identifierAttribute.getName(), ""));
        } else if (identifierAttribute.getType() instanceof EntityDescriptor
                && ((EntityDescriptor) identifierAttribute.getType()).isEmbeddable()) {
            EntityDescriptor ed = (EntityDescriptor) identifierAttribute.getType();
            ViewProperty property = new ViewProperty(identifierAttribute.getName(), "");
            // An embeddable id is expanded through its entity's _local view and marked as a class
            // property, so sub-fields can be produced from it.
            property.setViewName("_local");
            property.setView(ed.getView("_local"));
            property.setEntity(ed);
            property.setClass(true);
            properties.add(property);
        }
    }

    /**
     * Each returned field maps to its datasource (property name plus "Ds"), plus optionsDatasource
     * for lookups and rows=5 for String attributes without a length.
     */
    protected Map<String, Map<String, String>> getEditorFieldGroupFieldsForEmbeddedProp(ViewProperty property,
                                                                                        Collection<ViewProperty> subProperties) {
        Map<String, Map<String, String>> fieldNames = new LinkedHashMap<>();
        for (ViewProperty p : subProperties) {
            EntityAttribute attribute = property.getEntity().findAttribute(p.getName());
            if (attribute == null) {
                continue;
            }
            if (!addToEmbeddedProps(attribute)) {
                continue;
            }
            Map<String, String> subValues = new LinkedHashMap<>();
            subValues.put("datasource", property.getName() + "Ds");
            if (isLookupType(attribute)) {
                subValues.put("optionsDatasource", Inflector.pluralize(attribute.getName(), null) + "Ds");
            }
            if (attribute.getType() == DataType2.String && Strings.isNullOrEmpty(attribute.getLength())) {
                subValues.put("rows", "5");
            }

            fieldNames.put(attribute.getName(), subValues);

        }
        return fieldNames;
    }

    /**
     * Stricter than allowPutToDataAware: any system attribute is excluded, not only identifiers,
     * along with system-level, embedded, unknown-type and many-valued ones.
     */
    private boolean addToEmbeddedProps(EntityAttribute attribute) {
        return !attribute.isSystem() && !attribute.isSystemLevel() && !attribute.isEmbedded()
                && !attribute.isUnknownType()
                && (attribute.getCardinality() == null || !attribute.getCardinality().isMany());
    }

    /**
     * Turns a class name into a lower-case hyphenated name without an extension; SalesOrder gives
     * sales-order and URLLink gives url-link.
     */
    public static String generateDescriptorFileName(EntityDescriptor descriptor) {
        char chars[] = descriptor.getClassName().toCharArray();
        int size = chars.length;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < size; i++) {
            char c = chars[i];
            if (Character.isUpperCase(c)) {
                appendHyphen(chars, size, sb, i);
                sb.append(Character.toLowerCase(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * No hyphen at the start or after an underscore, so My_Order gives my_order.
     */
    protected static void appendHyphen(char[] chars, int size, StringBuilder sb, int i) {
        if (i == 0)
            return;
        char prevChar = chars[i - 1];
        if (prevChar == '_')
            return;

        // A lower-to-upper change always starts a new word; inside a run of capitals a hyphen goes
        // only before a capital followed by a lower-case letter.
        if (Character.isLowerCase(prevChar)) {
            sb.append("-");
        } else if (i != (size - 1)) {
            if (Character.isLowerCase(chars[i + 1])) {
                sb.append("-");
            }
        }
    }
}
